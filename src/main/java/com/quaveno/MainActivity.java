/*
 * Provides the settings screen plus the preference helpers that every other class uses. onCreate
 * asks for overlay permission and binds DimScreenService through BootReceiver.handleBoot. It then
 * wires each control: the switch and the notification button act through NotificationIntentService
 * or DimScreenService, while the seek bars, checkboxes and schedule fields store their value at
 * once and call DimScreenService.applyDim where the mask is affected. Each control is loaded from
 * storage before its listener is attached, so the initial fill writes nothing back. refresh
 * re-reads the shown state; it is called directly and, while the activity exists, by the local
 * broadcast receiver.
 */
package com.quaveno;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The settings screen. Its statics read and write the SharedPreferences file FILE under the key
 * KEY, which the callers always name alike.
 */
public class MainActivity extends Activity {
    /**
     * Assigned in onCreate. refresh reads both fields, so it must not run before they are set.
     */
    Switch keepScreenSwitch;
    Button notifButton;

    // Refreshes the switch and the notification button on UPDATE_KEEPSCREENONSWITCHER and
    // UPDATE_NOTIF_BUTTON. It only reads the stored state, so a refresh never toggles.
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    //------Preferences-------
    public static String readString(Context context, String file, String key, String defValue) {
        // Each key has its own private preferences file, and a missing key returns defValue.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static int readInt(Context context, String file, String key, int defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static boolean readBoolean(Context context, String file, String key, boolean defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void saveString(Context context, String file, String key, String value) {
        // apply() makes the value visible at once to reads in this process and writes it to disk
        // in the background, so a read right after a save sees the new value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void saveInt(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void saveBoolean(Context context, String file, String key, boolean value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void saveLong(Context context, String file, String key, long value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    /** The power actions lock when the lock button's setting, FORCELOCK_SCREEN_BUTT, is on. */
    public static boolean shouldLockOnPower(Context context) {
        // Shares its file and key with the lock checkbox below, so this returns whatever that box
        // last stored.
        return readBoolean(context, "FORCELOCK_SCREEN_BUTT", "FORCELOCK_SCREEN_BUTT", false);
    }

    //------Screen-------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // From Android 6 the mask's overlay window needs this permission. Without it, the user is
        // sent to the system screen that grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        // Even with zero delay the bind is posted to the main looper, so the service binds after
        // onCreate returns. The schedule is armed here too.
        BootReceiver.handleBoot(this, 0);

        keepScreenSwitch = findViewById(R.id.switchKeepScreen);
        keepScreenSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true also stops the service and ends the process, as KeepScreenTest
                // shows, so the switch passes false.
                NotificationIntentService.postKeepScreenToggle(getApplicationContext(), false);
            }
        });
        notifButton = findViewById(R.id.buttonNotif);
        notifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An enabled notification is closed through CLICK_CLOSE, whose handler updates the
                // stored flag and the button.
                if (readBoolean(MainActivity.this, "NOTIF_ON", "NOTIF_ON", false)) {
                    startService(new Intent(MainActivity.this, NotificationIntentService.class)
                            .setAction("CLICK_CLOSE"));
                } else {
                    // Saved before the start so that onStartCommand sees NOTIF_ON and calls
                    // startForeground. refresh follows because this branch sends no update
                    // broadcast.
                    saveBoolean(MainActivity.this, "NOTIF_ON", "NOTIF_ON", true);
                    startService(new Intent(MainActivity.this, DimScreenService.class));
                    refresh();
                }
            }
        });
        bindSeekBar(R.id.seekDim, "DIM_VAL");
        bindSeekBar(R.id.seekBlueLight, "BLUE_LIGHT_VAL");
        CheckBox blueLight = findViewById(R.id.checkBlueLight);
        // Filled before the listener is attached, so loading the stored value saves nothing and
        // asks for no admin.
        blueLight.setChecked(readBoolean(this, "BLUE_LIGHT", "BLUE_LIGHT", false));
        blueLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveBoolean(MainActivity.this, "BLUE_LIGHT", "BLUE_LIGHT", isChecked);
                DimScreenService.applyDim(MainActivity.this);
            }
        });
        CheckBox forceLock = findViewById(R.id.checkForceLock);
        forceLock.setChecked(shouldLockOnPower(this));
        forceLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveBoolean(MainActivity.this, "FORCELOCK_SCREEN_BUTT", "FORCELOCK_SCREEN_BUTT", isChecked);
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName deviceAdmin = new ComponentName(MainActivity.this, AdminReceiver.class);
                // The admin request appears only when the box is ticked and no admin is active.
                // Unticking stores false but leaves an active admin in place.
                if (isChecked && !dpm.isAdminActive(deviceAdmin)) {
                    startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin));
                }
            }
        });
        bindScheduleField(R.id.editScheduleOn, "SCHEDULE_ON");
        bindScheduleField(R.id.editScheduleOff, "SCHEDULE_OFF");

        // Runs once before the receiver is registered, so the screen matches storage from the
        // start.
        refresh();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter("custom-event-name"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed activity is never refreshed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    void refresh() {
        keepScreenSwitch.setChecked(readBoolean(this, "KEEP_SCREENON", "KEEP_SCREENON", false));
        notifButton.setText(readBoolean(this, "NOTIF_ON", "NOTIF_ON", false)
                ? R.string.notification_on : R.string.notification_off);
    }

    // A moved level is stored under key and applied at once to a shown mask.
    private void bindSeekBar(int id, final String key) {
        SeekBar seekBar = findViewById(id);
        // Set before the listener so that the stored level is not saved again. A missing level
        // starts at 0.
        seekBar.setProgress(readInt(this, key, key, 0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every step of a drag, whether from the user or from code, is saved and applied.
                saveInt(MainActivity.this, key, key, progress);
                DimScreenService.applyDim(MainActivity.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // The typed HH:mm is stored under key; an empty field stores "No", which means unset.
    private void bindScheduleField(int id, final String key) {
        EditText field = findViewById(id);
        String time = readString(this, key, key, "No");
        // A stored "No", in any letter case, shows as an empty field.
        field.setText("No".equalsIgnoreCase(time) ? "" : time);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved on every keystroke, so partial text such as "07:" is stored as typed.
                saveString(MainActivity.this, key, key, s.length() == 0 ? "No" : s.toString());
            }
        });
    }
}
