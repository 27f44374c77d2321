/*
 * Self-updates from the player's server: check downloads a newer release that the update manifest
 * names, install hands it to PackageInstaller. Listeners hear each state on the main thread.
 */
package com.cyvilix.tv

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object Updater {

    data class Release(val versionCode: Int, val versionName: String, val apk: File)

    /**
     * check moves Checking to UpToDate, or to Downloading then Ready, with Failed on any
     * exception. install moves to Installing, and InstallReceiver may move on to Failed. Idle is
     * only the starting value.
     */
    sealed class State {
        data object Idle : State()
        data object Checking : State()
        data object UpToDate : State()
        data class Downloading(val release: Release) : State()
        data class Ready(val release: Release) : State()
        data class Installing(val release: Release) : State()
        data class Failed(val message: String) : State()
    }

    /**
     * Written only inside publish's posted block on the main thread. Volatile so the worker thread
     * and tests read the latest value.
     */
    @Volatile
    var state: State = State.Idle
        private set

    /**
     * publish iterates a copy, so a listener that adds or removes listeners during a callback does
     * not disturb the loop.
     */
    private val listeners = mutableListOf<(State) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set on the calling thread and cleared on the worker thread, so a second check is refused
     * until the first has its result.
     */
    @Volatile
    private var running = false

    /** Kept for a retry after a failed install. */
    private var lastReady: State.Ready? = null

    private const val TIMEOUT_MS = 15_000

    fun manifestUrl(context: Context): String =
        Prefs.playerOrigin(context) + "/android/update.json"

    fun addListener(listener: (State) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (State) -> Unit) {
        listeners.remove(listener)
    }

    /** A check while one is running does nothing. */
    fun check(context: Context, reason: String) {
        if (running) return
        running = true
        // The manifest URL and filesDir are read on the calling thread, before the worker starts.
        val manifest = manifestUrl(context)
        val files = context.filesDir
        Log.i(TAG, "update check ($reason): $manifest")
        publish(State.Checking)
        thread(name = "updater") {
            val result = try {
                val json = JSONObject(open(manifest).bufferedReader().use { it.readText() })
                val versionCode = json.getInt("versionCode")
                // A versionCode equal to or below the running build ends as UpToDate with no
                // download.
                if (versionCode <= BuildConfig.VERSION_CODE) {
                    State.UpToDate
                } else {
                    // Every download goes to the same update.apk in filesDir and overwrites the
                    // previous one.
                    val release = Release(versionCode, json.getString("versionName"), File(files, "update.apk"))
                    publish(State.Downloading(release))
                    // The APK URL may be relative to the manifest.
                    open(URL(URL(manifest), json.getString("apk")).toString()).use { input ->
                        release.apk.outputStream().use { input.copyTo(it) }
                    }
                    // Ready is produced only after the copy has finished and both streams are
                    // closed.
                    State.Ready(release)
                }
            } catch (e: Exception) {
                Log.w(TAG, "update check failed", e)
                // Exceptions without a message fall back to the class name, so Failed always
                // carries text.
                State.Failed(e.message ?: e.javaClass.simpleName)
            }
            // Cleared first, so a check started once the result is shown is not ignored.
            running = false
            // Posted to the main thread like every other state, so listeners hear Downloading
            // before this result.
            publish(result)
        }
    }

    /** The Ready release whose downloaded APK is still on disk, or null. */
    fun retryReady(context: Context): State.Ready? =
        lastReady?.takeIf { it.release.apk.isFile }

    fun canRequestInstalls(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * Publishes Installing, writes the APK into a new PackageInstaller session and commits it.
     * commit returns before the install ends; the outcome arrives later as a broadcast to
     * InstallReceiver.
     */
    fun install(context: Context, ready: State.Ready) {
        val release = ready.release
        publish(State.Installing(release))
        try {
            val installer = context.packageManager.packageInstaller
            val sessionId = installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
            )
            installer.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0, release.apk.length()).use { out ->
                    release.apk.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(out)
                }
                // MUTABLE, so the installer can add its status extras.
                val result = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, InstallReceiver::class.java),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // The session's ID is also the PendingIntent's request code. Each session
                // therefore has its own PendingIntent, and tests look it up by that ID.
                session.commit(result.intentSender)
            }
        } catch (e: Exception) {
            Log.w(TAG, "install failed", e)
            // A failure here leaves lastReady as it was, so retryReady can still offer the same
            // download.
            publish(State.Failed(e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * Internal so InstallReceiver can publish. Every change is posted to the main handler, so
     * state, lastReady and listener calls happen on one thread, in posting order.
     */
    internal fun publish(next: State) {
        main.post {
            state = next
            // Only Ready updates lastReady. Later states leave it set, which is what retryReady
            // relies on.
            if (next is State.Ready) lastReady = next
            listeners.toList().forEach { it(next) }
        }
    }

    /**
     * Any status other than 200 throws, with the code and URL in the message. A missing manifest
     * gives "HTTP 404 for …".
     */
    private fun open(url: String): InputStream {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        val code = connection.responseCode
        if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code for $url")
        return connection.inputStream
    }
}

/** The install session's status: the user's confirmation, or a failure for Updater. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Android always sets the status; Robolectric's session reports its success without one.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        when (status) {
            // The installer wants the user's confirmation, so the intent it supplies is started as
            // a new task, because a receiver's context is not an activity.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // Success is only logged; Updater.state stays Installing.
            PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "update installed")
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "status $status"
                Log.w(TAG, "install failed: $message")
                // The failure reaches Updater's listeners on the main thread. lastReady is
                // untouched, so retryReady still returns the release if its APK remains on disk.
                Updater.publish(Updater.State.Failed(message))
            }
        }
    }
}
