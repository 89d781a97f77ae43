/*
 * Robolectric tests of the TV guide against real rows in the SQLite tables. They cover the first
 * category chosen, the M3U case, the category, day and time-of-day dialogs, remote keys, back
 * handling, playback and jump to live. Before each test, four streams (three live, one movie) and
 * three programmes around the current time are inserted, with stream 20 as the only favourite;
 * tests that need categories add them. Because loads run on a background dispatcher, the helpers
 * run the main looper until the loader is hidden and layout has settled, then read rows and cells
 * from the grid's children.
 */
package com.brilavel.fireprotvboxapp

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.brilavel.fireprotvboxapp.activity.TVGuideActivity
import com.brilavel.fireprotvboxapp.fragment.EpgFragment
import com.brilavel.fireprotvboxapp.utils.AppConst
import com.brilavel.fireprotvboxapp.utils.Common

import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper, letting the guide's database thread work, until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    // Fails with IllegalStateException after 5 s of wall time. Each pass advances the looper 20 ms
    // and sleeps 5 ms so the IO thread can finish its work.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 5 s" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/**
 * commit writes synchronously, so an activity built next already sees the value.
 */
fun saveLogin(key: String, value: String) =
    RuntimeEnvironment.getApplication().getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, 0).edit().putString(key, value).commit()

@RunWith(RobolectricTestRunner::class)
class TVGuideActivityTest {
    // Read once per test; every programme row is placed relative to this instant.
    private val now = System.currentTimeMillis()
    private lateinit var activity: TVGuideActivity
    private val fragment get() = activity.supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment?
    private val grid get() = fragment!!.getProgramGuideGrid()

    @Before
    fun fillTables() {
        AppConst.liveFavouritesList = arrayListOf("20")
        // Splitting on commas gives the six columns, and the trailing comma leaves stream_url
        // empty.
        for (row in listOf("10,News One,live,1,n1,", "11,News Two,live,1,n2,", "20,Sport One,live,2,s1,", "30,A film,movie,1,f1,"))
            sql("INSERT INTO live_streams VALUES (?, ?, ?, ?, ?, ?)", *row.split(",").toTypedArray())
        // Earlier ended a minute ago on n1. Headlines on n1 and Weather on n2 run from a minute
        // ago to a minute ahead.
        sql("INSERT INTO epg VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)", "n1", now - 3_600_000, now - 60_000, "Earlier",
            "n1", now - 60_000, now + 60_000, "Headlines", "n2", now - 60_000, now + 60_000, "Weather")
    }

    private fun sql(statement: String, vararg values: Any) = Common.liveStreamDBHandler!!.writableDatabase.execSQL(statement, values)

    private fun open() {
        activity = Robolectric.buildActivity(TVGuideActivity::class.java).setup().get()
        idleUntil { fragment?.view != null }
        reloaded()
    }

    // Waits until the load has finished and no layout is pending on the grid.
    private fun reloaded() = idleUntil { !activity.checkLoaderisVisible() && !grid.isLayoutRequested }

    private fun view(id: Int) = activity.findViewById<TextView>(id)

    private fun shadowShown() = activity.findViewById<View>(R.id.v_shadow).isShown

