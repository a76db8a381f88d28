/*
 * Waits 200 ms on a pool thread after KeepScreenRunnable starts a bind, then performs that
 * runnable's toggle on the main thread with its context and exit choice.
 */
package com.quaveno;

import android.os.AsyncTask;

class KeepScreenTask extends AsyncTask<String, String, Void> {
    final KeepScreenRunnable runnable;

    KeepScreenTask(KeepScreenRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            Thread.sleep(200);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // This runs whether or not the bind has finished by now, because boundService is not
        // checked again.
        boolean isOn = MainActivity.readBoolean(runnable.context, "KEEP_SCREENON", "KEEP_SCREENON", false);
        MainActivity.saveBoolean(runnable.context, "KEEP_SCREENON", "KEEP_SCREENON", !isOn);
        NotificationIntentService.broadcastUpdate(runnable.context,"UPDATE_KEEPSCREENONSWITCHER");
        DimScreenService.switchMaskView(runnable.context);
        if(runnable.exitAfter){
            NotificationIntentService.exitAfterDelay(runnable.context,200);
        }
    }

    @Override
    protected void onPreExecute() {

    }
}
