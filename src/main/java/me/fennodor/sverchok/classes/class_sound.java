/*
 * Plays the app's alert tones and spoken voice prompts from bundled assets, plus a repeating scan
 * beep. Each event method builds a list of asset paths according to the class_parameters flags and
 * passes it to enqueueSounds, which appends to the shared queue and calls playNextSound.
 * playNextSound starts a SoundPlayTask only while the MediaPlayer is idle, and the task's
 * completion listener and onPostExecute both lead back to playNextSound, so the queue drains one
 * file at a time. The beep uses a separate single-stream SoundPool driven by a Timer and is
 * skipped while the MediaPlayer is playing. onDestroy releases both players, so it must be the
 * last call.
 */
package me.fennodor.sverchok.classes;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.service;

public class class_sound {
    /**
     * Asset paths waiting to play, in order; the head is the file being prepared or played, and
     * SoundPlayTask removes it from this same list through getQueue.
     */
    private final ArrayList<String> queue = new ArrayList<>();
    private service appService;
    private Context context;
    private MediaPlayer player;
    private Timer beepTimer = null;
    /**
     * Rounded period of the running beep timer, compared in camera_beep_scan to decide whether to
     * rebuild the timer.
     */
    private double lastBeepPeriod = 0;
    /**
     * An AsyncTask can execute only once, so playNextSound swaps in a fresh instance after this
     * one finishes.
     */
    private SoundPlayTask playTask = new SoundPlayTask();
    private SoundPool soundPool;
    private int scanSoundId;

