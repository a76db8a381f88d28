/*
 * Robolectric tests of the dimming schedule: a boot broadcast arms one repeating alarm and one
 * persisted periodic job, then brings the mask back after a delay, firing that alarm applies the
 * on or off time, and the check and the job act only in the cases tested. setClockTo120058 shifts
 * the default time zone, and restoreZone puts it back after each test so no other test inherits
 * the shift.
 */
package com.quaveno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ScheduleTest extends AppTestBase {
    /**
     * Captured when the test instance is built, before any test shifts the default zone.
     */
    final TimeZone systemZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(systemZone);
    }

    /** Sets the local time to 12:00:58 now, so that "12:01" is two seconds ahead. */
    static void setClockTo120058() {
        long now = System.currentTimeMillis();
        // now % 86400000 is the milliseconds since UTC midnight and 43258000 is 12:00:58 in
        // milliseconds, so the offset makes local time read 12:00:58 at this moment; at 03:00:00
        // UTC (10800000) the offset is 32458000, and at 20:00 UTC it is negative, always under a
        // day in size so the int cast holds.
        TimeZone.setDefault(new SimpleTimeZone((int) (43258000L - now % 86400000L), "12:00:58"));
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    void schedule(String key, String time) {
        MainActivity.saveString(app, key, key, time);
    }

    @Test
    public void bootArmsTheScheduleOnceAndBringsTheMaskBack() {
        save("KEEP_SCREENON", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        assertEquals(1, armed.size());
        // Exactly one alarm, repeating every fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, armed.get(0).getIntervalMs());
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isPeriodic() && jobs.get(0).isPersisted());
        // The mask is not back straight after boot; it appears only once three seconds of
        // main-looper time have passed.
        assertNull(DimScreenService.boundService);

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(DimScreenService.boundService);
        assertTrue(maskShown());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Turning the screen off must leave the armed alarms exactly as boot left them.
        assertEquals(armed, alarms().getScheduledAlarms());
    }

    @Test
    public void alarmTurnsTheMaskOnAndOffAsTheScheduleTimesPass() {
        BootReceiver.handleBoot(app, 0);
        idle();
        DimScreenService.switchMaskView(app);
        setClockTo120058();
        schedule("SCHEDULE_ON", "12:01");
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertTrue(read("KEEP_SCREENON"));
        assertTrue(maskShown());

        setClockTo120058();
        // "No" clears the on time so that only the off time applies when the alarm fires.
        schedule("SCHEDULE_ON", "No");
        schedule("SCHEDULE_OFF", "12:01");
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertFalse(read("KEEP_SCREENON"));
        assertFalse(maskShown());
    }

    @Test
    public void checkLeavesTheMaskOutsideTheWindowOrWhenAlreadyOn() {
        DimScreenService.switchMaskView(app);
        setClockTo120058();
        // 12:00 has passed by 58 seconds, 12:30 is half an hour ahead, and the last two are not
        // times; none of them may switch the mask on, while 12:01, two seconds ahead, does.
        for (String time : new String[] {"12:00", "12:30", "No", "noon"}) {
            schedule("SCHEDULE_ON", time);
            AppUtils.checkSchedule(app);
            idle();
            assertFalse(time, read("KEEP_SCREENON"));
        }
        // With the mask already on, a due on time must leave it on.
        save("KEEP_SCREENON", true);
        DimScreenService.switchMaskView(app);
        schedule("SCHEDULE_ON", "12:01");
        AppUtils.checkSchedule(app);
        idle();
        assertTrue(read("KEEP_SCREENON"));
    }

    @Test
    public void scheduleJobChecksOnlyWhileATimeIsSet() {
        ScheduleJob job = Robolectric.buildService(ScheduleJob.class).create().get();
        // Without any schedule time the job reports no pending work and records no check.
        assertFalse(job.onStartJob(null));
        assertFalse(checked());
        schedule("SCHEDULE_OFF", "07:30");
        assertFalse(job.onStartJob(null));
        assertTrue(checked());
    }

    /**
     * A check counts as done when the preferences file of that name holds the key; its value is
     * not read.
     */
    boolean checked() {
        return app.getSharedPreferences("LAST_CLEANUP_CHECK", 0).contains("LAST_CLEANUP_CHECK");
    }
}
