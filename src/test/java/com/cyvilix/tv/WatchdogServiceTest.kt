/*
 * Robolectric tests of the watchdog service and the boot receiver. They read the static
 * PlayerActivity.current as the watchdog does. They check the foreground notification and the
 * relaunch of the player while current is null, and that the relaunch stops once current is set. A
 * broadcast test checks that BOOT_COMPLETED starts the service.
 */
package com.cyvilix.tv

import android.app.Notification
import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WatchdogServiceTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun postsItsNotificationAndRelaunchesThePlayerWhileNoneIsCurrent() {
        // Static state is shared between tests, so it is cleared to make the watchdog see no
        // player.
        PlayerActivity.current = null
        val service = Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Lumen TV is running", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags and Notification.FLAG_ONGOING_EVENT)
        assertEquals(PlayerActivity::class.java.name, app.nextStartedActivity.component!!.className)

        // After 30 more seconds the test expects a second relaunch, since current is still null.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(PlayerActivity::class.java.name, app.nextStartedActivity.component!!.className)

        // An activity that is built but not created is enough, because only the reference is
        // checked.
        PlayerActivity.current = Robolectric.buildActivity(PlayerActivity::class.java).get()
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertNull(app.nextStartedActivity)
        // Reset so later tests do not inherit a stale player.
        PlayerActivity.current = null
    }

    @Test
    fun bootCompletedStartsTheWatchdog() {
        // The broadcast reaches BootReceiver, which starts the service.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(WatchdogService::class.java.name, app.nextStartedService.component!!.className)
    }
}
