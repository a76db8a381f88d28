/*
 * Runs AppUtils' schedule check for every broadcast it receives, whatever the action. The check
 * returns at once and does its work on a pool thread.
 */
package com.quaveno;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ScheduleReceiver extends BroadcastReceiver {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void  checkSchedule(final Context context) {
            AppUtils.checkSchedule(context);
    }
    //------------BroadCast receiver---------------
    @Override
    public void onReceive(Context context, Intent intent) {
        checkSchedule(context);
    }
}
