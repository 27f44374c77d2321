/*
 * The launcher activity: a full-screen WebView on Prefs.playerUrl, the error view of a failed load
 * and one prompt, autostart or update. current lives from onCreate to onDestroy, so the watchdog
 * leaves a settings screen opened from here in front.
 */
package com.cyvilix.tv

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

/**
 * Three inputs decide what is on screen. The WebViewClient callbacks show or hide the error view,
 * the countdown Runnable retries loading, and Updater listener events together with snooze state
 * pick the prompt.
 */
class PlayerActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var errorView: View
    private lateinit var errorDetail: TextView
    private lateinit var errorCountdown: TextView
    private lateinit var prompt: View
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The URL given to the last loadUrl call. onResume compares it with the stored URL to decide
     * whether to reload.
     */
    private var loadedUrl: String? = null

    /** Set by an error of the current main-frame load, so its onPageFinished keeps the error view. */
    private var failed = false
    /**
     * The number the next countdown tick shows. showError resets it to RETRY_SECONDS.
     */
    private var secondsLeft = 0

    /**
     * Each tick shows secondsLeft, decrements it and reposts itself one second later. With
     * RETRY_SECONDS = 10, the tick at 0 s shows 10 and the tick at 9 s shows 1. The tick at 10 s
     * finds 0, shows the retrying text and reloads.
     */
    private val countdown = object : Runnable {
        override fun run() {
            if (secondsLeft > 0) {
                errorCountdown.text = getString(R.string.error_countdown, secondsLeft)
                secondsLeft--
                handler.postDelayed(this, 1_000L)
            } else {
                errorCountdown.setText(R.string.error_retrying)
                load()
            }
        }
    }

    /**
     * Kept in a field so onPause removes the same lambda instance that onResume added. A fresh
     * lambda would not match in removeListener.
     */
    private val updateListener: (Updater.State) -> Unit = { refreshPrompt() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so the watchdog counts this activity as the live player from creation until
        // onDestroy.
        current = this
        setContentView(R.layout.activity_player)
        errorView = findViewById(R.id.error)
        errorDetail = findViewById(R.id.error_detail)
        errorCountdown = findViewById(R.id.error_countdown)
        prompt = findViewById(R.id.prompt)
        findViewById<Button>(R.id.error_retry).setOnClickListener { load() }
        findViewById<Button>(R.id.error_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Autoplay is allowed without a user gesture, so media on the page can start with nobody
        // touching the screen.
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            webViewClient = PlayerClient()
        }
        findViewById<ViewGroup>(R.id.webview_container).addView(
            webView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // The page starts loading before the watchdog starts and the update check begins. The
        // check's result arrives later on the main thread through the listener.
        load()
        WatchdogService.start(this)
        Updater.check(this, "player start")
    }

    override fun onResume() {
        super.onResume()
        // Back from settings with another URL: load that one.
        if (loadedUrl != Prefs.playerUrl(this)) load()
        // Listeners are registered only while resumed. The refresh that follows covers any Updater
        // state or snooze that changed while paused.
        Updater.addListener(updateListener)
        refreshPrompt()
    }

    override fun onPause() {
        Updater.removeListener(updateListener)
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(countdown)
        // Cleared only if current still points here, so a newer PlayerActivity that has already
        // taken current is not cleared.
        if (current === this) current = null
        // The countdown is removed before the WebView is destroyed, so no pending tick can call
        // load on a destroyed view.
        webView.destroy()
        super.onDestroy()
    }

    private fun load() {
        // Cancels a pending countdown, so a manual retry or a URL change does not set off a second
        // reload later.
        handler.removeCallbacks(countdown)
        loadedUrl = Prefs.playerUrl(this)
        webView.loadUrl(loadedUrl!!)
    }

    private fun showError(detail: String) {
        Log.w(TAG, "player load failed: $detail")
        // Marks the current main-frame load as failed. Its later onPageFinished then leaves the
        // error view up.
        failed = true
        errorDetail.text = getString(R.string.error_detail, detail)
        errorView.visibility = View.VISIBLE
        findViewById<Button>(R.id.error_retry).requestFocus()
        // Restarts the countdown from RETRY_SECONDS. The first tick runs at once, so "Retrying in
        // 10 s" shows immediately.
        handler.removeCallbacks(countdown)
        secondsLeft = RETRY_SECONDS
        countdown.run()
    }

    private fun hideError() {
        handler.removeCallbacks(countdown)
        errorView.visibility = View.GONE
    }

    /** The autostart prompt comes first; a snoozed prompt stays hidden until its snooze ends. */
    private fun refreshPrompt() {
        // Only a Ready state offers the update prompt. Other states, or a null cast result, fall
        // through to the else branch.
        val ready = Updater.state as? Updater.State.Ready
        when {
            !Kiosk.autostartReady(this) && !Prefs.snoozed(this, Prefs.SNOOZE_AUTOSTART) -> showPrompt(
                R.string.prompt_autostart_title,
                getString(R.string.prompt_autostart_body),
                R.string.prompt_autostart_primary,
                Prefs.SNOOZE_AUTOSTART,
            ) { openOverlayPermission() }
            ready != null && !Prefs.snoozed(this, Prefs.SNOOZE_UPDATE) -> showPrompt(
                R.string.prompt_update_title,
                getString(R.string.prompt_update_body, ready.release.versionName),
                R.string.prompt_update_primary,
                Prefs.SNOOZE_UPDATE,
            ) { installUpdate(ready) }
            else -> prompt.visibility = View.GONE
        }
    }

    private fun showPrompt(title: Int, body: String, primary: Int, snoozeKey: String, action: () -> Unit) {
        findViewById<TextView>(R.id.prompt_title).setText(title)
        findViewById<TextView>(R.id.prompt_body).text = body
        val primaryButton = findViewById<Button>(R.id.prompt_primary)
        primaryButton.setText(primary)
        // Both click listeners are replaced on every call, so the buttons always act for the
        // prompt now shown.
        primaryButton.setOnClickListener { action() }
        findViewById<Button>(R.id.prompt_secondary).setOnClickListener {
            // Snoozes the shown prompt for SNOOZE_MS, then re-evaluates. Snoozing autostart can
            // therefore reveal the update prompt at once.
            Prefs.snooze(this, snoozeKey, SNOOZE_MS)
            refreshPrompt()
        }
        prompt.visibility = View.VISIBLE
        // Focus moves to the primary button, so key navigation starts there.
        primaryButton.requestFocus()
    }

    private fun openOverlayPermission() {
        try {
            startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
            )
        } catch (e: ActivityNotFoundException) {
            // When no screen handles the intent, the failure is only logged and the prompt stays.
            Log.w(TAG, "no overlay settings screen", e)
        }
    }

    /** Without the unknown-sources permission, the settings screen asks for it. */
    private fun installUpdate(ready: Updater.State.Ready) {
        if (Updater.canRequestInstalls(this)) {
            Updater.install(this, ready)
        } else {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    private inner class PlayerClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // A new load starts with no error recorded.
            failed = false
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Hides the error view only when no main-frame error was reported for this load.
            if (!failed) hideError()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors of subresources such as images or scripts are ignored; only the page itself
            // shows the error view.
            if (request.isForMainFrame) showError("${error.errorCode} ${error.description}")
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            if (request.isForMainFrame) {
                showError("HTTP ${errorResponse.statusCode} ${errorResponse.reasonPhrase}")
            }
        }
    }

    companion object {
        /** The live player; the watchdog relaunches it while this is null. */
        var current: PlayerActivity? = null

        private const val RETRY_SECONDS = 10
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        private const val SNOOZE_MS = 24 * 60 * 60 * 1000L
    }
}
