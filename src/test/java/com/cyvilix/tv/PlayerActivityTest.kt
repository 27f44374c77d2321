/*
 * Robolectric tests of PlayerActivity against a local TestServer, with the server's /tv as the
 * player URL. launch stores that URL, drives the activity to resumed and waits for the update
 * check it starts. WebView outcomes are driven by calling the shadow's WebViewClient directly with
 * a stub request. The retry timer is tested by advancing the main looper's clock. Prompt tests
 * vary the overlay permission, the install permission and what the server publishes.
 */
package com.cyvilix.tv

import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own server on a fresh port, stopped in tearDown.
     */
    private val server = TestServer()
    private val player = server.origin + "/tv"

    @After
    fun tearDown() = server.close()

    /** Starts the launcher activity as Android does, on the test server's player. */
    private fun launch() = Robolectric.buildActivity(
        PlayerActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName),
    ).also {
        // Stored before setup, because onCreate loads the stored URL.
        Prefs.setPlayerUrl(app, player)
        it.setup()
        awaitUpdate()
    }

    private fun PlayerActivity.web() = findViewById<ViewGroup>(R.id.webview_container).getChildAt(0) as WebView
    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PlayerActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun PlayerActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * A stub request in which only the main-frame flag varies; the error handlers read nothing
     * else from it.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(player)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsTheStoredUrlAndReloadsWhenItChanges() {
        val controller = launch()
        val activity = controller.get()
        assertSame(activity, PlayerActivity.current)
        assertEquals(player, shadowOf(activity.web()).lastLoadedUrl)
        // onCreate's WatchdogService.start shows up as the next started service.
        assertEquals(WatchdogService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        Prefs.setPlayerUrl(app, "$player/2")
        // A pause and resume runs onResume, which sees the stored URL differ from loadedUrl and
        // reloads.
        controller.pause().resume()
        assertEquals("$player/2", shadowOf(activity.web()).lastLoadedUrl)
    }

    @Test
    fun failedMainFrameLoadShowsTheErrorAndRetries() {
        val activity = launch().get()
        val web = activity.web()
        val client = shadowOf(web).webViewClient
        val unavailable = WebResourceResponse(null, null, 503, "Unavailable", null, null)
        // A subresource error must not show the error view.
        client.onReceivedHttpError(web, request(mainFrame = false), unavailable)
        assertFalse(activity.visible(R.id.error))

        // Follows a real failed load: start clears failed, the main-frame error sets it, and
        // finish keeps the error view.
        client.onPageStarted(web, player, null)
        client.onReceivedHttpError(web, request(mainFrame = true), unavailable)
        client.onPageFinished(web, player)
        assertTrue(activity.visible(R.id.error))
        assertEquals("Error: HTTP 503 Unavailable", activity.text(R.id.error_detail))
        // showError runs the first countdown tick at once, so 10 shows without advancing time.
        assertEquals("Retrying in 10 s", activity.text(R.id.error_countdown))

        // Changed before the timer fires, to prove the retry reads the stored URL again.
        Prefs.setPlayerUrl(app, "$player/2")
        // Eleven seconds covers the ten one-second reposts; the tick at 10 s reloads.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        assertEquals(app.getString(R.string.error_retrying), activity.text(R.id.error_countdown))
        assertEquals("$player/2", shadowOf(web).lastLoadedUrl)
        // Retry, and this time the page loads.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        activity.click(R.id.error_retry)
        ShadowLooper.idleMainLooper()
        assertFalse(activity.visible(R.id.error))
    }

    @Test
    fun autostartPromptOpensOverlaySettingsAndSnoozes() {
        val activity = launch().get()
        // No overlay permission is granted here, and the test expects the autostart prompt first.
        assertEquals("Autostart is off", activity.text(R.id.prompt_title))
        activity.click(R.id.prompt_primary)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)

        activity.click(R.id.prompt_secondary)
        assertFalse(activity.visible(R.id.prompt))
        assertTrue(Prefs.snoozed(app, Prefs.SNOOZE_AUTOSTART))
    }

    @Test
    fun updatePromptLeadsToInstallAndSnoozes() {
        // Granting the overlay permission takes the autostart prompt out of the way, so the update
        // prompt can show.
        ShadowSettings.setCanDrawOverlays(true)
        // The server offers a versionCode the test takes as newer than the build, so the check
        // ends in Ready.
        server.publish(4)
        val activity = launch().get()
        assertEquals("Version 0.2.2 is ready to install.", activity.text(R.id.prompt_body))
        // Without the unknown-sources permission the settings screen asks for it.
        activity.click(R.id.prompt_primary)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // With install permission granted, the next click calls Updater.install instead of opening
        // settings.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.click(R.id.prompt_primary)
        // Runs the posted Installing publish.
        ShadowLooper.idleMainLooper()
        assertTrue(Updater.state is Updater.State.Installing)

        activity.click(R.id.prompt_secondary)
        assertFalse(activity.visible(R.id.prompt))
        assertTrue(Prefs.snoozed(app, Prefs.SNOOZE_UPDATE))
    }
}
