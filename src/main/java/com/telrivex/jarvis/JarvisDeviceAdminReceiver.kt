package com.telrivex.jarvis

import android.app.admin.DeviceAdminReceiver

/** Device admin that lets the "screen lock" command call DevicePolicyManager.lockNow. */
class JarvisDeviceAdminReceiver : DeviceAdminReceiver()
