/*
 * Runs the program guide screen. On create, it loads the live categories from the local database
 * on a background thread, adds "All" and "Favourites" entries at the front and picks a starting
 * category. It then attaches an EpgFragment under the tag "epg_fragment". Nearly every other
 * method finds that fragment by its tag and hands the work to it. Until the fragment is attached,
 * the methods that use a safe cast return defaults, while those that use a hard cast outside a try
 * block throw. Key handling depends on fullScreen(): in full screen, keys go straight to the
 * fragment; otherwise the activity handles D-pad focus itself. onStop ends the whole process
 * unless PressedfromTvGuide is true.
 */
package com.brilavel.fireprotvboxapp.activity

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.window.OnBackInvokedDispatcher

import androidx.lifecycle.lifecycleScope

import com.brilavel.fireprotvboxapp.R
import com.brilavel.fireprotvboxapp.databinding.ActivityTvguideBinding
import com.brilavel.fireprotvboxapp.fragment.EpgFragment
import com.brilavel.fireprotvboxapp.model.LiveStreamCategoryIdDBModel
import com.brilavel.fireprotvboxapp.utils.AppConst
import com.brilavel.fireprotvboxapp.utils.Common
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.util.ArrayList

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TVGuideActivity : BaseActivity() {
    private var binding: ActivityTvguideBinding? = null
    private var loginSharedPreferences: SharedPreferences? = null

    /**
     * Reset to false both in onCreate and whenever the user picks a new category through
     * handleCategoryClick.
     */
    var isChannelPlaying = false

    private var liveStreamSelectedCategoryID: String? = null
    private var liveStreamSelectedCategoryName: String? = null
    /**
     * Holds the category list returned by the database handler, with the "All" and "Favourites"
     * entries inserted in front.
     */
    private var liveListDetail: ArrayList<LiveStreamCategoryIdDBModel>? = null
    /**
     * After a load succeeds, this points at the same list object as liveListDetail; it is not a
     * copy.
     */
    var liveListDetailAvailable: ArrayList<LiveStreamCategoryIdDBModel>? = null

    /**
     * Time of the last accepted up or down D-pad press. A press within DpadPauseTime ms of it is
     * consumed and does not update it. For example, presses at 1000 and 1200 ms give 200 < 250, so
     * the second is swallowed, and a press at 1300 ms is accepted.
     */
    private var DPADLastPressTime: Long = 0
    private val DpadPauseTime = 250
    var PressedfromTvGuide = true
    var ref: DatabaseReference? = null
    var shouldBlockLeftRightDPADEvent = false

    companion object {
        const val SELECTED_CATEGORY_ID = "SELECTED_CATEGORY_ID"
        const val SELECTED_CATEGORY_NAME = "SELECTED_CATEGORY_NAME"
    }

    /**
     * Handles key presses in two modes. In full screen, each press is handed to the fragment.
     * Otherwise, the activity handles back, throttles up and down, and handles left and right on
     * the sidebar rows. Any key it does not consume goes to the default handling.
     */
    @SuppressLint("GestureBackNavigation")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // In full screen, forward key events to EpgFragment
        if (fullScreen()) {
            try {
                // If no fragment is attached, the press falls back to default handling. If the
                // cast throws, the exception is swallowed and the press reaches the super call at
                // the end.
                val frag = supportFragmentManager.findFragmentByTag("epg_fragment") ?: return super.onKeyDown(keyCode, event)
                return (frag as EpgFragment).onKeyDown(keyCode, event)
            } catch (_: Exception) { }
        } else {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    backPressed()
                    // backPressed may already have called finish(); the press is still passed to
                    // the default handling afterwards.
                    return super.onKeyDown(keyCode, event)
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (System.currentTimeMillis() - DPADLastPressTime < DpadPauseTime) return true
                    DPADLastPressTime = System.currentTimeMillis()
                    try {
                        // Because && binds tighter than ||, each pair checks the focus is non-null
                        // and has that id. Pressing down from either filter moves focus into the
                        // guide grid and consumes the key. From anywhere else, returning false
                        // lets normal focus search run.
                        if (currentFocus != null && currentFocus!!.id == R.id.programguide_day_filter ||
                            currentFocus != null && currentFocus!!.id == R.id.programguide_time_of_day_filter
                        ) {
                            val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
                            if (fragment.getProgramGuideGrid() != null) {
                                fragment.getProgramGuideGrid().requestFocus()
                            }
                            return true
                        }
                    } catch (_: Exception) { }
                    return false
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (System.currentTimeMillis() - DPADLastPressTime < DpadPauseTime) return true
                    DPADLastPressTime = System.currentTimeMillis()
                    return false
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    try {
                        // While focus is on one of these three sidebar rows, left and right are
                        // always consumed, so normal focus search never moves focus off them.
                        if (currentFocus != null && currentFocus!!.id == R.id.cl_jump_to_live ||
                            currentFocus != null && currentFocus!!.id == R.id.cl_day_filter ||
                            currentFocus != null && currentFocus!!.id == R.id.cl_time_of_day
                        ) {
                            // In a left-to-right layout, the left key closes the sidebar; the
                            // right-key branch below does the same for right-to-left.
                            if (!Common.isSelectedLocaleRTL(this)) {
                                val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
                                if (fragment.checkSidebarIsOpen()) {
                                    fragment.hideOptionsSidebar(true)
                                }
                            }
                            return true
                        }
                    } catch (_: Exception) { }
                    return false
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    try {
                        if (currentFocus != null && currentFocus!!.id == R.id.cl_jump_to_live ||
                            currentFocus != null && currentFocus!!.id == R.id.cl_day_filter ||
                            currentFocus != null && currentFocus!!.id == R.id.cl_time_of_day
                        ) {
                            if (Common.isSelectedLocaleRTL(this)) {
                                val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
                                if (fragment.checkSidebarIsOpen()) {
                                    fragment.hideOptionsSidebar(true)
                                }
                            }
                            return true
                        }
                    } catch (_: Exception) { }
                    return false
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Outside full screen, every key release is consumed and super is never called, so releases
     * never reach the framework's default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (fullScreen()) {
            try {
                val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") ?: return true
                return (fragment as EpgFragment).onKeyUp(keyCode, event)
            } catch (_: Exception) { return true }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTvguideBinding.inflate(layoutInflater)

        setContentView(binding!!.root)

        // Opened in private mode; this class never reads it.
        loginSharedPreferences = getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, MODE_PRIVATE)

        isChannelPlaying = false

        try {
            // If Firebase is unavailable, the exception is swallowed and ref stays null.
            ref = FirebaseDatabase.getInstance().reference
        } catch (e: Exception) {
        }

        AppConst.shouldAnimateFragmentOnResume = false

        // Runs asynchronously, so the fragment is not attached yet when onCreate returns.
        loadCategoriesFromDB()

        // The callback is only registered on Android 13 and later; on older versions, back arrives
        // through onKeyDown.
        handleBackPress()
    }

    override fun onStop() {
        super.onStop()
        Log.d("Lifecycle", "onStop called")
        // With the flag false, any stop, such as the app going to the background, finishes every
        // activity in the task and ends the process with exitProcess(0). The default value of true
        // keeps the process alive.
        if (!this.PressedfromTvGuide) {
            Log.d("PressedfromTvGuide Act", "app killed")
            finishAffinity()
            exitProcess(0)
        } else {
            Log.d("PressedfromTvGuide Act", "not killed")
        }
    }

    private fun handleBackPress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // In full screen, back goes to the fragment's own handling through
            // onBackPressInActivity; otherwise it follows the same path as the back key in
            // onKeyDown.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) {
                if (fullScreen()) {
                    onBackPressInActivity()
                } else {
                    backPressed()
                }
            }
        }
    }

    /**
     * Acts in this order: an open options sidebar is closed first; then focus returns to the top
     * if the fragment asks for it; only then does the activity finish. If no fragment is attached,
     * nothing happens.
     */
    private fun backPressed() {
        try {
            if (supportFragmentManager != null) {
                if (supportFragmentManager.findFragmentByTag("epg_fragment") != null) {
                    if ((supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).checkSidebarIsOpen()) {
                        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideOptionsSidebar(true)
                    } else if ((supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).shouldResetFocusToTop()) {
                        resetFocusToTop()
                    } else {
                        this.finish()
                    }
                }
            }
        } catch (_: Exception) { }
    }

    private fun loadEPGFragment() {
        // Uses replace, so a repeated load swaps out the old fragment. The tag must match the one
        // every lookup uses. Because commit() is asynchronous, the fragment can be found only
        // after the transaction runs.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, EpgFragment.newInstance(this.liveStreamSelectedCategoryID, this.liveStreamSelectedCategoryName), "epg_fragment").commit()
    }

    private fun resetFocusToTop() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).resetFocusToTop()
    }

    /**
     * Closes the options sidebar before scrolling the guide to the best programme.
     */
    fun autoScrollToCurrentProgram() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideOptionsSidebar(false)
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).autoScrollToBestProgramme()
    }

    /**
     * Only stores the flag; a property and a function can share this name because Kotlin keeps
     * them apart.
     */
    fun shouldBlockLeftRightDPADEvent(shouldBlock: Boolean) {
        this.shouldBlockLeftRightDPADEvent = shouldBlock
    }

    fun getProgramGuideSelectedDate(): String {
        return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).getProgramGuideSelectedDate()
    }

    fun getProgramGuideSelectedTimeOfDay(): String {
        return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).getProgramGuideSelectedTimeOfDay()
    }

    /**
     * Returns 0, the first filter, when no fragment is attached or the lookup throws; the
     * time-of-day getter below does the same.
     */
    fun getCurrentlySelectedEPGDaysFilterIndex(): Int {
        return try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as? EpgFragment)?.getCurrentlySelectedEPGDaysFilterIndex() ?: 0
        } catch (_: Exception) {
            0
        }
    }

    fun getCurrentlySelectedEPGTimeOfDayFilterIndex(): Int {
        return try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as? EpgFragment)?.getCurrentlySelectedEPGTimeOfDayFilterIndex() ?: 0
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Does nothing if no fragment is attached.
     */
    fun setCurrentlySelectedEPGDaysFilterIndex(index: Int) {
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as? EpgFragment)?.setCurrentlySelectedEPGDaysFilterIndex(index)
        } catch (_: Exception) { }
    }

    fun setCurrentlySelectedEPGTimeOfDayFilterIndex(index: Int) {
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as? EpgFragment)?.setCurrentlySelectedEPGTimeOfDayFilterIndex(index)
        } catch (_: Exception) { }
    }

    /**
     * Returns false before the fragment attaches, so early key presses take the non-full-screen
     * branch.
     */
    fun fullScreen(): Boolean {
        return try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as? EpgFragment)?.isPlayerInFullScreen() ?: false
        } catch (_: Exception) {
            false
        }
    }

    fun showProgramGuideDateDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).showEPGDaysDialog()
    }

    fun showProgramGuideTimeOfDayDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).showEPGTimeOfDayDialog()
    }

    fun checkLoaderisVisible(): Boolean {
        return try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as? EpgFragment)?.checkLoaderisVisible() ?: false
        } catch (_: Exception) {
            false
        }
    }

    fun showShadowBehindDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).showShadowBehindDialog()
    }

    fun hideShadowBehindDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideShadowBehindDialog()
    }

    fun onBackPressInActivity() {
        // Sets the global flag before delegating, so it stays set even when no fragment is found.
        AppConst.BACKPRESSEDFROMACTIVITY = true
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as? EpgFragment)?.onBackPress()
        } catch (_: Exception) { }
    }

    /**
     * Stores the new category for any later loadEPGFragment call. The live fragment is told
     * through userChangedCategory; if none is attached, only these fields change.
     */
    fun handleCategoryClick(categoryID: String?, categoryName: String?) {
        this.liveStreamSelectedCategoryID = categoryID
        this.liveStreamSelectedCategoryName = categoryName
        this.isChannelPlaying = false
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as? EpgFragment)?.userChangedCategory(categoryID, categoryName)
        } catch (_: Exception) { }
    }

    private fun loadCategoriesFromDB() {
        // Runs on the main thread, switches to IO for the database work, then comes back to the
        // main thread for the fragment transaction.
        lifecycleScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                try {
                    liveListDetailAvailable?.clear()
                    liveListDetail = Common.liveStreamDBHandler?.allliveCategories
                    // The !! throws if the database handler is null. The catch below then leaves
                    // liveListDetailAvailable unchanged, which is null on the first load, so no
                    // fragment is loaded.
                    val liveStreamsCount: Int = Common.liveStreamDBHandler?.getStreamsCount("live")!!

                    val liveStreamCategoryIdDBModel = LiveStreamCategoryIdDBModel()
                    val liveStreamCategoryIdDBModelFav = LiveStreamCategoryIdDBModel()
                    liveStreamCategoryIdDBModel.liveStreamCategoryID = "0"
                    liveStreamCategoryIdDBModel.liveStreamCategoryName = this@TVGuideActivity.resources.getString(R.string.all)
                    liveStreamCategoryIdDBModel.liveStreamCounter = liveStreamsCount

                    liveStreamCategoryIdDBModelFav.liveStreamCategoryID = "-1"
                    liveStreamCategoryIdDBModelFav.liveStreamCategoryName = this@TVGuideActivity.resources.getString(R.string.favourites)
                    liveStreamCategoryIdDBModelFav.liveStreamCounter = AppConst.liveFavouritesList.size

                    // After these two inserts, the list order is All (id "0"), Favourites (id
                    // "-1"), then the database categories. If allliveCategories returned null,
                    // both adds are skipped and liveListDetailAvailable becomes null.
                    liveListDetail?.add(0, liveStreamCategoryIdDBModel)
                    liveListDetail?.add(1, liveStreamCategoryIdDBModelFav)
                    liveListDetailAvailable = liveListDetail

                } catch (_: Exception) { }
            }

            // Set currently selected category
            if (Common.getCurrentAPPType(this@TVGuideActivity) != AppConst.TYPE_M3U) {
                // Only for app types other than M3U, and only when the list is not empty.
                // Otherwise, no fragment is loaded here.
                if (!liveListDetailAvailable.isNullOrEmpty()) {
                    // Index 2 is the first database category. For example, 5 database categories
                    // give size 7 and select that first category. An empty result gives size 2 and
                    // falls back to "All" at index 0.
                    if (liveListDetailAvailable != null && liveListDetailAvailable!!.size > 2) {
                        liveStreamSelectedCategoryID = liveListDetailAvailable?.get(2)?.getLiveStreamCategoryID()
                        liveStreamSelectedCategoryName = liveListDetailAvailable?.get(2)?.getLiveStreamCategoryName()
                    } else {
                        liveStreamSelectedCategoryID = liveListDetailAvailable?.get(0)?.getLiveStreamCategoryID()
                        liveStreamSelectedCategoryName = liveListDetailAvailable?.get(0)?.getLiveStreamCategoryName()
                    }
                    this@TVGuideActivity.loadEPGFragment()
                }
            }
        }
    }
}
