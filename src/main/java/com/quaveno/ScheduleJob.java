package com.quaveno;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScheduleJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        // The schedule check runs only while a start or end time is set. "No", in any case, means
        // that side is unset. The check runs on its own thread, so the job is done at once.
        boolean hasSchedule = !"No".equalsIgnoreCase(MainActivity.readString(getApplicationContext(),"SCHEDULE_ON","SCHEDULE_ON", "No"))
                                ||!"No".equalsIgnoreCase(MainActivity.readString(getApplicationContext(),"SCHEDULE_OFF","SCHEDULE_OFF", "No"));
        if (hasSchedule) AppUtils.checkSchedule(getApplicationContext());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again if it is stopped early.
        return true;
    }
}
