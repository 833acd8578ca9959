/*
 * Schedules the one-shot alarm that drives alarmreceiver, the given number of hours from now.
 */
package com.Zenrezo.amazingrun.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.Zenrezo.amazingrun.receiver.alarmreceiver;

public class AlarmUtils {

    public static final String NOTIFACATION_SABER = "Saber.Altria.Pendragon";

    public static void startAlarm(Context context, long time) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(NOTIFACATION_SABER);

        alarmIntent.setClass(context, alarmreceiver.class);

        // RTC does not wake the device; time 1 gives 3,600,000 ms. The same intent and request
        // code 0 mean a new alarm replaces any pending one.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + ( time*1000) * 60 * 60, PendingIntent.getBroadcast(context, 0, alarmIntent, 0));


    }

}
