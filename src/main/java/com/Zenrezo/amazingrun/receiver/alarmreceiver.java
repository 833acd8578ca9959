/*
 * Handles each hourly alarm broadcast. It re-arms the next alarm through AlarmUtils, then measures
 * the gap from the stored "time" in the "Excalibur" preferences and shows at most one reminder
 * from NotificationHelper. A gap over 48 hours at noon wins; otherwise, with "Notification" on, a
 * pending "tili" flag wins, then a noon check on a new day.
 */
package com.Zenrezo.amazingrun.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.Zenrezo.amazingrun.utils.AlarmUtils;
import com.Zenrezo.amazingrun.utils.NotificationHelper;

import java.util.Calendar;

public class alarmreceiver extends BroadcastReceiver {

    @Override

    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences = context.getSharedPreferences("Excalibur", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();


        // Re-armed before any early return, so the hourly chain continues even when no reminder is
        // shown.
        AlarmUtils.startAlarm(context, 1);

        long preData = preferences.getLong("time", -1);

        long curData = System.currentTimeMillis();

        // Whole hours, truncated: 119 minutes gives 1, so the energy check needs at least 120
        // minutes.
        long gap = ((curData - preData) / 1000) / 60 / 60;


        Calendar curCal = Calendar.getInstance();
        Calendar preCal = Calendar.getInstance();
        curCal.setTimeInMillis(curData);
        preCal.setTimeInMillis(preData);
        // Without a stored time there is nothing to compare, so nothing is shown; the next alarm
        // is already set.
        if (preData == -1)
            return;
        if (gap > 48 && 12 == curCal.get(Calendar.HOUR_OF_DAY)) {
            NotificationHelper.showNotification(context);
            return;
        } else {
            if (preferences.getBoolean("Notification", false) == true) {
                if(gap>=2 && preferences.getBoolean("tili", false)==true) {
                    NotificationHelper.showEnergyNotification(context);
                    // Cleared and committed at once so later alarms do not repeat the energy
                    // reminder.
                    editor.putBoolean("tili", false);
                    editor.commit();
                }
                else {
                    Log.d("2", "  " + curCal.get(Calendar.HOUR_OF_DAY) + " ");
                    // The daily reminder needs the noon hour and a stored time on a different day
                    // of the year.
                    if (12 == curCal.get(Calendar.HOUR_OF_DAY))
                        if (preCal.get(Calendar.DAY_OF_YEAR) != curCal.get(Calendar.DAY_OF_YEAR))
                            NotificationHelper.showDailyNotification(context);
                }
            }
        }


    }


}
