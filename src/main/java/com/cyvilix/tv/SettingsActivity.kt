/*
 * Drives the settings screen: it edits and validates the player URL, shows overlay and kiosk
 * status, toggles the HomeAlias launcher, and fronts Updater. onCreate binds the views and click
 * handlers once. onResume refreshes status, subscribes updateListener and renders the current
 * Updater.state, and onPause unsubscribes, so update callbacks reach the screen only while it is
 * in the foreground. installAfterPermission carries a pending install across the trip to the
 * unknown-sources settings screen and back.
 */
package com.cyvilix.tv

import android.app.Activity
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

/**
 * Native settings screen built from plain Views.
 *
 * Sections: player URL, autostart (overlay permission) status, the opt-in
 * kiosk launcher toggle, and app updates.
 */
class SettingsActivity : Activity() {

    private lateinit var urlField: EditText
    private lateinit var urlError: TextView
    private lateinit var autostartStatus: TextView
    private lateinit var kioskStatus: TextView
    private lateinit var kioskToggle: Button
    private lateinit var updateStatus: TextView
    private lateinit var updateCheck: Button
    private lateinit var updateInstall: Button
    /**
     * Set when an install is blocked on the unknown-sources permission; onResume consumes it once
     * that permission has been granted.
     */
    private var installAfterPermission = false

    /**
     * Kept as one field so that removeListener in onPause receives the same instance that
     * addListener got in onResume.
     */
    private val updateListener: (Updater.State) -> Unit = { renderUpdate(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<TextView>(R.id.version).text =
            getString(R.string.settings_version, BuildConfig.VERSION_NAME, packageName)

        urlField = findViewById(R.id.url)
        urlError = findViewById(R.id.url_error)
        autostartStatus = findViewById(R.id.autostart_status)
        kioskStatus = findViewById(R.id.kiosk_status)
        kioskToggle = findViewById(R.id.kiosk_toggle)

        // Shows the effective URL, which is DEFAULT_URL when nothing valid is stored.
        urlField.setText(Prefs.playerUrl(this))
        // Only the IME Done action saves; returning false for any other action leaves it to the
        // default handling.
        urlField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save()
                true
            } else {
                false
            }
        }

        findViewById<Button>(R.id.save).setOnClickListener { save() }
        findViewById<Button>(R.id.reset).setOnClickListener {
            // Clears the stored key instead of writing DEFAULT_URL, and keeps the screen open,
            // unlike save.
            Prefs.setPlayerUrl(this, null)
            urlField.setText(Prefs.DEFAULT_URL)
            urlError.visibility = View.GONE
            Toast.makeText(this, R.string.settings_reset_done, Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.autostart_fix).setOnClickListener { openOverlayPermission() }
        kioskToggle.setOnClickListener { toggleKiosk() }

        updateStatus = findViewById(R.id.update_status)
        updateCheck = findViewById(R.id.update_check)
        updateInstall = findViewById(R.id.update_install)
        updateCheck.setOnClickListener { Updater.check(this, "settings") }
        updateInstall.setOnClickListener { installUpdate() }
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
        Updater.addListener(updateListener)
        // Renders the current state directly, so the screen is correct on return even if no state
        // change follows.
        renderUpdate(Updater.state)
        // Back from the unknown-sources settings screen with the permission
        // granted: continue the pending install.
        if (installAfterPermission && Updater.canRequestInstalls(this)) {
            installAfterPermission = false
            installUpdate()
        }
    }

    override fun onPause() {
        Updater.removeListener(updateListener)
        super.onPause()
    }

    private fun save() {
        val normalized = Prefs.normalizeUrl(urlField.text.toString())
        if (normalized == null) {
            urlError.visibility = View.VISIBLE
            return
        }
        urlError.visibility = View.GONE
        // A URL equal to DEFAULT_URL is stored as absent, so entering the default leaves the same
        // state as Reset.
        Prefs.setPlayerUrl(this, if (normalized == Prefs.DEFAULT_URL) null else normalized)
        Log.i(TAG, "player url saved: $normalized")
        // A valid save closes the screen; an invalid one keeps it open with urlError visible.
        finish()
    }

