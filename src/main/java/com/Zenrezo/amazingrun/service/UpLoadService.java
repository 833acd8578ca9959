/*
 * Polls once an hour on a Handler and sends reminders while MainActivity is not the base of the
 * top task. The calendar field holds the last moment the app was seen in front, first set in
 * onStart, and each run measures whole hours from it. Every path reposts the runnable, so the loop
 * runs until onDestroy removes it.
 */
package com.Zenrezo.amazingrun.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import com.Zenrezo.amazingrun.activity.MainActivity;
import com.Zenrezo.amazingrun.utils.NotificationHelper;

import java.util.Calendar;
import java.util.List;

public class UpLoadService extends Service {
    private Handler objHandler = new Handler();
    Calendar calendar;
    /**
     * One-shot flags per service instance: tili allows the single energy reminder, back the single
     * long-absence reminder.
     */
    boolean tili =true, back=true;
    private AlarmManager aManager;
    private Runnable mTasks = new Runnable() {
        public void run() {

            Intent actIntent = new Intent(UpLoadService.this, MainActivity.class);
            ActivityManager manager = (ActivityManager) UpLoadService.this.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runTaskInfos = manager.getRunningTasks(1);
            // App in front: reset the reference time so the gap counts from the last time it was
            // seen.
            if (runTaskInfos.size() > 0 && runTaskInfos.get(0).baseActivity.equals(actIntent.getComponent())) {
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                objHandler.postDelayed(mTasks, DateUtils.HOUR_IN_MILLIS);

            } else {

                Calendar curCal = Calendar.getInstance();
                long gap = (curCal.getTimeInMillis() - calendar.getTimeInMillis()) / (60 * 60 * 1000);
                int hour = curCal.get(Calendar.HOUR_OF_DAY);
                // Less than two hours away, e.g. 90 minutes giving 1, sends nothing yet.
                if(gap < 2 ) {
                    objHandler.postDelayed(mTasks, DateUtils.HOUR_IN_MILLIS);
                    return ;
                }
                if (tili) {
                    tili = false;
                    NotificationHelper.showEnergyNotification(UpLoadService.this);
                } else if(hour <= 13 && hour >= 12) {
                    // At 72 hours or more away the long-absence reminder takes the place of the
                    // daily one, once.
                    if (gap >= 72 && back) {
                        NotificationHelper.showNotification(UpLoadService.this);
                        back = false;
                    } else
                        NotificationHelper.showDailyNotification(UpLoadService.this);
                }
                objHandler.postDelayed(mTasks, DateUtils.HOUR_IN_MILLIS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        objHandler.postDelayed(mTasks, DateUtils.HOUR_IN_MILLIS);
        aManager = (AlarmManager) getSystemService(ALARM_SERVICE);


    }

    @Override
    public void onStart(Intent intent, int startId) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        Log.d("", "kaishilo");
    }

    @Override
    public void onDestroy() {
        objHandler.removeCallbacks(mTasks);
        super.onDestroy();
    }
}
