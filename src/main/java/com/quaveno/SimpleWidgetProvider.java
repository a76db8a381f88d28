/*
 * Shows a home-screen widget whose bulb image matches the stored keep-screen-on flag and turns a
 * tap on it into a keep-screen toggle. A tap sends a broadcast with action "myOnClickTag" back to
 * this provider, and onReceive posts the toggle through NotificationIntentService. In this class
 * only onUpdate sets the image, so it changes when the widget is next updated.
 */
package com.quaveno;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

public class SimpleWidgetProvider extends AppWidgetProvider {
    /**
     * Builds an explicit broadcast to the runtime class, so a subclass receives its own taps.
     * Request code 0 means such intents differ only by action. From Android 12 (S) a mutability
     * flag is required, so FLAG_IMMUTABLE is passed there and no flags below it.
     */
    protected PendingIntent buildClickIntent(Context context, String action) {
        Intent intent = new Intent(context, this.getClass());
        intent.setAction(action);
        return(PendingIntent.getBroadcast(context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    //-----------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        // super routes the standard widget broadcasts, such as updates, to onUpdate; the tap
        // action is handled by the check below.
        super.onReceive(context, intent);
        if("myOnClickTag".equals(intent.getAction())) {
            Log.e("==widget click","clicked");
            NotificationIntentService.postKeepScreenToggle(context.getApplicationContext(),false);
        }

    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // The flag is the same for every widget, so all of them show the same state.
            boolean isOn = MainActivity.readBoolean(context, "KEEP_SCREENON", "KEEP_SCREENON", false);
            remoteViews.setImageViewResource(R.id.imageViewSwitcher,
                    isOn ? R.drawable.bulbon_widget : R.drawable.bulboff_widget);
            remoteViews.setOnClickPendingIntent(R.id.imageViewSwitcher, buildClickIntent(context,"myOnClickTag"));

            Intent intentUpdate = new Intent(context, SimpleWidgetProvider.class);
            intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            PendingIntent pendingUpdate = PendingIntent.getBroadcast(
                    context, 0,
                    intentUpdate,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

    }
}
