/*
 * Robolectric tests of the dashboard buttons and the language screen. They check which activities
 * start, the tick on the saved language, the focus colour, the confirmation dialog that saves a
 * new language and reopens the dashboard, and that the saved locale and text direction reach newly
 * created activities. Preferences are written through saveLogin from TVGuideActivityTest.kt and
 * read back with saved().
 */
package com.brilavel.fireprotvboxapp

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brilavel.fireprotvboxapp.activity.DashboardTVActivity
import com.brilavel.fireprotvboxapp.activity.SettingsActivity
import com.brilavel.fireprotvboxapp.activity.TVGuideActivity
import com.brilavel.fireprotvboxapp.utils.AppConst
import com.brilavel.fireprotvboxapp.utils.Common

import java.time.Duration

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DashboardAndSettingsTest {
    private lateinit var settings: SettingsActivity

    /**
     * Gives null when no language has been saved, which the cancel step relies on.
     */
    private fun saved() = RuntimeEnvironment.getApplication().getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, 0)
        .getString(AppConst.LOGIN_PREF_SELECTED_LANGUAGE, null)

    /**
     * Waits until the RecyclerView has laid out all three rows. The row helpers index child views,
     * which match adapter positions only while every row is on screen.
     */
    private fun open() {
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idleUntil { settings.findViewById<RecyclerView>(R.id.rv_languages).childCount == 3 }
    }

    private fun row(position: Int) = settings.findViewById<RecyclerView>(R.id.rv_languages).getChildAt(position)

    private fun title(position: Int) = row(position).findViewById<TextView>(R.id.tv_title)

    /**
     * isShown is true only when the view and all its ancestors are visible.
     */
    private fun shadowShown() = settings.findViewById<View>(R.id.dialog_shadow).isShown

    @Test
    fun dashboardButtonsOpenTheGuideAndTheSettings() {
        val dashboard = Robolectric.buildActivity(DashboardTVActivity::class.java).setup().get()
        dashboard.findViewById<View>(R.id.btn_tv_guide).performClick()
        // nextStartedActivity removes the newest start from the queue, so each assertion checks
        // the click just before it.
        assertEquals(TVGuideActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component?.className)
        dashboard.findViewById<View>(R.id.btn_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component?.className)
    }

    @Test
    fun listTicksTheSavedLanguageAndTurnsTheFocusedRowWhite() {
        // Languages are saved by display name, as listed in language_names.
        saveLogin(AppConst.LOGIN_PREF_SELECTED_LANGUAGE, "Français")
        open()
        assertEquals(listOf("English", "Français", "العربية"), (0..2).map { title(it).text })
        // Only the saved French row shows its tick.
        assertEquals(listOf(false, true, false), (0..2).map { row(it).findViewById<View>(R.id.iv_tick).isShown })
        row(0).requestFocus()
        // The focused row's title turns white and loses that colour once focus moves to another
        // row.
        assertEquals(Color.WHITE, title(0).currentTextColor)
        row(2).requestFocus()
        assertNotEquals(Color.WHITE, title(0).currentTextColor)
    }

    @Test
    fun anotherLanguageAsksToRestartAndOnlyRestartSavesIt() {
        open()
        // With nothing saved, row 0 (English) is the current choice, so tapping it opens no
        // dialog.
        row(0).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        row(1).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
        // Idles the looper so the dismiss listeners run before the shadow is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing || shadowShown())
        assertNull(saved())

        row(2).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog raises the shadow and names the chosen language in its title.
        assertTrue(shadowShown() && dialog.findViewById<TextView>(R.id.title_exit_app).text.contains("العربية"))
        dialog.findViewById<View>(R.id.btn_exit).performClick()
        // The choice is saved as soon as exit is clicked, before any restart.
        assertEquals("العربية", saved())
        // Runs 500 ms of looper time so the delayed steps after the click run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(dialog.isShowing || shadowShown())
        assertEquals(DashboardTVActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        // A second call finds nothing, so exactly one activity was started.
        assertNull(shadowOf(settings).nextStartedActivity)
    }

    @Test
    fun savedLanguageIsAppliedAtStartAndRightToLeftIsTold() {
        saveLogin(AppConst.LOGIN_PREF_SELECTED_LANGUAGE, "Français")
        // A new activity picks up the locale through BaseActivity.attachBaseContext.
        val french = Robolectric.buildActivity(DashboardTVActivity::class.java).setup().get()
        assertEquals("fr", french.resources.configuration.locales[0].language)
        assertFalse(Common.isSelectedLocaleRTL(french))
        saveLogin(AppConst.LOGIN_PREF_SELECTED_LANGUAGE, "العربية")
        val arabic = Robolectric.buildActivity(DashboardTVActivity::class.java).setup().get()
        // Arabic switches the window's layout direction to right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.window.decorView.layoutDirection)
        assertTrue(Common.isSelectedLocaleRTL(arabic))
    }
}
