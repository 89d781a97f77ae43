/*
 * Inflates the dashboard, which BaseActivity has already put in the saved language, and wires its
 * two buttons to start the guide and the settings. It keeps no state and puts no extras on either
 * Intent.
 */
package com.brilavel.fireprotvboxapp.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.brilavel.fireprotvboxapp.R

/** The start screen: opens the TV guide and the settings. */
class DashboardTVActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        findViewById<View>(R.id.btn_tv_guide).setOnClickListener { startActivity(Intent(this, TVGuideActivity::class.java)) }
        findViewById<View>(R.id.btn_settings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
    }
}
