/*
 * Starts the app in a Robolectric sandbox in a fixed order, then the start test draws the launcher
 * activity's window into a PNG. launch() grants permissions, makes media playback succeed, creates
 * and pre-binds the service, then starts the launcher activity. Other tests reuse launch() so that
 * every start of the app follows that same order.
 */
package me.fennodor.sverchok;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the app launched under Robolectric the way Android launches it, and a PNG of
 * the screen that its launcher activity shows. Only Android's part is done here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Android's part of a start: a target-22 app holds its manifest's permissions from its
     * install; the device's decoder knows each sound (half a second long); the service that the
     * launcher activity starts is created and its binder handed to bindService; then the launcher
     * activity that the manifest names is started.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(app);
        // The permission list is read back from the app's own package info, so every permission
        // the manifest requests is granted before the first check.
        device.grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Every data source reports a 500 ms duration and zero preparation delay, so preparing and
        // playing any sound file succeeds at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));

        Intent serviceIntent = new Intent(app, service.class);
        // The service gets one start command (flags 0, start id 1) before any activity exists, so
        // the instance the activity binds to is already running.
        service started = Robolectric.buildService(service.class, serviceIntent).create().startCommand(0, 1).get();
        // Robolectric returns this binder to any bindService for that component, so the activity's
        // connection receives the service created just above.
        device.setComponentNameAndServiceForBindService(new ComponentName(app, service.class), started.onBind(serviceIntent));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class named in the launch intent is loaded by reflection, which is why the cast is
        // unchecked. If the manifest names no launcher activity, launcher is null and this line
        // throws.
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launcher).setup();
        // Runs whatever the activity's setup posted to the main looper, so the returned controller
        // holds a settled first screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        View screen = launch().get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the native graphics mode makes draw
        // produce real pixels. A view with zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The launcher activity's screen: " + png);
    }
}
