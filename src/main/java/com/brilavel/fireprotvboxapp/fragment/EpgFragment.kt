/*
 * Shows one category's live channels as RecyclerView rows, each filled with clickable programme
 * cells for the chosen day and part of the day. A clicked cell plays its channel in a VideoView
 * over the grid. TVGuideActivity hosts the fragment: dialog choices and category changes go
 * through it and come back through the public setters, which update the labels and reload. Each
 * reload cancels the previous job, reads streams and programmes on the IO dispatcher, then
 * replaces rows on the main thread before notifying the adapter.
 */
package com.brilavel.fireprotvboxapp.fragment

import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brilavel.fireprotvboxapp.R
import com.brilavel.fireprotvboxapp.activity.TVGuideActivity
import com.brilavel.fireprotvboxapp.model.EpgProgrammeModel
import com.brilavel.fireprotvboxapp.model.LiveStreamModel
import com.brilavel.fireprotvboxapp.utils.AppConst
import com.brilavel.fireprotvboxapp.utils.Common

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The guide of one category: a row per live channel, its programmes in the selected day and time of day. */
class EpgFragment : Fragment() {
    /**
     * Set from the arguments in onCreateView and replaced by userChangedCategory.
     */
    private var categoryId: String? = null
    private var categoryName: String? = null
    /**
     * 0 is today and n is n days ahead. The day dialog offers 0 to 6.
     */
    private var daysFilterIndex = 0
    /**
     * 0 is the whole day. 1 to 4 are six-hour parts counted from midnight, so 1 is 00 to 06 and 4
     * is 18 to 24.
     */
    private var timeOfDayFilterIndex = 0
    /**
     * Pairs each live channel with its programmes in the current window. loadRows replaces the
     * whole list, and RowAdapter reads it by position.
     */
    private var rows: List<Pair<LiveStreamModel, List<EpgProgrammeModel>>> = emptyList()
    /**
     * Kept so that a new load can cancel one that is still reading.
     */
    private var loadJob: Job? = null
    /**
     * The cell whose click started playback. Back returns focus to it.
     */
    private var playingCell: View? = null

    private lateinit var grid: RecyclerView
    private lateinit var loader: View
    private lateinit var sidebar: View
    private lateinit var shadow: View
    private lateinit var player: VideoView
    private lateinit var options: View
    private lateinit var categoryView: TextView
    private lateinit var dayFilter: TextView
    private lateinit var timeOfDayFilter: TextView

    /**
     * Assumes the fragment is attached to TVGuideActivity. The cast throws if it is detached or
     * hosted by another activity.
     */
    private val guide get() = activity as TVGuideActivity