    private fun openOverlayPermission() {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName"),
        )
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No overlay settings screen on this device: show the adb command instead.
            Toast.makeText(this, getString(R.string.settings_autostart_adb, packageName), Toast.LENGTH_LONG)
                .show()
        }
    }

    private fun renderUpdate(state: Updater.State) {
        updateStatus.text = when (state) {
            Updater.State.Idle -> getString(
                R.string.settings_update_idle,
                BuildConfig.VERSION_NAME,
                Updater.manifestUrl(this),
            )
            Updater.State.Checking -> getString(R.string.settings_update_checking)
            Updater.State.UpToDate -> getString(
                R.string.settings_update_uptodate,
                BuildConfig.VERSION_NAME,
            )
            is Updater.State.Downloading -> getString(
                R.string.settings_update_downloading,
                state.release.versionName,
            )
            is Updater.State.Ready -> getString(
                R.string.settings_update_ready,
                state.release.versionName,
            )
            is Updater.State.Installing -> getString(
                R.string.settings_update_installing,
                state.release.versionName,
            )
            is Updater.State.Failed -> getString(R.string.settings_update_failed, state.message)
        }
        // While a check, download or install is running, the Check button is disabled, so a second
        // check cannot be started from here.
        val busy = state is Updater.State.Checking ||
            state is Updater.State.Downloading ||
            state is Updater.State.Installing
        updateCheck.isEnabled = !busy
        // The Install button shows for a Ready state, or after a failure when retryReady still
        // offers a release to install.
        val haveApk = state is Updater.State.Ready ||
            (state is Updater.State.Failed && Updater.retryReady(this) != null)
        updateInstall.visibility = if (haveApk) View.VISIBLE else View.GONE
    }

    private fun installUpdate() {
        // Prefers the current Ready release, then retryReady; with neither available, nothing
        // happens.
        val ready = (Updater.state as? Updater.State.Ready) ?: Updater.retryReady(this) ?: return
        if (!Updater.canRequestInstalls(this)) {
            // Must be set before leaving for settings so that onResume can continue the install;
            // it stays set if the permission is never granted.
            installAfterPermission = true
            Toast.makeText(this, R.string.settings_update_unknown_sources, Toast.LENGTH_LONG).show()
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName"),
            )
            try {
                startActivity(settings)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    this,
                    getString(R.string.settings_update_unknown_sources_adb, packageName),
                    Toast.LENGTH_LONG,
                ).show()
            }
            return
        }
        Updater.install(this, ready)
    }

    /** Enables or disables the HomeAlias kiosk launcher component. */
    private fun toggleKiosk() {
        // The toggle flips the current state, and a component in its default state counts as
        // disabled, so it is turned on.
        val wasEnabled = Kiosk.enabled(this)
        packageManager.setComponentEnabledSetting(
            Kiosk.homeAlias(this),
            if (wasEnabled) {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            },
            PackageManager.DONT_KILL_APP,
        )
        Log.i(TAG, "kiosk launcher ${if (wasEnabled) "disabled" else "enabled"}")
        // Turning the launcher on also asks Android for the home role.
        if (!wasEnabled) requestHomeRole()
        refreshStatus()
    }

    /**
     * Ask Android for the HOME role through RoleManager. On Android 10+ an
     * interactive request may set this app as the default home screen; on older
     * releases, and on builds that reject the role, nothing is requested.
     */
    private fun requestHomeRole() {
        // RoleManager exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val roleManager = getSystemService(RoleManager::class.java) ?: return
        // Skips the request when the role is unavailable or already held, so no dialog is shown
        // without need.
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_HOME) ||
            roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        ) {
            return
        }
        try {
            // REQUEST_HOME_ROLE tags this request; when the dialog closes, onResume runs
            // refreshStatus, which picks up any change of home app.
            @Suppress("DEPRECATION")
            startActivityForResult(
                roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME),
                REQUEST_HOME_ROLE,
            )
        } catch (e: Exception) {
            // Not every build exposes the home-role picker.
            Log.i(TAG, "home role request not available here: ${e.message}")
        }
    }

    private fun refreshStatus() {
        // Reports the overlay permission alone, although Kiosk.autostartReady also accepts being
        // the home app.
        autostartStatus.text = if (Settings.canDrawOverlays(this)) {
            getString(R.string.settings_autostart_ok)
        } else {
            getString(R.string.settings_autostart_blocked)
        }
        val enabled = Kiosk.enabled(this)
        // Three cases: enabled and resolved as home; enabled while Android still resolves another
        // home app (pending, with the package name shown); or off.
        kioskStatus.text = when {
            enabled && Kiosk.isHomeApp(this) -> getString(R.string.settings_kiosk_on)
            enabled -> getString(R.string.settings_kiosk_pending, packageName)
            else -> getString(R.string.settings_kiosk_off)
        }
        // The label names the action the next tap performs.
        kioskToggle.setText(
            if (enabled) R.string.settings_kiosk_turn_off else R.string.settings_kiosk_turn_on,
        )
    }

    private companion object {
        const val REQUEST_HOME_ROLE = 1
    }
}
