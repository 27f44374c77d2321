/*
 * Reports whether the opt-in HomeAlias launcher is active. enabled reads the component's
 * package-manager state, isHomeApp checks which package Android resolves for the HOME intent, and
 * autostartReady combines the home check with the overlay permission.
 */
package com.cyvilix.tv

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Opt-in kiosk launcher: the HomeAlias component stays disabled until the user
 * turns it on from the settings screen. Once enabled it only takes effect when
 * Android actually resolves this app as the home app.
 */
object Kiosk {
    fun homeAlias(context: Context): ComponentName =
        ComponentName(context, "${context.packageName}.HomeAlias")

    /**
     * Only an explicit ENABLED state counts, so a component still in its default state reads as
     * off.
     */
    fun enabled(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(homeAlias(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    fun isHomeApp(context: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = context.packageManager.resolveActivity(
            home,
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // A null resolution, or an activity from another package, gives false.
        return resolved?.activityInfo?.packageName == context.packageName
    }

    fun autostartReady(context: Context): Boolean =
        Settings.canDrawOverlays(context) || isHomeApp(context)
}
