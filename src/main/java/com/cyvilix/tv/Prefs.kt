/*
 * Stores the player URL and the banner snooze deadlines in one private SharedPreferences file, and
 * every call reopens that file through prefs. The settings screen validates input with
 * normalizeUrl before calling setPlayerUrl. playerOrigin derives the origin from whatever
 * playerUrl returns at that moment.
 */
package com.cyvilix.tv

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/**
 * Persistence in one app-owned SharedPreferences file. Two concerns only:
 *
 *   - the player URL (default: [DEFAULT_URL]; the settings screen can
 *     override it post-install)
 *   - "snooze until" timestamps for the dismissible autostart/update banners
 */
object Prefs {
    const val DEFAULT_URL = "https://tv.lumen.example/tv"

    private const val FILE = "fhtv"
    private const val KEY_URL = "playerUrl"

    /** Snooze keys for the dismissible banners. */
    const val SNOOZE_AUTOSTART = "snooze.autostart"
    const val SNOOZE_UPDATE = "snooze.update"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing or blank stored value falls back to DEFAULT_URL, so callers never receive an empty
     * URL.
     */
    fun playerUrl(context: Context): String =
        prefs(context).getString(KEY_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_URL

    /** null resets to [DEFAULT_URL]. */
    fun setPlayerUrl(context: Context, url: String?) {
        prefs(context).edit().apply {
            if (url == null) remove(KEY_URL) else putString(KEY_URL, url)
        }.apply()
    }

    /**
     * Validates + normalizes what the settings field submitted. Returns the
     * trimmed URL, or null when it is not an http(s) URL with a host.
     */
    fun normalizeUrl(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        val uri = Uri.parse(trimmed)
        val scheme = uri.scheme?.lowercase()
        // Input without a scheme, such as a bare host name, has a null scheme and is rejected
        // here.
        if (scheme != "http" && scheme != "https") return null
        if (uri.host.isNullOrBlank()) return null
        return trimmed
    }

    /** scheme://host[:port] of the configured player. */
    fun playerOrigin(context: Context): String {
        val uri = Uri.parse(playerUrl(context))
        return "${uri.scheme}://${uri.authority}"
    }

    /**
     * A missing key reads as 0, which is never in the future, so a banner that was never snoozed
     * is shown.
     */
    fun snoozed(context: Context, key: String): Boolean =
        prefs(context).getLong(key, 0L) > System.currentTimeMillis()

    fun snooze(context: Context, key: String, millis: Long) {
        prefs(context).edit().putLong(key, System.currentTimeMillis() + millis).apply()
    }
}
