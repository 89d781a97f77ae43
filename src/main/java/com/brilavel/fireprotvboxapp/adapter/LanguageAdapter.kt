/*
 * Shows a list of language names as focusable rows and marks the row at positionToSelect with a
 * tick. Picking a different row while hosted by SettingsActivity opens a confirmation dialog, and
 * the adapter keeps that dialog in currentDialog until it is dismissed. Confirming writes the name
 * to the activity's shared preferences under AppConst.LOGIN_PREF_SELECTED_LANGUAGE. After a 500 ms
 * delay it dismisses the dialog and starts DashboardTVActivity. Focus listeners turn the focused
 * row or button white and return unfocused ones to the theme text colour.
 */
package com.brilavel.fireprotvboxapp.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.brilavel.fireprotvboxapp.R
import com.brilavel.fireprotvboxapp.activity.DashboardTVActivity
import com.brilavel.fireprotvboxapp.activity.SettingsActivity
import com.brilavel.fireprotvboxapp.utils.AppConst
import com.brilavel.fireprotvboxapp.utils.Common
import com.brilavel.fireprotvboxapp.utils.ThemeAttrs

import java.util.ArrayList

/**
 * contextt must be a SettingsActivity for clicks to do anything. positionToSelect is the index of
 * the row that shows the tick.
 */
