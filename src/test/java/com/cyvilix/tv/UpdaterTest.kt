/*
 * Robolectric tests of Updater against a local TestServer. A listener records each published
 * state, and awaitUpdate waits for the worker thread's result. The tests cover download, equal
 * version, missing and malformed manifests, and install. For install, the PendingIntent that
 * install committed is fired by hand to play the installer's answers.
 */
package com.cyvilix.tv

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    /**
     * Every state the listener hears, in publish order. Idle never appears, because it is never
     * published.
     */
    private val seen = mutableListOf<Updater.State>()
    private val listener: (Updater.State) -> Unit = { seen.add(it) }

    @Before
    fun setUp() {
        // Points the manifest URL at the test server.
        Prefs.setPlayerUrl(app, server.origin + "/tv")
        Updater.addListener(listener)
    }

    @After
    fun tearDown() {
        Updater.removeListener(listener)
        server.close()
    }

    @Test
    fun newerReleaseIsDownloadedAndShownInSettings() {
        server.publish(4)
        Updater.check(app, "test")
        // Refused because the first check is still running, so seen holds only one Checking.
        Updater.check(app, "while running")
        val ready = awaitUpdate() as Updater.State.Ready
        assertEquals(listOf("Checking", "Downloading", "Ready"), seen.map { it.javaClass.simpleName })
        // The file's content matches the server's APK body, showing the download was written in
        // full.
        assertEquals("apk", ready.release.apk.readText())

        val settings = Robolectric.setupActivity(SettingsActivity::class.java)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.update_install).visibility)
        assertEquals(
            "Version 0.2.2 is ready to install.",
            settings.findViewById<TextView>(R.id.update_status).text.toString(),
        )
    }

    @Test
    fun sameVersionIsUpToDate() {
        server.publish(BuildConfig.VERSION_CODE)
        Updater.check(app, "test")
        assertEquals(Updater.State.UpToDate, awaitUpdate())
    }

    @Test
    fun missingOrMalformedManifestFails() {
        // Nothing is published, so the server answers 404 and open's message begins with "HTTP
        // 404".
        Updater.check(app, "test")
        assertTrue((awaitUpdate() as Updater.State.Failed).message.startsWith("HTTP 404"))
        // Truncated JSON fails to parse, which also ends in Failed.
        server.files["/android/update.json"] = "{\"versionName\": "
        Updater.check(app, "test")
        assertTrue(awaitUpdate() is Updater.State.Failed)
    }

    @Test
    fun installCommitsASessionAndAFailureKeepsTheRelease() {
        server.publish(4)
        Updater.check(app, "test")
        val ready = awaitUpdate() as Updater.State.Ready
        Updater.install(app, ready)
        ShadowLooper.idleMainLooper()
        assertTrue(Updater.state is Updater.State.Installing)

        // The installer answers through the PendingIntent that install committed.
        val session = app.packageManager.packageInstaller.allSessions.single()
        // FLAG_NO_CREATE only finds an existing PendingIntent with the same request code and
        // intent. Finding one shows that install created it for this session.
        val result = PendingIntent.getBroadcast(
            app,
            session.sessionId,
            Intent(app, InstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The extras are filled in as the installer would add them; this relies on the
        // PendingIntent being MUTABLE.
        result.send(app, 0, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        ShadowLooper.idleMainLooper()
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)

        result.send(app, 0, status(PackageInstaller.STATUS_FAILURE_INVALID))
        ShadowLooper.idleMainLooper()
        // The Failed message comes from EXTRA_STATUS_MESSAGE.
        assertEquals(Updater.State.Failed("INSTALL_FAILED_TEST"), Updater.state)
        // The failed install leaves the Ready release, with its APK still on disk, available for a
        // retry.
        assertEquals(ready, Updater.retryReady(app))
    }

    private fun status(status: Int) = Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_TEST")
}
