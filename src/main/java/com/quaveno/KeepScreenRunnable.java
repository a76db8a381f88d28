/*
 * Runs on the main thread to flip the stored keep-screen-on flag, notify listeners by local
 * broadcast, refresh DimScreenService's mask and, if asked, exit the app. When the service is not
 * bound yet, it starts a bind and hands the same steps to KeepScreenTask to run 200 ms later.
 */
package com.quaveno;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

class KeepScreenRunnable implements Runnable {
    final Context context;
    final boolean exitAfter;

    KeepScreenRunnable(Context context,boolean exitAfter) {
        this.context = context;
        this.exitAfter = exitAfter;
    }

    @Override

    public void run() {
        if(DimScreenService.boundService!= null) {
            Log.e("notif","dimScreenService NOT null");
            boolean isOn = MainActivity.readBoolean(context, "KEEP_SCREENON", "KEEP_SCREENON", false);
            // The flag is read and then its inverse is written, so two toggles in a row cancel
            // out.
            MainActivity.saveBoolean(context, "KEEP_SCREENON", "KEEP_SCREENON", !isOn);
            NotificationIntentService.broadcastUpdate(context, "UPDATE_KEEPSCREENONSWITCHER");
            DimScreenService.switchMaskView(context);
            if (exitAfter) {
                NotificationIntentService.exitAfterDelay(context, 200);
            }
        } else {
            Log.e("notif","dimScreenService null");
            Intent serviceIntent = new Intent(context, DimScreenService.class);
            context.bindService(serviceIntent, DimScreenService.serviceConnection, Context.BIND_AUTO_CREATE);

            new KeepScreenTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        }


}
