/*
 * Robolectric tests of the settings screen, checked only through its views, the stored preferences
 * and the intents it starts. They cover saving and rejecting the URL, resetting it, the autostart
 * status with the overlay permission, and the kiosk toggle. The activity is built and driven to
 * resumed in field initialisers, so each test starts with a fresh, already resumed screen.
 */
package com.cyvilix.tv

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created before the test body runs. Anything a test stores afterwards is not seen by
     * onCreate.
     */
    private val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private val activity = controller.get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    @Test
    fun savesAValidUrlAndCloses() {
        // Surrounding spaces are expected to be trimmed before saving.
        activity.findViewById<EditText>(R.id.url).setText(" http://127.0.0.1:8000/tv ")
        click(R.id.save)
        assertEquals("http://127.0.0.1:8000/tv", Prefs.playerUrl(app))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rejectsAnEmptyOrBareHostUrlAndResets() {
        Prefs.setPlayerUrl(app, "http://127.0.0.1:8000/tv")
        // An empty URL and a host without a scheme are both rejected: the error shows, the
        // activity stays open and the stored URL is unchanged.
        for (raw in listOf("", "tv.lumen.example")) {
            activity.findViewById<EditText>(R.id.url).setText(raw)
            click(R.id.save)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.url_error).visibility)
        }
        assertFalse(activity.isFinishing)
        assertEquals("http://127.0.0.1:8000/tv", Prefs.playerUrl(app))

        // Reset restores DEFAULT_URL in both the preferences and the field, and hides the error.
        click(R.id.reset)
        assertEquals(Prefs.DEFAULT_URL, Prefs.playerUrl(app))
        assertEquals(Prefs.DEFAULT_URL, text(R.id.url))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.url_error).visibility)
    }

    @Test
    fun autostartStatusFollowsTheOverlayPermission() {
        assertEquals(app.getString(R.string.settings_autostart_blocked), text(R.id.autostart_status))
        click(R.id.autostart_fix)
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
        // The intent's data names this app's package, so the settings screen opens on its own
        // entry.
        assertEquals("package:com.cyvilix.tv", request.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        // The status is expected to refresh on resume after the permission changes.
        controller.pause().resume()
        assertEquals(app.getString(R.string.settings_autostart_ok), text(R.id.autostart_status))
    }

    @Test
    fun kioskToggleTurnsHomeAliasOnAndOff() {
        assertEquals("Kiosk launcher off.", text(R.id.kiosk_status))
        // Each click flips the kiosk state, the button label and the status text together.
        click(R.id.kiosk_toggle)
        assertTrue(Kiosk.enabled(app))
        assertEquals("Turn kiosk launcher off", text(R.id.kiosk_toggle))
        assertEquals(app.getString(R.string.settings_kiosk_on), text(R.id.kiosk_status))

        click(R.id.kiosk_toggle)
        assertFalse(Kiosk.enabled(app))
        assertEquals("Kiosk launcher off.", text(R.id.kiosk_status))
        assertEquals("Turn kiosk launcher on", text(R.id.kiosk_toggle))
    }
}