    companion object {
        /**
         * Uses TVGuideActivity's keys so that onCreateView reads the same arguments back.
         */
        fun newInstance(categoryId: String?, categoryName: String?) = EpgFragment().apply {
            arguments = Bundle().apply {
                putString(TVGuideActivity.SELECTED_CATEGORY_ID, categoryId)
                putString(TVGuideActivity.SELECTED_CATEGORY_NAME, categoryName)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_epg, container, false)
        // The arguments are read again each time a view is created, which undoes any in-memory
        // category change from userChangedCategory.
        categoryId = arguments?.getString(TVGuideActivity.SELECTED_CATEGORY_ID)
        categoryName = arguments?.getString(TVGuideActivity.SELECTED_CATEGORY_NAME)
        grid = view.findViewById(R.id.rv_programme_guide)
        loader = view.findViewById(R.id.pb_loader)
        sidebar = view.findViewById(R.id.ll_sidebar)
        shadow = view.findViewById(R.id.v_shadow)
        player = view.findViewById(R.id.video_player)
        options = view.findViewById(R.id.tv_options)
        categoryView = view.findViewById(R.id.tv_category_name)
        dayFilter = view.findViewById(R.id.programguide_day_filter)
        timeOfDayFilter = view.findViewById(R.id.programguide_time_of_day_filter)
        val jumpToLive = view.findViewById<View>(R.id.cl_jump_to_live)
        // Both the labels and their containers open the dialogs through the host, so a click on
        // either opens the same dialog.
        val showDays = View.OnClickListener { guide.showProgramGuideDateDialog() }
        val showTimesOfDay = View.OnClickListener { guide.showProgramGuideTimeOfDayDialog() }

        grid.layoutManager = LinearLayoutManager(context)
        grid.adapter = RowAdapter()
        categoryView.setOnClickListener { showCategoryDialog() }
        dayFilter.setOnClickListener(showDays)
        timeOfDayFilter.setOnClickListener(showTimesOfDay)
        view.findViewById<View>(R.id.cl_day_filter).setOnClickListener(showDays)
        view.findViewById<View>(R.id.cl_time_of_day).setOnClickListener(showTimesOfDay)
        jumpToLive.setOnClickListener { guide.autoScrollToCurrentProgram() }
        // Opening the sidebar moves focus straight to its jump-to-live entry, so a remote can
        // select it at once.
        options.setOnClickListener {
            sidebar.visibility = View.VISIBLE
            jumpToLive.requestFocus()
        }
        // Labels are set before the first load, so the filters show today and the whole day while
        // the loader spins.
        updateLabels()
        loadRows()
        return view
    }

    /** Reads the rows off the main thread; then, given a row, focuses its programme on air now. */
    private fun loadRows(focusRow: Int = -1) {
        // The window is [from, to) on the chosen day. Index 0 covers 00:00 to the next midnight.
        // Index 3 covers hours (3-1)*6 = 12 to 3*6 = 18.
        val from = timeAt(daysFilterIndex, if (timeOfDayFilterIndex == 0) 0 else (timeOfDayFilterIndex - 1) * 6)
        val to = timeAt(daysFilterIndex, if (timeOfDayFilterIndex == 0) 24 else timeOfDayFilterIndex * 6)
        // The id is captured before launch, so a later category change cannot alter the query of a
        // load already under way.
        val id = categoryId
        loader.visibility = View.VISIBLE
        loadJob?.cancel()
        // Runs in the view's lifecycle scope, so the job ends with the view. Because rows is
        // assigned only after withContext returns, a cancelled load never replaces it.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            rows = withContext(Dispatchers.IO) {
                val db = Common.liveStreamDBHandler
                // With no handler or no stream list, the grid gets no rows. N channels cost one
                // stream query plus N programme queries.
                db?.getLiveStreams(id)?.map { it to db.getProgrammes(it.epgChannelId, from, to) } ?: emptyList()
            }
            grid.adapter?.notifyDataSetChanged()
            loader.visibility = View.GONE
            // The default -1, or a row beyond the new list, skips focusing.
            if (focusRow !in rows.indices) return@launch
            // Scrolls first, then posts, so the row's holder exists after layout before it is
            // looked up.
            grid.scrollToPosition(focusRow)
            grid.post {
                // If the row has no laid-out holder yet, nothing gets focus.
                val cells = grid.findViewHolderForAdapterPosition(focusRow)?.itemView?.findViewById<ViewGroup>(R.id.ll_programmes) ?: return@post
                // Each cell's tag is its programme. The first cell whose [start, stop) contains
                // now gets focus; a 10:00 to 11:00 programme at 10:30 qualifies.
                val now = System.currentTimeMillis()
                (0 until cells.childCount).map { cells.getChildAt(it) }
                    .firstOrNull { (it.tag as EpgProgrammeModel).let { p -> p.start <= now && now < p.stop } }?.requestFocus()
            }
        }
    }

    /** That hour of the day that lies `day` days from today; hour 24 is the next midnight. */
    private fun timeAt(day: Int, hour: Int): Long = Calendar.getInstance().apply {
        // Days are added before the hour is set, so the date rolls over month and year ends. The
        // lenient Calendar turns hour 24 into 00:00 of the following day.
        add(Calendar.DAY_OF_MONTH, day)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Seven labels, today first. Locale.US keeps the label format independent of the app's chosen
     * language.
     */
    private fun dayLabels() = SimpleDateFormat("yyyy-MM-dd", Locale.US).let { format -> Array(7) { format.format(timeAt(it, 0)) } }

    /**
     * The adapter position of the row that holds the focused view. It is -1 when nothing in the
     * fragment has focus or the focus lies outside the grid.
     */
    private fun focusedRow(): Int =
        view?.findFocus()?.let { grid.findContainingViewHolder(it)?.bindingAdapterPosition } ?: -1

    private fun updateLabels() {
        categoryView.text = categoryName
        dayFilter.text = getProgramGuideSelectedDate()
        timeOfDayFilter.text = getProgramGuideSelectedTimeOfDay()
    }

    /**
     * A choice dismisses the dialog before onChoice runs. The dismiss listener hides the shadow,
     * so closing the dialog with back also hides it.
     */
    private fun showChoiceDialog(items: Array<String>, checked: Int, onChoice: (Int) -> Unit) {
        AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(items, checked) { dialog, which ->
                dialog.dismiss()
                onChoice(which)
            }
            .setOnDismissListener { guide.hideShadowBehindDialog() }
            .show()
        // The shadow is shown only after the dialog has been built and shown.
        guide.showShadowBehindDialog()
    }

    private fun showCategoryDialog() {
        // No dialog opens until the host has loaded its category list.
        val categories = guide.liveListDetailAvailable ?: return
        // Each item reads as name and stored live count, for example "News (2)".
        val items = categories.map { "${it.liveStreamCategoryName} (${it.liveStreamCounter})" }.toTypedArray()
        // indexOfFirst gives -1 when the current id is not in the list, which leaves no item
        // checked.
        showChoiceDialog(items, categories.indexOfFirst { it.liveStreamCategoryID == categoryId }) {
            guide.handleCategoryClick(categories[it].liveStreamCategoryID, categories[it].liveStreamCategoryName)
        }
    }

    /**
     * The chosen day goes to the host, which sends it back through
     * setCurrentlySelectedEPGDaysFilterIndex.
     */
    fun showEPGDaysDialog() =
        showChoiceDialog(dayLabels(), daysFilterIndex) { guide.setCurrentlySelectedEPGDaysFilterIndex(it) }

    /**
     * The time-of-day labels come from R.array.time_of_day_filter, and index 0 is the whole day.
     */
    fun showEPGTimeOfDayDialog() =
        showChoiceDialog(resources.getStringArray(R.array.time_of_day_filter), timeOfDayFilterIndex) {
            guide.setCurrentlySelectedEPGTimeOfDayFilterIndex(it)
        }

    /**
     * Recomputed from the current date on each call, so after midnight index 0 names the new day.
     */
    fun getProgramGuideSelectedDate(): String = dayLabels()[daysFilterIndex]

    fun getProgramGuideSelectedTimeOfDay(): String = resources.getStringArray(R.array.time_of_day_filter)[timeOfDayFilterIndex]

    fun getCurrentlySelectedEPGDaysFilterIndex() = daysFilterIndex

    fun getCurrentlySelectedEPGTimeOfDayFilterIndex() = timeOfDayFilterIndex

    /**
     * Stores both filters, refreshes the labels, then reloads. Only autoScrollToBestProgramme
     * passes a row to focus.
     */
    private fun selectFilters(days: Int, timeOfDay: Int, focusRow: Int = -1) {
        daysFilterIndex = days
        timeOfDayFilterIndex = timeOfDay
        updateLabels()
        loadRows(focusRow)
    }

    /**
     * Changes the day and keeps the current time-of-day part.
     */
    fun setCurrentlySelectedEPGDaysFilterIndex(index: Int) = selectFilters(index, timeOfDayFilterIndex)

    /**
     * Changes the time-of-day part and keeps the current day.
     */
    fun setCurrentlySelectedEPGTimeOfDayFilterIndex(index: Int) = selectFilters(daysFilterIndex, index)

    /** Selects today and the whole day, then focuses the programme on air in the focused row, else the first. */
    fun autoScrollToBestProgramme() = selectFilters(0, 0, focusedRow().coerceAtLeast(0))

    /**
     * Exposes the grid to the host and to the tests.
     */
    fun getProgramGuideGrid(): RecyclerView = grid

    /**
     * The loader is visible from the start of loadRows until its rows are in the adapter.
     */
    fun checkLoaderisVisible() = loader.visibility == View.VISIBLE

    fun checkSidebarIsOpen() = sidebar.visibility == View.VISIBLE

    fun hideOptionsSidebar(giveFocusToOptions: Boolean) {
        sidebar.visibility = View.GONE
        if (giveFocusToOptions) options.requestFocus()
    }

    fun showShadowBehindDialog() {
        shadow.visibility = View.VISIBLE
    }

    fun hideShadowBehindDialog() {
        shadow.visibility = View.GONE
    }

    /**
     * True only when focus is on row 1 or below. Row 0, or focus outside the grid, gives false.
     */
    fun shouldResetFocusToTop() = focusedRow() > 0

    /**
     * Scrolls the grid back to its first row and moves focus to the day filter above it.
     */
    fun resetFocusToTop() {
        grid.scrollToPosition(0)
        dayFilter.requestFocus()
    }

    /**
     * Playback stops first, so a channel from the previous category does not keep running under
     * the new rows.
     */
    fun userChangedCategory(id: String?, name: String?) {
        stopPlayback()
        categoryId = id
        categoryName = name
        updateLabels()
        loadRows()
    }

    /**
     * A null stream URL is parsed as an empty string. The host's isChannelPlaying flag is set
     * together with the visible player.
     */
    private fun play(channel: LiveStreamModel, cell: View) {
        playingCell = cell
        player.visibility = View.VISIBLE
        player.setVideoURI(Uri.parse(channel.streamUrl.orEmpty()))
        player.start()
        player.requestFocus()
        guide.isChannelPlaying = true
    }

    /**
     * Hides the player and clears the host flag. playingCell is kept, so onBackPress can still
     * focus it.
     */
    private fun stopPlayback() {
        player.stopPlayback()
        player.visibility = View.GONE
        guide.isChannelPlaying = false
    }

    /**
     * Full screen means only that the player view is visible.
     */
    fun isPlayerInFullScreen() = player.visibility == View.VISIBLE

    /**
     * Clears the shared back flag after the player is closed and focus has returned to the cell
     * that started it.
     */
    fun onBackPress() {
        stopPlayback()
        playingCell?.requestFocus()
        AppConst.BACKPRESSEDFROMACTIVITY = false
    }

    /**
     * Keys other than back return false for the host to handle. Back returns true whether or not
     * the player was open.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        if (isPlayerInFullScreen()) onBackPress()
        return true
    }

    /**
     * Reports back key-ups as handled and every other key-up as not handled.
     */
    fun onKeyUp(keyCode: Int, event: KeyEvent?) = keyCode == KeyEvent.KEYCODE_BACK

    /**
     * Reads the outer rows list directly, so each notifyDataSetChanged in loadRows rebinds from
     * the latest list.
     */
    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One formatter per adapter, used for each cell's start time.
         */
        private val time = SimpleDateFormat("HH:mm", Locale.US)

        override fun getItemCount() = rows.size

        /**
         * The holder is an anonymous object because each bind looks its views up again.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_epg_row, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (channel, programmes) = rows[position]
            holder.itemView.findViewById<TextView>(R.id.tv_channel_name).text = channel.name
            val cells = holder.itemView.findViewById<ViewGroup>(R.id.ll_programmes)
            // A recycled row is cleared before this channel's cells are added, so no programmes
            // from another row remain.
            cells.removeAllViews()
            for (programme in programmes) {
                val cell = layoutInflater.inflate(R.layout.item_epg_cell, cells, false) as TextView
                // A start of 14:05 with the title Weather gives "14:05 Weather", a fixed six
                // characters before the title.
                cell.text = "${time.format(programme.start)} ${programme.title}"
                // loadRows reads this tag to find the programme that is on air.
                cell.tag = programme
                cell.setOnClickListener { play(channel, cell) }
                cells.addView(cell)
            }
        }
    }
}
