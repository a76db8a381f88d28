/*
 * Drives the notification's buttons and NotificationIntentService's power actions, checking
 * preferences, started activities, the keyguard and the foreground state. Every test starts with
 * the notification shown, as after a boot. Some tests lower Build.VERSION.SDK_INT to 28 to reach
 * the older-Android paths, and restoreSdk puts it back to 35.
 */
package com.quaveno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class NotificationTest extends AppTestBase {
    DimScreenService shown;

    /** The notification is on, and the service runs bound and in the foreground, as after a boot. */
    @Before
    public void showNotification() {
        // Saved before handleBoot so that its posted step asks for a foreground start.
        save("NOTIF_ON", true);
        BootReceiver.handleBoot(app, 0);
        idle();
        shown = DimScreenService.boundService;
        // The system hands the start that handleBoot asked for to the running service.
        shown.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Cleared so that tap reads the service its own click started.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    static void setSdk28() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once the notification is cancelled.
        return shadowOf(manager).getNotification(DimScreenService.NOTIFICATION_ID);
    }

    /** Taps a view of the notification, and handles what its PendingIntent sends. */
    void tap(int viewId) {
        // Inflating the RemoteViews gives real views whose click fires the PendingIntent, which is
        // recorded as a started service.
        notification().contentView.apply(app, new FrameLayout(app)).findViewById(viewId).performClick();
        handle(shadowOf(app).getNextStartedService());
    }

    void handle(Intent intent) {
        // Recorded service starts never run on their own, so the intent service is built and run
        // here. idle then drains whatever it posted.
        Robolectric.buildIntentService(NotificationIntentService.class, intent).create().handleIntent();
        idle();
    }

    String nextActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void powerLocksThroughTheAdminOrTheFullscreenActivity() {
        tap(R.id.buttonPower);
        assertEquals(".FullscreenActivity", nextActivity());
        // Locking without an admin never closes the system dialogs.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sent.getAction());
        }
        FullscreenActivity black = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        assertEquals(0f, black.getWindow().getAttributes().screenBrightness, 0f);
        ((ViewGroup) black.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(black.isFinishing());
        save("FORCELOCK_SCREEN_BUTT", true);
        tap(R.id.buttonPower);
        // The lock setting alone is not enough; an active admin is also needed.
        assertEquals(".FullscreenActivity", nextActivity());
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        tap(R.id.buttonPower);
        // With the admin active, power locks the keyguard and opens no activity.
        assertNull(nextActivity());
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void powerDe1AndDe2LockOnlyWhenTheLockButtonIsSet() {
        Intent de1 = new Intent(app, NotificationIntentService.class).setAction("CLICK_POWER_DE1");
        Intent de2 = new Intent(app, NotificationIntentService.class).setAction("CLICK_POWER_DE2");
        // With the lock setting off, the mask flag is on after DE2.
        handle(de2);
        assertTrue(read("KEEP_SCREENON"));
        handle(de1);
        // On SDK 35, DE1 opens nothing; on 28 it opens the settings screen.
        assertNull(nextActivity());
        setSdk28();
        handle(de1);
        assertEquals(".MainActivity", nextActivity());
        save("FORCELOCK_SCREEN_BUTT", true);
        handle(de1);
        assertEquals(".FullscreenActivity", nextActivity());
        // With the lock setting on, both actions lock, and the mask flag stays on.
        handle(de2);
        assertEquals(".FullscreenActivity", nextActivity());
        assertTrue(read("KEEP_SCREENON"));
    }

    @Test
    public void settingsOpenTheScreenOnlyBelowAndroid10() {
        tap(R.id.buttonSetting);
        handle(shadowOf(notification().contentIntent).getSavedIntent());
        // On SDK 35, neither the settings button nor the notification body opens a screen.
        assertNull(nextActivity());
        setSdk28();
        tap(R.id.buttonSetting);
        assertEquals(".MainActivity", nextActivity());
        handle(shadowOf(notification().contentIntent).getSavedIntent());
        assertEquals(".MainActivity", nextActivity());
    }

    @Test
    public void switcherTogglesAndTheBulbFollows() {
        tap(R.id.imageViewSwitcher);
        assertTrue(read("KEEP_SCREENON"));
        assertTrue(maskShown());
        assertEquals(R.drawable.bulbon_widget,
                KeepScreenTest.bulb(notification().contentView.apply(app, new FrameLayout(app))));
    }

    @Test
    public void closeEndsTheNotification() {
        tap(R.id.buttonClose);
        assertFalse(read("NOTIF_ON"));
        // Closing also takes the service out of the foreground.
        assertTrue(shadowOf(shown).isForegroundStopped());
        assertNull(notification());
    }
}
