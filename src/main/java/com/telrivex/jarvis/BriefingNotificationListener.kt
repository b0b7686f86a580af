package com.telrivex.jarvis

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * The app's notification listener (granted in phone Settings, see BriefingStore.listenerGranted):
 * hands each posted notification's app, title and text to BriefingStore, which keeps it only while
 * the briefing's notification switch is on.
 */
class BriefingNotificationListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val extras = sbn.notification?.extras
        // The app's launcher label, or its package name when the label can't be read.
        val app = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (_: Exception) { sbn.packageName }
        BriefingStore.add(
            this, sbn.packageName, app,
            extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty(),
            extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty(),
            sbn.postTime
        )
    }
}
