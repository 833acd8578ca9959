/*
 * Creation starts UpLoadService and arms the first reminder alarm through AlarmUtils. Each return
 * to the foreground clears the notification NotificationHelper manages, and each pause saves the
 * current time under "time" in the Excalibur preferences.
 */
package com.Zenrezo.amazingrun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.Zenrezo.amazingrun.service.UpLoadService;
import com.Zenrezo.amazingrun.utils.AlarmUtils;
import com.Zenrezo.amazingrun.utils.NotificationHelper;

/**
 * Starts the reminders, and stamps "time" when the player leaves.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, UpLoadService.class));
        AlarmUtils.startAlarm(this, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationHelper.clearNotification(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // commit writes synchronously, so the stamp is stored before the pause returns.
        getSharedPreferences("Excalibur", MODE_PRIVATE).edit().putLong("time", System.currentTimeMillis()).commit();
    }
}