class LanguageAdapter(
    private val contextt: Context,
    private val itemsList: ArrayList<String>?,
    private var positionToSelect: Int
) :
    RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

    /**
     * Holds the open confirmation so dismissDialog can close it. The dismiss listener sets it back
     * to null.
     */
    private var currentDialog: Dialog? = null
    /**
     * Exceptions thrown while binding are caught and ignored, so a failing row can be left partly
     * bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            holder.tvTitle?.text = itemsList?.get(position).toString()
            // With positionToSelect = 2, only row 2 shows the tick. Every other row uses INVISIBLE
            // rather than GONE, so it keeps the tick's space and the titles stay aligned.
            if (position == positionToSelect) {
                holder.ivTick?.visibility = View.VISIBLE
            } else {
                holder.ivTick?.visibility = View.INVISIBLE
            }
            holder.llContainer?.setOnClickListener {
                // Clicking the row that is already selected does nothing. Any other row, for
                // example row 0, opens the dialog with itemsList[0].
                if (positionToSelect != position) {
                    if (contextt is SettingsActivity) {
                        showConfirmationDialog(itemsList?.get(position) ?: "")

                    }
                }
            }
            // A new listener is attached on every bind, so it always holds the holder and position
            // of the current binding.
            holder.llContainer?.onFocusChangeListener = OnFocusChangeLanguageListener(holder, position)

        } catch (_: Exception) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(contextt)
                .inflate(R.layout.layout_buffer_size_limit_adapter, parent, false)
        return ViewHolder(view)
    }
    /**
     * The cast needs contextt to be a SettingsActivity. The only caller checks this first.
     */
    private fun showConfirmationDialog(selectedLanguage: String) {
        val customDialog = CustomDialogConfirmation(contextt as SettingsActivity, selectedLanguage)
        currentDialog = customDialog
        customDialog.show()

        // The shadow is shown only after show(), and any failure is ignored so the dialog still
        // stays open.
        try {
            (contextt as? SettingsActivity)?.showDialogShadow()
        } catch (_: Exception) {
        }

        // This listener runs however the dialog closes, including through dismissDialog. It always
        // hides the shadow and clears currentDialog.
        customDialog.setOnDismissListener {
            try {
                (contextt as? SettingsActivity)?.hideDialogShadow()
            } catch (_: Exception) {
            }
            currentDialog = null
        }
    }
    /**
     * Does nothing when no confirmation is open. Dismissing also fires the dismiss listener set in
     * showConfirmationDialog.
     */
    fun dismissDialog() {
        currentDialog?.dismiss()
        currentDialog = null
    }

    /**
     * A null list gives zero rows, so onBindViewHolder is never called with a null itemsList.
     */
    override fun getItemCount(): Int = itemsList?.size ?: 0


    /**
     * Reuses a shared dialog layout and overwrites its title, message and positive label with the
     * restart texts. The chosen language name is inserted into the message string.
     */
    inner class CustomDialogConfirmation(private val c: Activity, private val selectedLanguage: String) : Dialog(c) {

        var tvTitle: TextView? = null
        var tvMessage: TextView? = null
        var btnExit: LinearLayout? = null
        var btnCancel: LinearLayout? = null
        var tvPositiveButton: TextView? = null
        var tvNegativeButton: TextView? = null

        override fun onCreate(savedInstanceState: Bundle?) {

            super.onCreate(savedInstanceState)
            setContentView(R.layout.custom_layout_exit_app)
            btnExit = findViewById(R.id.btn_exit)
            btnCancel = findViewById(R.id.btn_cancel)
            tvTitle = findViewById(R.id.container_top)
            tvMessage = findViewById(R.id.title_exit_app)
            tvPositiveButton = findViewById(R.id.tv_positive_button)
            tvNegativeButton = findViewById(R.id.tv_negative_button)

            // Each button gets its own listener instance, which tells the buttons apart by the
            // view tag.
            btnExit?.onFocusChangeListener = OnFocusChangeButtonListener()
            btnCancel?.onFocusChangeListener = OnFocusChangeButtonListener()

            tvPositiveButton?.setText(contextt.getString(R.string.restart))
            tvTitle?.setText(contextt.getString(R.string.restart_app))

            tvMessage?.setText(
                contextt.getString(
                    R.string.app_needs_a_restart_to_load_language,
                    selectedLanguage
                )
            )
            // Starts focus on the confirm button, so pressing select right away confirms the
            // change.
            btnExit?.requestFocus()

            // Save the chosen language, then reopen the dashboard so it is applied
            btnExit?.setOnClickListener {
                if (contextt is SettingsActivity) {
                    // apply() writes the preference asynchronously, and the write is queued before
                    // the delayed restart begins.
                    contextt.sharedPrefs?.edit()
                        ?.putString(AppConst.LOGIN_PREF_SELECTED_LANGUAGE, selectedLanguage)?.apply()
                }

                try {
                    // Posts to the main looper. Both dismiss() and startActivity run 500 ms later
                    // on the UI thread, not inside the click.
                    Handler(Looper.getMainLooper()).postDelayed({
                        dismiss()
                        if (contextt is SettingsActivity) {
                            AppConst.PRESSED = false
                            contextt.startActivity(Intent(contextt, DashboardTVActivity::class.java))
                        }
                    }, 500)
                } catch (_: Exception) {
                }
            }
            btnCancel?.setOnClickListener {
                dismiss()
            }

        }

        /**
         * Matches the view's tag against "btn_exit" and "btn_cancel". A view with any other tag
         * leaves both labels unchanged.
         */
        inner class OnFocusChangeButtonListener : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                try {
                    if (hasFocus) {
                        //focussed
                        if (v != null && v.tag == "btn_exit") {
                            tvPositiveButton?.setTextColor(
                                ResourcesCompat.getColor(
                                    contextt.resources,
                                    R.color.white,
                                    null
                                )
                            )
                            tvPositiveButton?.isSelected = true

                        } else if (v != null && v.tag == "btn_cancel") {

                            tvNegativeButton?.setTextColor(
                                ResourcesCompat.getColor(
                                    contextt.resources,
                                    R.color.white,
                                    null
                                )
                            )
                            tvNegativeButton?.isSelected = true

                        }
                    } else {
                        //non focussed
                        val color: Int =
                            Common.getColorAccordingToTheme(contextt, ThemeAttrs.TEXT_COLOR)

                        // When focus is lost, the label goes back to the colour that
                        // Common.getColorAccordingToTheme returns for ThemeAttrs.TEXT_COLOR, and
                        // it is deselected.
                        if (v != null && v.tag == "btn_exit") {

                            tvPositiveButton?.setTextColor(color)
                            tvPositiveButton?.isSelected = false

                        } else if (v != null && v.tag == "btn_cancel") {

                            tvNegativeButton?.setTextColor(color)
                            tvNegativeButton?.isSelected = false

                        }
                    }

                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * position is stored but never read. Only holder is used to recolour the row.
     */
    inner class OnFocusChangeLanguageListener(
        private val holder: ViewHolder?,
        var position: Int
    ) : View.OnFocusChangeListener {
        @SuppressLint("ResourceType")
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (hasFocus) {
                //focussed
                try {
                    // SRC_IN paints the tick icon solid white while the row has focus.
                    holder?.ivTick?.setColorFilter(
                        ResourcesCompat.getColor(
                            contextt.resources,
                            R.color.white,
                            null
                        ), PorterDuff.Mode.SRC_IN
                    )
                    holder?.tvTitle?.setTextColor(
                        ResourcesCompat.getColor(
                            contextt.resources,
                            R.color.white,
                            null
                        )
                    )

                } catch (_: Exception) {
                }
            } else {
                // When focus leaves, the title and tick both go back to the theme text colour. The
                // one-argument setColorFilter uses ImageView's default blend mode instead of
                // SRC_IN.
                val color = Common.getColorAccordingToTheme(contextt, ThemeAttrs.TEXT_COLOR)
                holder?.tvTitle?.setTextColor(color)
                holder?.ivTick?.setColorFilter(color)
            }

        }
    }

    /**
     * Looks up the views once per holder. The fields are nullable, so a layout missing one of
     * these ids leaves that field null, and binding skips it through safe calls.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var ivTick: ImageView? = null
        var tvTitle: TextView? = null
        var llContainer: ConstraintLayout? = null

        init {
            ivTick = itemView.findViewById(R.id.iv_tick)
            tvTitle = itemView.findViewById(R.id.tv_title)
            llContainer = itemView.findViewById(R.id.ll_container)
        }
    }

}
