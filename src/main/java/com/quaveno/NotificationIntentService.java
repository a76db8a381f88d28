/*
 * Handles the action strings it receives on a worker thread and routes each one to a screen lock,
 * opening MainActivity, a keep-screen toggle, or closing the notification. It also holds static
 * helpers used elsewhere: a local broadcast that carries an update name to listeners, a delayed
 * exit that stops DimScreenService and ends the process, and a post of KeepScreenRunnable to the
 * main looper. Toggles go through that looper so their work runs on the main thread, not on
 * onHandleIntent's worker.
 */
package com.quaveno;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotificationIntentService extends
        IntentService {
    public NotificationIntentService() {
        super("notificationIntentService");
    }
    //-----------------------------------------------------
    private void lockScreen(){
        // Collapses the notification shade first so the lock screen or the fullscreen activity is
        // not left behind it. That broadcast is restricted from API 31, so it is only sent below.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        // With the force-lock preference on and the device-admin component active, the device
        // locks at once. Without admin rights, or with the preference off, FullscreenActivity
        // starts in a fresh task instead.
        if (MainActivity.readBoolean(this,
                "FORCELOCK_SCREEN_BUTT",
                "FORCELOCK_SCREEN_BUTT",
                false)) {
            DevicePolicyManager dpm =
                    (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = new ComponentName(this, AdminReceiver.class);
            if(dpm.isAdminActive(deviceAdmin) ){
                dpm.lockNow();
            }else{
                Intent i = new Intent(this, FullscreenActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        } else {
            Intent i = new Intent(this, FullscreenActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }
    /**
     * Collapses the shade below API 31 as lockScreen does, then brings up MainActivity. NEW_TASK
     * is required because a service starts activities outside any task.
     */
    private void openMainActivity(){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    //-----------------------------------------------------
    public static void broadcastUpdate(final Context context,final String action) {
        // Every update goes out as "custom-event-name" with the update name in the "message"
        // extra, so a receiver must register for that action and switch on the extra.
        Log.e("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        // You can also include some extra data.
        intent.putExtra("message", action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sleeps for delayMs on a pool thread, then on the main thread stops DimScreenService, sends
     * the user to the home screen and ends the process. Callers must not expect work to outlive
     * the delay.
     */
    public static void exitAfterDelay(final Context context, final int delayMs) {
        AsyncTask<String, String, Void> exitTask = new AsyncTask<String, String, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                try {
                    Thread.sleep(delayMs);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                try {
                    Intent serviceIntent = new Intent(context.getApplicationContext(), DimScreenService.class);
                    context.stopService(serviceIntent);
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    // Ends the process, so nothing still queued in it runs afterwards.
                    System.exit(0);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            @Override
            protected void onPreExecute() {
            }
        };
        exitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");

    }

    //----------------------------------------------
    public static void postKeepScreenToggle(final Context context, boolean exitAfter){
        // Posting to the main looper makes the toggle run on the main thread whatever thread calls
        // this.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new KeepScreenRunnable(context, exitAfter));
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        Log.e("==onHandleIntent","="+intent.getAction());
        // CLICK_POWER always locks. CLICK_POWER_DE1 and CLICK_POWER_DE2 lock only when
        // MainActivity.shouldLockOnPower allows it; otherwise DE1 opens MainActivity and DE2
        // toggles keep-screen-on. Unknown actions do nothing.
        if ("CLICK_POWER".equals(intent.getAction()))
        {
            lockScreen();
        }
        else
        if ("CLICK_POWER_DE1".equals(intent.getAction()))
        {
            if(MainActivity.shouldLockOnPower(this)){
                lockScreen();
            }else{
                // MainActivity opens only below Android 10 (Q); from Q on, this branch does
                // nothing.
                if (SDK_INT < android.os.Build.VERSION_CODES.Q) { //android 10
                    openMainActivity();
                }
            }
        }
        else
        if ("CLICK_POWER_DE2".equals(intent.getAction()))
        {
            if(MainActivity.shouldLockOnPower(this)){
                lockScreen();
            }else{
                postKeepScreenToggle(this.getApplicationContext(),false);
            }
        }
        else
        if ("CLICK_SWITCHER".equals(intent.getAction()))
        {
            postKeepScreenToggle(this.getApplicationContext(),false);
        }
        else
        if ("CLICK_SETTING".equals(intent.getAction()))
        {
            // Same Android 10 cutoff as for CLICK_POWER_DE1, as in the next branch.
            if (SDK_INT < android.os.Build.VERSION_CODES.Q) { //android 10
                openMainActivity();
            }
        }   else
        if ("CLICK_LAYOUT_CLICKSETTING".equals(intent.getAction()))
        {
            if (SDK_INT < android.os.Build.VERSION_CODES.Q) { //android 10
                openMainActivity();
            }
        }
        else
        if ("CLICK_CLOSE".equals(intent.getAction()))
        {
            // Closing stores NOTIF_ON as false, drops the service's foreground state along with
            // its notification, cancels every notification the app posted, and tells listeners to
            // refresh the notification button.
            MainActivity.saveBoolean(this, "NOTIF_ON", "NOTIF_ON",false);
            if (DimScreenService.boundService!=null){
                DimScreenService.boundService.stopForeground(true);
            }
            //here we cancel all notifications of the app
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager!=null)
                notificationManager.cancelAll();
            broadcastUpdate(this,"UPDATE_NOTIF_BUTTON");

        }
    }




}
