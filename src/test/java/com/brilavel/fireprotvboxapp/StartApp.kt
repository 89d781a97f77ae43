/*
 * Starts the activity that the manifest names as launcher, found through the package manager's
 * launch intent, and prints its visible text depth-first with buttons in brackets. The output
 * lists what the first screen offers without a device.
 */
package com.brilavel.fireprotvboxapp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start command (its name keeps it out of `mvn test`): the launcher activity and what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        println("${activity.javaClass.simpleName} shows:")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown) return
        // Button is tested first because a Button is also a TextView and would otherwise print
        // without brackets.
        if (view is Button) println("  [${view.text}]") else if (view is TextView) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
