package com.brilavel.fireprotvboxapp.activity

import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatActivity

import com.brilavel.fireprotvboxapp.utils.Common

/** Base of the app's screens: each is created in the language saved in the settings. */
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val locale = Common.getSelectedLocale(newBase) ?: return super.attachBaseContext(newBase)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
