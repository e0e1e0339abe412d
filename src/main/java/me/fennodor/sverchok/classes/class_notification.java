/*
 * Builds and posts the service's notifications: a foreground status notification with id 1 showing
 * GPS state, satellites, speed and bearing from class_parameters, a text popup under tag "text"
 * and id 2, and a like popup under tag "like" and id 3. Each show method posts under a fixed tag
 * and id, so a new call replaces the previous notification of that kind, and the close methods
 * cancel by the same pair. onDestroy takes the service out of the foreground and removes the rest.
 */
package me.fennodor.sverchok.classes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.service;

public class class_notification {
    private final Context appContext;
    private final service service;
    private final NotificationManager notificationManager;

    public class_notification(Context serviceContext) {
        appContext = serviceContext.getApplicationContext();
        // The constructor must be given the service itself, since the cast throws for any other
        // context; the application context is kept separately for intents, layouts and resources.
        service = (service)serviceContext;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public void show_default() {
        // The content is built afresh from current values on each call, and posting again under id
        // 1 replaces the shown notification, which is how the readings get refreshed.
        service.startForeground(1, buildDefaultNotification());
    }

    public void show_popup(String ticker, String title, String content, int number) {
        getNotificationManager().notify("text", 2, buildPopupNotification(ticker,title,content,number));
    }

    public void show_popup_like(String content, int id_thank) {
        getNotificationManager().notify("like", 3, buildLikeNotification(content, id_thank));
    }

    Notification buildDefaultNotification() {
        Intent intent = new Intent(appContext, main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0);

        RemoteViews mRemoteViews = new RemoteViews(appContext.getPackageName(), R.layout.custom_notification);
        // Only a GPS value of 2 shows the gps_on image; the initial -1 and any other value show
        // the plain one.
        if (class_parameters.GPS == 2) mRemoteViews.setImageViewResource(R.id.gps_img, R.drawable.gps_on);
        else mRemoteViews.setImageViewResource(R.id.gps_img, R.drawable.gps);
        mRemoteViews.setTextViewText(R.id.satelit, class_parameters.gpsSatsAvailable+"");
        // Speed from the location is converted by get_speed and rounded, so 13.6 becomes 14;
        // bearing is rounded to whole degrees before it is turned into text.
        mRemoteViews.setTextViewText(R.id.speed, Math.round(service.get_fn().get_speed(class_parameters.location.getSpeed()))+"");
        mRemoteViews.setTextViewText(R.id.bearing, service.get_fn().get_bearing_to_string(appContext, Math.round(class_parameters.location.getBearing())));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext);
        mBuilder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_)
                .setAutoCancel(false);
        mBuilder.setContent(mRemoteViews);
        return mBuilder.build();
    }

    Notification buildPopupNotification(String ticker_text, String title, String content, int number) {
        Intent intent = new Intent(appContext, main.class);
        intent.setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);

        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext);
        mBuilder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_)
                .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_launcher))
                .setTicker(ticker_text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .setDefaults(Notification.DEFAULT_LIGHTS);
        // The number is set only when positive; 0 or less leaves it unset.
        if (number > 0) mBuilder.setNumber(number);
        return mBuilder.build();
    }

    Notification buildLikeNotification(String content, int id_thank) {
        Intent intent = new Intent(appContext, main.class);
        // Carries id_thank to main as an extra; FLAG_UPDATE_CURRENT below replaces the extras of
        // an existing PendingIntent with request code 3, so a tap delivers the latest id_thank.
        intent.putExtra("id_thank", id_thank);
        intent.setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);

        // Its own request code, so that it is not the main PendingIntent of the other notifications
        // with their extras; each like notification carries its own point.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews mRemoteViews = new RemoteViews(appContext.getPackageName(), R.layout.custom_notification_like);
        mRemoteViews.setTextViewText(R.id.text1, content);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext);
        mBuilder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS);
        mBuilder.setContent(mRemoteViews);
        return mBuilder.build();
    }

    public void close_popup_dialog() {
        getNotificationManager().cancel("text", 2);
    }

    public void close_popup_like_dialog() {
        getNotificationManager().cancel("like", 3);
    }

    public void onDestroy() {
        // stopForeground(true) removes the id 1 notification; the two popups are then cancelled by
        // tag and id, and cancelAll clears anything else this app still has posted.
        service.stopForeground(true);

        close_popup_dialog();
        close_popup_like_dialog();

        getNotificationManager().cancelAll();
    }
}
