/*
 * Fills a RecyclerView with the language names from resources and hands them to LanguageAdapter,
 * together with this activity and the position of the saved language. The adapter shows and hides
 * the dim view behind its dialogs through the two public methods here. On destroy, the activity
 * asks the adapter to dismiss any dialog it still holds.
 */
package com.brilavel.fireprotvboxapp.activity

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brilavel.fireprotvboxapp.R
import com.brilavel.fireprotvboxapp.adapter.LanguageAdapter
import com.brilavel.fireprotvboxapp.utils.AppConst
import com.brilavel.fireprotvboxapp.utils.Common

/** The language list; the saved language is ticked. */
class SettingsActivity : BaseActivity() {
    var sharedPrefs: SharedPreferences? = null
    private var languageAdapter: LanguageAdapter? = null
    private var dialogShadow: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        sharedPrefs = getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, MODE_PRIVATE)
        dialogShadow = findViewById(R.id.dialog_shadow)
        val names = ArrayList(resources.getStringArray(R.array.language_names).asList())
        // The saved index is -1 when no language is saved, so it is raised to 0 and the first
        // name, English, counts as the current choice.
        languageAdapter = LanguageAdapter(this, names, Common.getSelectedLanguageIndex(this).coerceAtLeast(0))
        val list = findViewById<RecyclerView>(R.id.rv_languages)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = languageAdapter
    }

    fun showDialogShadow() {
        dialogShadow?.visibility = View.VISIBLE
    }

    fun hideDialogShadow() {
        dialogShadow?.visibility = View.GONE
    }

    override fun onDestroy() {
        // Called before super.onDestroy so the adapter's dialog is closed while the activity's
        // window still exists.
        languageAdapter?.dismissDialog()
        super.onDestroy()
    }
}
