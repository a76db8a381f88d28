package com.quaveno;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets the lock button call DevicePolicyManager.lockNow(). Its force-lock
 * policy is in res/xml/device_admin.xml.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
