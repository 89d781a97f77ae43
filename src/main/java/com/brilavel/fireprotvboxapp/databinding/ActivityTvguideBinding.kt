package com.brilavel.fireprotvboxapp.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout

import com.brilavel.fireprotvboxapp.R

/** View binding of layout activity_tvguide, written by hand: the Maven build generates none. */
class ActivityTvguideBinding private constructor(val root: FrameLayout) {
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityTvguideBinding(inflater.inflate(R.layout.activity_tvguide, null, false) as FrameLayout)
    }
}
