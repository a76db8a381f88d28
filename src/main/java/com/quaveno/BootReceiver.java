package com.quaveno;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * On BOOT_COMPLETED, and from ScreenOnOffReceiver, arms the schedule and brings DimScreenService
 * back, so that the mask and the notification are as they were stored.
 */
public class BootReceiver extends BroadcastReceiver {
    static final int SCHEDULE_JOB_ID = 1;
    static final long SCHEDULE_INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    @Override
    public void onReceive(Context context, Intent intent) {
        handleBoot(context, 3000);
    }

    public static void handleBoot(Context caller, int delayMs) {
        // The application context, so that the binding outlives the caller.
        final Context context = caller.getApplicationContext();
        armSchedule(context);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Bound as the toggle binds it: the service's onCreate re-applies the mask.
                Intent serviceIntent = new Intent(context, DimScreenService.class);
                context.bindService(serviceIntent, DimScreenService.serviceConnection, Context.BIND_AUTO_CREATE);
                if (MainActivity.readBoolean(context, "NOTIF_ON", "NOTIF_ON", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                }
            }
        }, delayMs);
    }

    /**
     * An inexact repeating alarm sends ScheduleReceiver every 15 minutes, and ScheduleJob runs
     * beside it. While the alarm's PendingIntent lives the schedule is armed already, and it is
     * left alone so that a screen on/off does not push the alarm back.
     */
    static void armSchedule(Context context) {
        Intent intent = new Intent(context, ScheduleReceiver.class);
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | immutable) != null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + SCHEDULE_INTERVAL_MS, SCHEDULE_INTERVAL_MS,
                PendingIntent.getBroadcast(context, 0, intent, immutable));
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(new JobInfo.Builder(SCHEDULE_JOB_ID, new ComponentName(context, ScheduleJob.class))
                .setPeriodic(SCHEDULE_INTERVAL_MS)
                .setPersisted(true)
                .build());
    }
}
