/*
 * Checks that the application class is TvApp and that, by the time the app is up, the watchdog's
 * notification channel exists with the expected name, minimum importance and no badge.
 */
package com.cyvilix.tv

import android.app.NotificationManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvAppTest {
    @Test
    fun createsTheWatchdogChannel() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(TvApp::class.java, app.javaClass)
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(WatchdogService.CHANNEL_ID)
        assertEquals("Player watchdog", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_MIN, channel.importance)
        assertEquals(false, channel.canShowBadge())
    }
}
