/*
 * Drives the settings screen through its views and checks what lands in storage, on the mask and
 * in the started services. Each test starts from a screen that has already requested overlay
 * permission and bound the service.
 */
package com.quaveno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {
    MainActivity activity;

    @Before
    public void openScreen() {
        // setup runs the activity to the resumed state, and idle runs the bind that handleBoot
        // posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNotNull(DimScreenService.boundService);
        // Cleared so that later getNextStartedService calls see only what the test triggers.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void switchAndNotificationButtonFollowTheirState() {
        Switch keepScreen = activity.findViewById(R.id.switchKeepScreen);
        keepScreen.performClick();
        idle();
        assertTrue(read("KEEP_SCREENON"));
        assertTrue(maskShown());
        assertTrue(keepScreen.isChecked());

        Button notif = activity.findViewById(R.id.buttonNotif);
        assertEquals(activity.getString(R.string.notification_off), notif.getText().toString());
        notif.performClick();
        assertTrue(read("NOTIF_ON"));
        // The first click saved NOTIF_ON and started DimScreenService.
        assertEquals(DimScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.notification_on), notif.getText().toString());
        notif.performClick();
        Intent close = shadowOf(app).getNextStartedService();
        assertEquals("CLICK_CLOSE", close.getAction());
        // Started services are only recorded, so the close intent is run by hand. idle then
        // delivers the update broadcast that relabels the button.
        Robolectric.buildIntentService(NotificationIntentService.class, close).create().handleIntent();
        idle();
        assertEquals(activity.getString(R.string.notification_off), notif.getText().toString());
    }

    @Test
    public void settingsAreStoredAndApplied() {
        save("KEEP_SCREENON", true);
        DimScreenService.switchMaskView(app);
        ((SeekBar) activity.findViewById(R.id.seekDim)).setProgress(100);
        // Moving the dim bar reaches the shown mask at once.
        assertEquals(100, DimScreenService.maskView.alpha);
        activity.findViewById(R.id.checkBlueLight).performClick();
        ((SeekBar) activity.findViewById(R.id.seekBlueLight)).setProgress(40);
        assertTrue(read("BLUE_LIGHT"));
        assertEquals(40, MainActivity.readInt(app, "BLUE_LIGHT_VAL", "BLUE_LIGHT_VAL", 0));

        CheckBox forceLock = activity.findViewById(R.id.checkForceLock);
        forceLock.performClick();
        assertTrue(MainActivity.shouldLockOnPower(app));
        // No admin is active, so ticking the box asks for one.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).getNextStartedActivity().getAction());
        // Unticking stores false without opening anything.
        forceLock.performClick();
        assertFalse(MainActivity.shouldLockOnPower(app));

        EditText scheduleOn = activity.findViewById(R.id.editScheduleOn);
        scheduleOn.setText("07:30");
        assertEquals("07:30", MainActivity.readString(app, "SCHEDULE_ON", "SCHEDULE_ON", "No"));
        scheduleOn.setText("");
        // The "?" default proves that "No" was really stored for the empty field.
        assertEquals("No", MainActivity.readString(app, "SCHEDULE_ON", "SCHEDULE_ON", "?"));
    }
}
