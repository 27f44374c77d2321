/*
 * Keeps PlayerActivity in front from a foreground service. onCreate posts the ongoing notification
 * and schedules check on a main-thread handler; check relaunches the player whenever
 * PlayerActivity.current is null and then reposts itself. onDestroy removes the callback, which
 * ends the loop. onStartCommand launches at once on each start or restart, and both paths share
 * launchPlayer, which logs whether the overlay permission is present.
 */
package com.cyvilix.tv

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log

/**
 * Foreground service whose single job is to keep the [PlayerActivity] on screen.
 *
 *  - Every 30 seconds it re-launches the player if PlayerActivity is not
 *    current, so the user stays inside one app.
 *  - Background activity launches may be blocked by Android unless the app can
 *    draw over other apps (SYSTEM_ALERT_WINDOW) or is the home app.
 */
class WatchdogService : Service() {

    /**
     * Uses the main looper, so check runs on the same thread as the lifecycle callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val check = object : Runnable {
        override fun run() {
            if (PlayerActivity.current == null) launchPlayer(this@WatchdogService, "watchdog check")
            // Reposts every time, so checks repeat every 30 s until onDestroy removes them.
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Tapping the notification opens PlayerActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        val tapToOpen = PendingIntent.getActivity(
            this,
            0,
            Intent(this, PlayerActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tv)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setOngoing(true)
            .setContentIntent(tapToOpen)
            .build()

        // Android 14 requires an explicit foreground-service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // The first periodic check runs 30 s after creation; the immediate launch comes from
        // onStartCommand.
        handler.postDelayed(check, CHECK_INTERVAL_MS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (PlayerActivity.current == null) {
            // A null intent means the system restarted the service under START_STICKY, which shows
            // only in the logged reason.
            launchPlayer(this, if (intent == null) "service restarted" else "service started")
        }
        // START_STICKY so the system brings the watchdog back if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "fhtv.watchdog"
        private const val NOTIFICATION_ID = 1
        private const val CHECK_INTERVAL_MS = 30_000L

        /** Start (or no-op if already running) the watchdog / player launcher. */
        fun start(context: Context) {
            // Calling this for a running service reaches onStartCommand again without a second
            // onCreate.
            context.startForegroundService(Intent(context, WatchdogService::class.java))
        }

        fun launchPlayer(context: Context, reason: String) {
            val canOverlay = Settings.canDrawOverlays(context)
            Log.i(TAG, "launching player ($reason); displayOverOtherApps=$canOverlay")
            if (!canOverlay) {
                Log.w(
                    TAG,
                    "Android may block this launch: grant SYSTEM_ALERT_WINDOW or make Lumen TV the home app (see android-tv/README.md)",
                )
            }
            try {
                // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
                // reuses an existing PlayerActivity by clearing any activities above it.
                context.startActivity(
                    Intent(context, PlayerActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
            } catch (e: Exception) {
                // A failed launch is only logged, so the check loop and the service keep running.
                Log.w(TAG, "could not launch player ($reason)", e)
            }
        }
    }
}
