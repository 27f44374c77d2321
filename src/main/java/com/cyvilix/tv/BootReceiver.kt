/*
 * Autostart: BOOT_COMPLETED starts the watchdog, whose onStartCommand launches the player.
 */
package com.cyvilix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        Log.i(TAG, "boot completed: starting the watchdog")
        WatchdogService.start(context)
    }
}
