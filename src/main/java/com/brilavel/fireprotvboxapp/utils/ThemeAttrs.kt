package com.brilavel.fireprotvboxapp.utils

/** Theme attributes that Common.getColorAccordingToTheme resolves. */
object ThemeAttrs {
    const val TEXT_COLOR = android.R.attr.textColorPrimary
}
