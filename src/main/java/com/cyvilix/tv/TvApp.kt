/*
 * Sets up process-wide state at startup: it creates the minimum-importance notification channel,
 * without a badge, that the watchdog posts to, and turns off WebView remote debugging.
 */
package com.cyvilix.tv

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.webkit.WebView

/**
 * Log tag used by the settings screen and the watchdog.
 */
const val TAG = "LumenTV"

class TvApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Channel for the watchdog's foreground-service notification.
        val channel = NotificationChannel(
            WatchdogService.CHANNEL_ID,
            getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = getString(R.string.channel_description)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // Remote WebView debugging stays off.
        WebView.setWebContentsDebuggingEnabled(false)
    }
}
