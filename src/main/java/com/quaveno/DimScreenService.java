/*
 * Keeps one full-screen overlay view, held in the static maskView, on screen exactly while the
 * stored KEEP_SCREENON flag is true, and refreshes the widget and the notification to match.
 * switchMaskView is where that view is added or removed. onCreate calls it so that a recreated
 * service restores the mask, and MainActivity and the tests also call it directly. Binding through
 * the shared serviceConnection publishes the running instance in boundService, and a start with
 * NOTIF_ON set moves the service to the foreground with the notification from buildNotification.
 * All state lives in SharedPreferences, read through MainActivity's statics.
 */
package com.quaveno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.RemoteViews;

/**
 * Holds the mask, a DimOverlayView laid over every window with FLAG_KEEP_SCREEN_ON, and the
 * notification with the NotificationIntentService buttons.
 */
public class DimScreenService extends Service {
    /**
     * The same id serves startForeground and the later notify calls, so each refresh replaces the
     * foreground notification instead of posting a second one.
     */
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "keep_screen_on";

    // The running service while it is bound, null otherwise.
    public static DimScreenService boundService;
    /**
     * Non-null exactly while the view is added to the WindowManager, and switchMaskView keeps the
     * two in step. Being static, the view outlives any one service instance.
     */
    static DimOverlayView maskView;

    /**
     * One connection object is shared by every bind, from BootReceiver and MainActivity alike, so
     * boundService names the one instance the system hands back.
     */
    public static final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because onBind returns this service's LocalBinder and the binding
            // stays within the process.
            boundService = ((LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boundService = null;
        }
    };

    class LocalBinder extends Binder {
        DimScreenService getService() {
            return DimScreenService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Registered in onCreate and unregistered in onDestroy, so each instance pairs one
     * registration with one unregistration.
     */
    private final ScreenOnOffReceiver screenOnOffReceiver = new ScreenOnOffReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        // Brings the mask back as it was stored, after a boot or when the service is recreated.
        switchMaskView(this);
        // Screen on and off broadcasts reach only receivers registered at run time, so the filter
        // is set up here and not in the manifest.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOnOffReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without NOTIF_ON the service lives only through its binding and shows no notification.
        if (MainActivity.readBoolean(this, "NOTIF_ON", "NOTIF_ON", false)) {
            startForeground(NOTIFICATION_ID, buildNotification(this));
        }
        // After the system kills the service it is recreated, and onCreate puts the mask back. The
        // restart intent may be null, and this method never reads it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOnOffReceiver);
        // Cleared so that callers stop reaching a destroyed instance.
        boundService = null;
        super.onDestroy();
    }

    /**
     * Shows the mask when KEEP_SCREENON is true and removes it when false, records the state in
     * IS_SWITCHED (1 on, 0 off) for the schedule check, and refreshes the widget and the shown
     * notification.
     */
    public static void switchMaskView(Context context) {
        // The application context keeps the overlay and its window from holding on to whichever
        // activity or service called.
        Context app = context.getApplicationContext();
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        boolean isOn = MainActivity.readBoolean(app, "KEEP_SCREENON", "KEEP_SCREENON", false);
        // Both guards make the call idempotent: a second call with the flag on adds no second
        // window, and a call with the flag off and no mask does nothing.
        if (isOn && maskView == null) {
            maskView = new DimOverlayView(app);
            // The view covers the screen without taking touches or focus, so the apps beneath stay
            // usable. FLAG_KEEP_SCREEN_ON keeps the display awake for as long as the window
            // exists.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(maskView, params);
        } else if (!isOn && maskView != null) {
            windowManager.removeView(maskView);
            maskView = null;
        }
        // Runs after the add so that a new mask starts at the stored level. After a removal it
        // does nothing.
        applyDim(app);
        MainActivity.saveInt(app, "IS_SWITCHED", "IS_SWITCHED", isOn ? 1 : 0);

        // An explicit broadcast to the provider carrying all its widget ids. With no widget
        // placed, the array is empty.
        Intent widgetUpdate = new Intent(app, SimpleWidgetProvider.class);
        widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(app)
                .getAppWidgetIds(new ComponentName(app, SimpleWidgetProvider.class)));
        app.sendBroadcast(widgetUpdate);
        // Only an enabled notification is refreshed, so switching the mask never re-posts a closed
        // one.
        if (MainActivity.readBoolean(app, "NOTIF_ON", "NOTIF_ON", false)) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification(app));
        }
    }

    /** A shown mask takes the stored DIM_VAL and is drawn again, blue-light layer included. */
    static void applyDim(Context context) {
        if (maskView != null) {
            maskView.setAlpha(MainActivity.readInt(context, "DIM_VAL", "DIM_VAL", 0));
        }
    }

    /** The notification's views send NotificationIntentService's actions. */
    static Notification buildNotification(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        // The bulb mirrors the stored flag at build time, which is why switchMaskView rebuilds the
        // notification after each change.
        boolean isOn = MainActivity.readBoolean(context, "KEEP_SCREENON", "KEEP_SCREENON", false);
        views.setImageViewResource(R.id.imageViewSwitcher,
                isOn ? R.drawable.bulbon_widget : R.drawable.bulboff_widget);
        views.setOnClickPendingIntent(R.id.buttonPower, buildActionIntent(context, "CLICK_POWER"));
        views.setOnClickPendingIntent(R.id.imageViewSwitcher, buildActionIntent(context, "CLICK_SWITCHER"));
        views.setOnClickPendingIntent(R.id.buttonSetting, buildActionIntent(context, "CLICK_SETTING"));
        views.setOnClickPendingIntent(R.id.buttonClose, buildActionIntent(context, "CLICK_CLOSE"));
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists still leaves one channel, so building on
            // every refresh does not add more. Low importance makes the notification silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.keep_screen_on), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Ongoing keeps the notification from being swiped away, and tapping its body sends
        // CLICK_LAYOUT_CLICKSETTING.
        return builder.setSmallIcon(R.drawable.bulbon_widget)
                .setContent(views)
                .setContentIntent(buildActionIntent(context, "CLICK_LAYOUT_CLICKSETTING"))
                .setOngoing(true)
                .build();
    }

    // All actions share request code 0 and are told apart by action, as in SimpleWidgetProvider.
    private static PendingIntent buildActionIntent(Context context, String action) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(action);
        // From Android 12 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE there.
        return PendingIntent.getService(context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
