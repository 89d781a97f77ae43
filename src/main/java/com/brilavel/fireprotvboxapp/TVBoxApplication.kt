/*
 * Creates the live-stream database handler when the process starts and stores it in Common, where
 * the guide and the tests read it.
 */
package com.brilavel.fireprotvboxapp

import android.app.Application

import com.brilavel.fireprotvboxapp.database.LiveStreamDBHandler
import com.brilavel.fireprotvboxapp.utils.Common

class TVBoxApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Common.liveStreamDBHandler = LiveStreamDBHandler(this)
    }
}