    private fun channels() = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tv_channel_name).text }

    private fun programmes(row: Int) = grid.getChildAt(row).findViewById<ViewGroup>(R.id.ll_programmes)

    // Each cell reads as "HH:mm title".
    private fun cells(row: Int) = programmes(row).let { p -> (0 until p.childCount).map { (p.getChildAt(it) as TextView).text.toString() } }

    private fun dialogList() = (ShadowDialog.getLatestDialog() as AlertDialog).listView

    private fun choose(index: Int) {
        // performItemClick triggers the dialog's single-choice listener, which dismisses the
        // dialog and applies the choice.
        dialogList().performItemClick(null, index, 0)
        reloaded()
    }

    /** Robolectric's Activity.getCurrentFocus answers only what the test sets, so this sets it too. */
    private fun focus(id: Int) {
        view(id).requestFocus()
        shadowOf(activity).setCurrentFocus(view(id))
    }

    // Sends only the key-down event to the activity.
    private fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun opensOnTheFirstRealCategoryWithItsLiveChannelsAndProgrammes() {
        sql("INSERT INTO live_categories VALUES (?, ?), (?, ?)", "1", "News", "2", "Sport")
        // With categories present, the guide opens on the first real one, News.
        open()
        assertEquals("News", view(R.id.tv_category_name).text)
        assertEquals(listOf("News One", "News Two"), channels())
        // The movie in category 1 is left out, and substring(6) strips the "HH:mm " prefix.
        assertEquals(listOf("Earlier", "Headlines"), cells(0).map { it.substring(6) })
    }

    @Test
    fun opensOnAllWithoutCategoriesAndNotAtAllForM3u() {
        // With no categories, All shows the three live streams.
        open()
        assertEquals("All", view(R.id.tv_category_name).text)
        assertEquals(listOf("News One", "News Two", "Sport One"), channels())

        saveLogin(AppConst.LOGIN_PREF_CURRENT_APP_TYPE, AppConst.TYPE_M3U)
        activity = Robolectric.buildActivity(TVGuideActivity::class.java).setup().get()
        idleUntil { activity.liveListDetailAvailable != null }
        // Gives the fragment another 200 ms to appear before asserting that it never does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertNull(fragment)
    }

    @Test
    fun categoryListChangesCategoryToFavouritesAndAll() {
        sql("INSERT INTO live_categories VALUES (?, ?), (?, ?)", "1", "News", "2", "Sport")
        open()
        view(R.id.tv_category_name).performClick()
        // All counts the live streams only, and Favourites counts the single favourite.
        assertEquals(listOf("All (3)", "Favourites (1)", "News (2)", "Sport (1)"), (0..3).map { dialogList().getItemAtPosition(it) })
        // Index 1 is Favourites, which keeps only stream 20.
        choose(1)
        assertEquals("Favourites", view(R.id.tv_category_name).text)
        assertEquals(listOf("Sport One"), channels())
        activity.handleCategoryClick("0", "All")
        reloaded()
        assertEquals(3, channels().size)
    }

    @Test
    fun remoteKeysEnterTheGridSwallowQuickPressesAndCloseTheSidebar() {
        open()
        focus(R.id.programguide_time_of_day_filter)
        // From the filter row, pressing down moves focus into the grid.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN) && grid.hasFocus())
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP))
        view(R.id.tv_options).performClick()
        focus(R.id.cl_jump_to_live)
        // Pressing right keeps the sidebar open, while pressing left closes it and returns focus
        // to options.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT) && fragment!!.checkSidebarIsOpen())
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT) && !fragment!!.checkSidebarIsOpen())
        assertTrue(view(R.id.tv_options).isFocused)
    }

    @Test
    fun backClosesTheSidebarThenReturnsToTheTopThenFinishes() {
        open()
        view(R.id.tv_options).performClick()
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(fragment!!.checkSidebarIsOpen())
        // Focus in row 1 makes shouldResetFocusToTop true, so the next back goes to the top
        // instead of finishing.
        programmes(1).getChildAt(0).requestFocus()
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(view(R.id.programguide_day_filter).isFocused && !activity.isFinishing)
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun programmePlaysItsChannelFullScreenUntilBack() {
        open()
        // Row 1 is News Two; its only cell is Weather.
        val cell = programmes(1).getChildAt(0)
        cell.performClick()
        assertTrue(activity.fullScreen() && activity.isChannelPlaying)
        // A non-back key-up during playback is not handled.
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, null))
        // Set first to check that back clears it.
        AppConst.BACKPRESSEDFROMACTIVITY = true
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        assertFalse(activity.fullScreen() || activity.isChannelPlaying || AppConst.BACKPRESSEDFROMACTIVITY || activity.isFinishing)
        assertTrue(cell.isFocused)
    }

    @Test
    fun jumpToLiveSelectsTodayAndFocusesTheProgrammeOnAir() {
        open()
        // Day 2 is chosen first, so jump to live has to reset the day to today.
        activity.setCurrentlySelectedEPGDaysFilterIndex(2)
        reloaded()
        view(R.id.tv_options).performClick()
        view(R.id.cl_jump_to_live).performClick()
        // No row has focus, so row 0 (News One) is used, and its on-air programme is Headlines.
        idleUntil { (grid.findFocus() as TextView?)?.text?.endsWith("Headlines") == true }
        assertEquals(0, activity.getCurrentlySelectedEPGDaysFilterIndex())
        assertFalse(fragment!!.checkSidebarIsOpen())
    }

    @Test
    fun dayDialogShowsTheShadowAndSelectsAnotherDay() {
        open()
        activity.showProgramGuideDateDialog()
        assertTrue(shadowShown())
        assertEquals(0, dialogList().checkedItemPosition)
        choose(1)
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.time
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow), activity.getProgramGuideSelectedDate())
        assertEquals(activity.getProgramGuideSelectedDate(), view(R.id.programguide_day_filter).text)
        // Earlier ended before tomorrow's window, so it is gone.
        assertFalse(shadowShown() || cells(0).any { it.endsWith("Earlier") })
    }

    @Test
    fun timeOfDayDialogKeepsOnlyProgrammesOfThatPart() {
        open()
        // The current part is hour / 6 + 1, so 14:00 gives 3, the 12 to 18 filter.
        val part = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 6 + 1
        activity.showProgramGuideTimeOfDayDialog()
        assertTrue(shadowShown())
        // Picks the part two steps ahead, wrapping around: part 3 gives 1 and part 4 gives 2. The
        // parts on either side are avoided because Weather's two minutes may cross into them.
        choose((part + 1) % 4 + 1)
        // Row 1 has no programmes in that distant part.
        assertEquals(listOf<String>(), cells(1))
        activity.showProgramGuideTimeOfDayDialog()
        choose(part)
        assertEquals(activity.getProgramGuideSelectedTimeOfDay(), view(R.id.programguide_time_of_day_filter).text)
        // The current part shows the Weather programme on air, and the label matches the choice.
        assertFalse(shadowShown() || !cells(1)[0].endsWith("Weather"))
    }
}
