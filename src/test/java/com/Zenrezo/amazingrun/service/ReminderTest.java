/*
 * Robolectric tests of the reminder flow, using the Excalibur preferences and the shadow alarm and
 * notification managers. atHour sets the local clock and fireAlarm sets how long the player has
 * been away, so each test can pair an hour with an absence and count notices.
 */
package com.Zenrezo.amazingrun.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.Zenrezo.amazingrun.R;
import com.Zenrezo.amazingrun.activity.MainActivity;
import com.Zenrezo.amazingrun.receiver.alarmreceiver;
import com.Zenrezo.amazingrun.utils.AlarmUtils;
import com.Zenrezo.amazingrun.utils.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final long HOUR = 3600000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE, so this is the file MainActivity writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Excalibur", 0);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Picks a default time zone in which the clock now reads hour:30. */
    private static void atHour(int hour) {
        // offset is the target minus the UTC time of day, wrapped into [0, 24h). At 03:10 UTC with
        // hour 12, it is 45,000,000 − 11,400,000 = 33,600,000 ms, so the clock reads 12:30. The
        // value is always below 86,400,000, so it fits the int cast.
        long offset = Math.floorMod(hour * HOUR + HOUR / 2 - System.currentTimeMillis(), 24 * HOUR);
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int notices() {
        return shadowOf(nm()).size();
    }

    @Test
    public void appStartsItsReminders() {
        long before = System.currentTimeMillis();
        var controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(UpLoadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        var alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due one hour after some moment during create, so the bound runs from before
        // to now.
        assertTrue(alarm.triggerAtTime >= before + HOUR && alarm.triggerAtTime <= System.currentTimeMillis() + HOUR);
        assertEquals(alarmreceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A notice is posted first, so the zero count proves that onResume cleared it.
        NotificationHelper.showDailyNotification(app);
        controller.start().resume();
        assertEquals(0, notices());
        assertEquals(-1, prefs.getLong("time", -1));
        controller.pause();
        assertTrue(prefs.getLong("time", -1) >= before);
    }

    /** Fires the alarm that is armed, as AlarmManager would, and checks that it armed the next. */
    private void fireAlarm(long hoursAway) {
        // A negative hoursAway keeps whatever time is stored, which is none in a fresh test.
        if (hoursAway >= 0)
            prefs.edit().putLong("time", System.currentTimeMillis() - hoursAway * HOUR).commit();
        AlarmUtils.startAlarm(app, 1);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs the work posted to the main looper, so the receiver finishes before the alarm count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmCallsBackAfterTwoDaysAwayAtNoon() {
        atHour(12);
        fireAlarm(-1);
        assertEquals(0, notices());
        atHour(15);
        // 49 hours away at 15:30 posts nothing, while the same absence at 12:30 below posts one,
        // so both the hour and the absence are needed.
        fireAlarm(49);
        assertEquals(0, notices());
        atHour(12);
        fireAlarm(49);
        assertEquals(1, notices());
    }

    @Test
    public void alarmShowsEnergyOncePerFlagElseDailyAtNoon() {
        prefs.edit().putBoolean("Notification", true).putBoolean("tili", true).commit();
        atHour(15);
        // With Notification and tili set, 2 hours away at 15:30 posts a notice and clears tili.
        fireAlarm(2);
        assertEquals(1, notices());
        assertFalse(prefs.getBoolean("tili", true));
        nm().cancelAll();
        // tili is now false; this fire and the noon fire with no time away add nothing to the zero
        // count.
        fireAlarm(2);
        atHour(12);
        fireAlarm(0);
        assertEquals(0, notices());
        // A full day away at noon brings the notice back.
        fireAlarm(24);
        assertEquals(1, notices());
    }

    @Test
    public void serviceNoticesHourlyAfterTwoHoursAwayFromMainActivity() {
        UpLoadService service = Robolectric.buildService(UpLoadService.class).create().startCommand(0, 1).get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With MainActivity as a running task's base, the hour passes without a notice even though
        // calendar says 80 hours away, and the service moves calendar into the last hour.
        shadowOf(manager).setTasks(Arrays.asList(task));
        service.calendar.setTimeInMillis(System.currentTimeMillis() - 80 * HOUR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(0, notices());
        assertTrue(System.currentTimeMillis() - service.calendar.getTimeInMillis() < HOUR);

        shadowOf(manager).setTasks(Arrays.<ActivityManager.RunningTaskInfo>asList());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // With no task running, calendar is set back again and the zone is moved to noon before
        // the next hour.
        service.calendar.setTimeInMillis(System.currentTimeMillis() - 80 * HOUR);
        atHour(12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        Notification notice = shadowOf(nm()).getNotification(R.string.app_name);
        assertEquals(R.drawable.ic_launcher, notice.icon);
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        nm().cancelAll();
        // Each later hour posts the notice again after cancelAll, and back stays false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(1, notices());
        assertFalse(service.back);
        nm().cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(1, notices());
    }
}
