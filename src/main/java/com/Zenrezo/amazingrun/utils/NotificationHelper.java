/*
 * Posts reminders that open MainActivity, all under the single id R.string.app_name, so each one
 * replaces the last. The three show methods set the same flags, icon, sound and vibration and
 * differ only in name. Each keeps its NotificationManager in the static nm, which
 * clearNotification uses to cancel everything and then forget.
 */
package com.Zenrezo.amazingrun.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.Zenrezo.amazingrun.R;
import com.Zenrezo.amazingrun.activity.MainActivity;

public class NotificationHelper {


    /**
     * Set by any show call and nulled by clearNotification, so a clear before any show in this
     * process does nothing.
     */
    private static NotificationManager nm;

    public static void clearNotification(Context context) {
        if (nm != null) {
            nm.cancelAll();
            nm = null;
        }
    }

    public static void showNotification(Context context) {

        Intent actIntent = new Intent(context, MainActivity.class);

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification objNotification = new Notification();
        // Auto-cancel removes it when tapped; alert-once keeps a repost under the same id from
        // sounding again while it is still shown.
        objNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        objNotification.icon = R.drawable.ic_launcher;
        objNotification.defaults |= Notification.DEFAULT_VIBRATE;
        objNotification.defaults |= Notification.DEFAULT_SOUND;
        objNotification.vibrate = new long[]{0 , 100, 200, 300};
        // Request code 0 with FLAG_UPDATE_CURRENT makes all three methods share one PendingIntent.
        objNotification.contentIntent = PendingIntent.getActivity(context, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Same id in all three methods, so a daily, energy or long-absence reminder overwrites
        // whichever is showing.
        nm.notify(R.string.app_name, objNotification);
    }

    /**
     * 显示Notification
     * context
     */
    public static void showDailyNotification(Context context) {
        Intent actIntent = new Intent(context, MainActivity.class);
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification objNotification = new Notification();
        objNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        objNotification.icon = R.drawable.ic_launcher;
        objNotification.defaults |= Notification.DEFAULT_SOUND;
        objNotification.defaults |= Notification.DEFAULT_VIBRATE;
        objNotification.vibrate = new long[]{0, 100, 200, 300};
        objNotification.contentIntent = PendingIntent.getActivity(context, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(R.string.app_name, objNotification);
    }

    /**
     * 显示Notification
     * context
     */
    public static void showEnergyNotification(Context context) {

        Intent actIntent = new Intent(context, MainActivity.class);

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification objNotification = new Notification();
        objNotification.defaults |= Notification.DEFAULT_SOUND;
        objNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        objNotification.icon = R.drawable.ic_launcher;
        objNotification.defaults |= Notification.DEFAULT_VIBRATE;


        objNotification.vibrate = new long[]{0, 100, 200, 300};
        objNotification.contentIntent = PendingIntent.getActivity(context, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(R.string.app_name, objNotification);


    }
}
