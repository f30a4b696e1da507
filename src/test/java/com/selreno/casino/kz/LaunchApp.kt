/*
 * Launches MainActivity under Robolectric and prints the content view tree, one line per view with
 * its id name and visibility, indenting two spaces per level. For each WebView it also prints the
 * last URL loaded into it.
 */
package com.selreno.casino.kz

import android.view.View
import android.view.ViewGroup
import com.selreno.casino.kz.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Starts the app under Robolectric, its host here, and prints what the screen shows.
// Not one of the tests (Surefire's pattern skips the name): mvn -q test -Dtest=LaunchApp
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun show(view: View, indent: String) {
            // Views without an assigned id have a non-positive id, so they print no name.
            val id = if (view.id > 0) " #" + activity.resources.getResourceEntryName(view.id) else ""
            val shown = if (view.visibility == View.VISIBLE) "shown" else "hidden"
            println("$indent${view.javaClass.simpleName}$id, $shown")
            // Both checks run, since a WebView is also a ViewGroup and its children get listed
            // too.
            if (view is android.webkit.WebView) println("$indent  loaded: ${shadowOf(view).lastLoadedUrl}")
            if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it), "$indent  ") }
        }
        show(activity.findViewById(android.R.id.content)!!, "")
    }
}