    /**
     * The context is cast to service and later used for string resources and bug reports, so it
     * must be the app's service instance.
     */
    public class_sound(Context c) {
        try {
            context = c;
            appService = (service) c;

            player = createMediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .build();

                // With one stream, at most one beep sounds at a time.
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(1)
                        .setAudioAttributes(audioAttributes)
                        .build();
            } else {
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            }

            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                }
            });
            // The beep sample is loaded once here; scanSoundId identifies it for every later
            // soundPool.play call.
            AssetFileDescriptor afd = c.getAssets().openFd("sounds/scan_camera.mp3");
            scanSoundId = soundPool.load(afd, 1);
            afd.close();

        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    ArrayList<String> getQueue() {
        return queue;
    }

    service getService() {
        return appService;
    }

    Context getContext() {
        return context;
    }

    MediaPlayer getPlayer() {
        return player;
    }

    /**
     * On KitKat and later, builds a SubtitleController through reflection, gives its mHandler
     * field a Handler created on the calling thread, and sets it as the player's subtitle anchor.
     * Any reflection failure is swallowed, and the plain player is returned either way.
     */
    private MediaPlayer createMediaPlayer() {
        MediaPlayer localMp = new MediaPlayer();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class timeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class subtitleControllerAnchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class subtitleControllerListenerClass = Class.forName("android.media.SubtitleController$Listener");

                Constructor constructor = subtitleControllerClass.getConstructor(new Class[]{Context.class, timeProviderClass, subtitleControllerListenerClass});

                // The time provider and listener arguments are both passed as null.
                Object subtitleInstance = constructor.newInstance(getContext(), null, null);

                Field f = subtitleControllerClass.getDeclaredField("mHandler");

                f.setAccessible(true);

                try {
                    f.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                    // If the field cannot be written, the player is returned without a subtitle
                    // anchor.
                    return localMp;
                } finally {
                    // The finally block restores the accessibility flag, including on the early
                    // return above.
                    f.setAccessible(false);
                }

                Method setSubtitleAnchorMethod = localMp.getClass().getMethod("setSubtitleAnchor", subtitleControllerClass, subtitleControllerAnchorClass);

                setSubtitleAnchorMethod.invoke(localMp, subtitleInstance, null);
            } catch (Exception e) {
            }
        }

        return localMp;
    }

    /**
     * The one-tone event methods below share this pattern: nothing is queued when
     * class_parameters.sound is off.
     */
    public void start() {
        try {
            if (class_parameters.sound) {
                ArrayList<String> files = new ArrayList<>();
                files.add("sounds/start_sound.mp3");
                enqueueSounds(files);
            }
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    public void system_yes() {
        try {
            if (class_parameters.sound) {
                ArrayList<String> files = new ArrayList<>();
                files.add("sounds/system_yes_sound.mp3");
                enqueueSounds(files);
            }
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    public void system_off() {
        try {
            if (class_parameters.sound) {
                ArrayList<String> files = new ArrayList<>();
                files.add("sounds/system_off_sound.mp3");
                enqueueSounds(files);
            }
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    public void server() {
        try {
            if (class_parameters.sound) {
                ArrayList<String> files = new ArrayList<>();
                files.add("sounds/server_sound.mp3");
                enqueueSounds(files);
            }
        } catch (Exception e) {

            appService.get_fn().send_bug_report(e);
        }
    }

    /**
     * The beep is stopped whatever the flags are. The tone comes from system_off and the voice
     * from a second enqueue, so they enter the queue as two separate calls in that order.
     */
    public void gps_off_voice() {
        try {
            camera_beep_scan_stop();

            if (class_parameters.gps_mess) {
                system_off();

                ArrayList<String> files = new ArrayList<>();
                // gps_mess is already known to be true here, so only the voice flag decides.
                if (class_parameters.voice && class_parameters.gps_mess) {
                    files.add("voices-" + appService.getString(R.string.language_code) + "/gps_no_voice.mp3");
                }
                if (files.size() > 0) {
                    enqueueSounds(files);
                }
            }
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    public void gps_on_voice() {
        try {
            if (class_parameters.gps_mess) {
                ArrayList<String> files = new ArrayList<>();
                if (class_parameters.sound) {
                    files.add("sounds/system_yes_sound.mp3");
                }
                if (class_parameters.voice && class_parameters.gps_mess) {
                    files.add("voices-" + appService.getString(R.string.language_code) + "/gps_yes_voice.mp3");
                }
                if (files.size() > 0) {
                    enqueueSounds(files);
                }
            }
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    public void thanks() {
        try {
            if (class_parameters.sound) {
                ArrayList<String> files = new ArrayList<>();
                files.add("sounds/thanks_sound.mp3");
                enqueueSounds(files);
            }
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    /**
     * The tone is added before the voice, so it plays first; with both flags off nothing is
     * queued.
     */
    public void evacuation_voice() {
        try {
            ArrayList<String> files = new ArrayList<>();
            if (class_parameters.sound) {
                files.add("sounds/evac_sound.mp3");
            }
            if (class_parameters.voice) {
                files.add("voices-" + appService.getString(R.string.language_code) + "/evac_voice.mp3");
            }
            if (files.size() > 0) {
                enqueueSounds(files);
            }
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    /**
     * A voice is added only when distance is exactly 50, 300, 600 or 1000; any other value, such
     * as 200, queues just the tone, or nothing when sound is off.
     */
    public void camera_voice(int distance) {
        try {
            ArrayList<String> files = new ArrayList<>();
            if (class_parameters.sound) {
                files.add("sounds/camera_sound.mp3");
            }
            if (class_parameters.voice) {
                switch (distance) {
                    case 50:
                        files.add("voices-" + appService.getString(R.string.language_code) + "/camera_voice_50.mp3");
                        break;
                    case 300:
                        files.add("voices-" + appService.getString(R.string.language_code) + "/camera_voice_300.mp3");
                        break;
                    case 600:
                        files.add("voices-" + appService.getString(R.string.language_code) + "/camera_voice_600.mp3");
                        break;
                    case 1000:
                        files.add("voices-" + appService.getString(R.string.language_code) + "/camera_voice_1000.mp3");
                        break;
                }
            }
            if (files.size() > 0) {
                enqueueSounds(files);
            }
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    /**
     * Only 100, 300, 600 and 1000 map to voice files, and 1000 uses the dps_voice_1000_less asset.
     */
    public void dps_voice(int distance) {
        try {
            ArrayList<String> files = new ArrayList<>();
            if (class_parameters.sound) {
                files.add("sounds/dps_sound_3.mp3");
            }
            if (class_parameters.voice) {
                switch (distance) {
                    case 100:
                        files.add("voices-" + appService.getString(R.string.language_code) + "/dps_voice_100.mp3");
                        break;
                    case 300:
                        files.add("voices-" + appService.getString(R.string.language_code) + "/dps_voice_300.mp3");
                        break;
                    case 600:
                        files.add("voices-" + appService.getString(R.string.language_code) + "/dps_voice_600.mp3");
                        break;
                    case 1000:
                        files.add("voices-" + appService.getString(R.string.language_code) + "/dps_voice_1000_less.mp3");
                        break;
                }
            }
            if (files.size() > 0) {
                enqueueSounds(files);
            }
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    /**
     * lastBeepPeriod is not reset here. A later camera_beep_scan with the same rounded value
     * therefore does not restart the beep.
     */
    public void camera_beep_scan_stop() {
        if (beepTimer != null) {
            // beepTimer is not cleared, so repeated stops are harmless and camera_beep_scan
            // cancels it again before replacing it.
            beepTimer.cancel();
        }
    }

    /**
     * The beep period is in milliseconds. The timer is rebuilt only when the rounded value
     * changes: 499.6 and 500.4 both round to 500, so the second call keeps the running timer. A
     * value below 1 truncates to a period of 0, which Timer.schedule rejects; the exception is
     * reported after lastBeepPeriod was already updated.
     */
    public void camera_beep_scan(double period) {
        try {
            // When sound is off, neither the timer nor lastBeepPeriod changes.
            if (class_parameters.sound && Math.round(period) != lastBeepPeriod) {
                lastBeepPeriod = Math.round(period);
                if (beepTimer != null) {
                    camera_beep_scan_stop();
                }
                beepTimer = new Timer();
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Beeps are skipped while a queued tone or voice plays, so the two
                            // never overlap.
                            if (!player.isPlaying()) {
                                // Full left and right volume, priority 1, no loop, normal rate.
                                soundPool.play(scanSoundId, 1, 1, 1, 0, 1.0f);
                            }
                        } catch (Exception e) {
                            appService.get_fn().send_bug_report(e);
                        }
                    }
                };
                // The first beep fires at once and then repeats every period milliseconds. The
                // cast drops the fraction, so 750.9 schedules 750 while lastBeepPeriod holds 751.
                beepTimer.schedule(tt, 0, (long) period);
            }
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    /**
     * Files are appended in list order, so a tone given before its voice plays before it.
     */
    private void enqueueSounds(ArrayList<String> files) {
        try {
            for (int i = 0; i < files.size(); i++) {
                queue.add(files.get(i));
            }

            playNextSound();
        } catch (Exception e) {
            appService.get_fn().send_bug_report(e);
        }
    }

    /**
     * Nothing starts while the player is busy, because its completion listener calls back here.
     * While a task is RUNNING this call does nothing, and the queued files wait for that task's
     * onPostExecute or the next completion.
     */
    private void playNextSound() {
        if (queue.size() > 0 && !player.isPlaying()) {

            if (playTask != null) {
                if (playTask.getStatus() == AsyncTask.Status.PENDING) {
                    playTask.execute();
                } else if (playTask.getStatus() == AsyncTask.Status.FINISHED) {
                    playTask = new SoundPlayTask();
                    playTask.execute();
                }
            } else {
                playTask = new SoundPlayTask();
                playTask.execute();
            }
        }
    }

    /**
     * The beep timer is cancelled first so no later timer run reaches the released SoundPool; the
     * object cannot play anything after this.
     */
    public void onDestroy() {
        camera_beep_scan_stop();
        playTask.cancel(true);
        player.release();
        soundPool.release();
    }

    /**
     * Copies its references from the outer instance in onPreExecute, which AsyncTask runs on the
     * thread that called execute.
     */
    private class SoundPlayTask extends AsyncTask<Void, Void, Boolean> {
        private service appService;
        private Context context;
        private MediaPlayer player;
        private ArrayList<String> queue;
        private AssetFileDescriptor descriptor;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            player = getPlayer();
            context = getContext();
            appService = getService();
            // queue is set only when the outer queue has entries; playNextSound executes a task
            // only in that case.
            if (getQueue().size() > 0) {
                queue = getQueue();
            }
        }

        /**
         * Reads the queue head without removing it and returns true once preparation has started.
         * A cancelled task also returns true, but AsyncTask does not call onPostExecute for a
         * cancelled task, so nothing is removed.
         */
        protected Boolean playSound(Void... params) {
            try {
                if (isCancelled()) return true;

                String file = queue.get(0);
                // A busy player or an empty path leads to false, which leaves the head in the
                // queue.
                if (!player.isPlaying() && file.length() > 0) {
                    if (file.length() > 0) {
                        descriptor = context.getAssets().openFd(file);

                        // A MediaPlayer accepts a data source only in the idle state, which reset
                        // restores.
                        player.reset();
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        player.prepareAsync();
                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // Playback begins only when asynchronous preparation completes.
                                player.start();
                            }
                        });
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                // The reset makes isPlaying false, so playNextSound can start the
                                // next file.
                                mediaPlayer.reset();
                                playNextSound();
                            }
                        });

                        // The scan sound path is not written to the log.
                        if (!file.equals("sounds/scan_camera.mp3")) {
                            appService.get_fn().appendLog("SOUND: play start " + file);
                        }

                        return true;
                    }
                }
            } catch (Exception e) {
                appService.get_fn().send_bug_report(e);
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread and only delegates to playSound.
            return playSound(params);
        }

        @Override
        protected void onPostExecute(Boolean isRemove) {
            // Runs on the main thread, where the outer queue is changed.
            removePlayed(isRemove);
        }

        /**
         * On true, drops the head of the outer queue and continues; for example, [tone, voice]
         * becomes [voice], and playNextSound is called for the voice.
         */
        protected void removePlayed(Boolean isRemove) {
            if (isRemove && class_sound.this.queue.size() > 0) {
                appService.get_fn().appendLog("SOUND: remove " + class_sound.this.queue.get(0));
                class_sound.this.queue.remove(0);

                if (class_sound.this.queue.size() > 0) {
                    playNextSound();
                }
            }
        }
    }
}
