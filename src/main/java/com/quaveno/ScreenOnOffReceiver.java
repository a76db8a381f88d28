/*
 * Any broadcast it receives calls BootReceiver.handleBoot with the application context and 1500.
 */
package com.quaveno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BootReceiver.handleBoot(context.getApplicationContext(),1500);
    }

}
