/*
 * The README's start, outside the plain test run: stores -Dplayer.url, launches the launcher
 * activity as Android would, lets the update check end and prints what the screen shows.
 */
package com.cyvilix.tv

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LumenStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The player URL comes from the player.url system property given to the test JVM.
        Prefs.setPlayerUrl(app, System.getProperty("player.url"))
        // The activity class is resolved from the package's launch intent rather than named, so
        // the run starts whatever activity the manifest sets as launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // setup drives the activity through create, start and resume, which loads the URL and
        // starts the update check.
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        awaitUpdate()
        val player = activity.findViewById<ViewGroup>(R.id.webview_container).getChildAt(0) as WebView
        println("player: ${player.url}")
        printShown(activity.window.decorView)
        println("Updater.state: ${Updater.state}")
    }

    private fun printShown(view: View) {
        // Hidden views and their whole subtrees are skipped. Every shown TextView, buttons
        // included, is printed depth-first.
        if (!view.isShown) return
        if (view is TextView) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printShown(view.getChildAt(i))
    }
}
