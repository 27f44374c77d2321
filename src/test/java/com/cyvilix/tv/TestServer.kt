/*
 * An HTTP server on a free loopback port serves whatever the test puts in files. publish installs
 * an update manifest and its APK. awaitUpdate runs the Robolectric main looper, where Updater
 * posts its states, until the background check has a final state.
 */
package com.cyvilix.tv

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** The player's server on this machine: [files] by path, 404 for the rest. */
class TestServer : AutoCloseable {
    val files = mutableMapOf<String, String>()
    /**
     * Port 0 lets the system pick a free port; origin reads the chosen one back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]?.toByteArray()
            // A length of -1 sends headers with no body, which is how a 404 goes out here.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    val origin = "http://127.0.0.1:${server.address.port}"

    fun publish(versionCode: Int) {
        // "tv.apk" is relative, so Updater resolves it against the manifest URL to
        // /android/tv.apk.
        files["/android/update.json"] = """{"versionCode": $versionCode, "versionName": "0.2.2", "apk": "tv.apk"}"""
        files["/android/tv.apk"] = "apk"
    }

    override fun close() = server.stop(0)
}

/** Runs the main looper until the update check has ended. */
fun awaitUpdate(): Updater.State {
    // Up to 400 polls 25 ms apart, about ten seconds of sleeping, before the test fails.
    repeat(400) {
        // Idling runs the posted publish blocks, so Updater.state reflects what the worker thread
        // produced.
        shadowOf(Looper.getMainLooper()).idle()
        val state = Updater.state
        if (state !is Updater.State.Checking && state !is Updater.State.Downloading) return state
        Thread.sleep(25)
    }
    error("the update check did not end")
}
