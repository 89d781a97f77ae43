/*
 * Groups app-wide helpers around the login preferences file: the shared database handler, the
 * saved app type, and the saved language as an index, a Locale and a text direction. The language
 * lookups chain together: the saved name's position in language_names picks the code at the same
 * position in language_codes, so the two arrays must stay in the same order.
 */
package com.brilavel.fireprotvboxapp.utils

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.brilavel.fireprotvboxapp.R
import com.brilavel.fireprotvboxapp.database.LiveStreamDBHandler

import java.util.Locale

object Common {
    /** Created once at application start by TVBoxApplication. */
    var liveStreamDBHandler: LiveStreamDBHandler? = null

    /**
     * Each call fetches the preferences again, so values saved since are read.
     */
    private fun login(context: Context) = context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE)

    /**
     * Gives an empty string when no type has been saved.
     */
    fun getCurrentAPPType(context: Context): String? = login(context).getString(AppConst.LOGIN_PREF_CURRENT_APP_TYPE, "")

    /** Position of the saved language's name in R.array.language_names, or -1 when none is saved. */
    fun getSelectedLanguageIndex(context: Context) =
        context.resources.getStringArray(R.array.language_names).indexOf(login(context).getString(AppConst.LOGIN_PREF_SELECTED_LANGUAGE, null))

    /** The saved language's locale, or null when none is saved. */
    fun getSelectedLocale(context: Context): Locale? =
        context.resources.getStringArray(R.array.language_codes).getOrNull(getSelectedLanguageIndex(context))?.let { Locale(it) }

    fun isSelectedLocaleRTL(context: Context) =
        TextUtils.getLayoutDirectionFromLocale(getSelectedLocale(context)) == View.LAYOUT_DIRECTION_RTL

    fun getColorAccordingToTheme(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        // An attribute that points to a color resource is resolved through ContextCompat. An
        // inline color is returned from data as it is.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
}
