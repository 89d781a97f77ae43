package com.brilavel.fireprotvboxapp.utils

object AppConst {
    const val LOGIN_SHARED_PREFERENCE = "loginPrefs"
    const val LOGIN_PREF_SELECTED_LANGUAGE = "selectedLanguage"

    /** The login's type, such as TYPE_M3U. */
    const val LOGIN_PREF_CURRENT_APP_TYPE = "currentAppType"
    const val TYPE_M3U = "m3u"

    var shouldAnimateFragmentOnResume = true
    var BACKPRESSEDFROMACTIVITY = false
    var PRESSED = false

    /** Stream IDs of the live channels marked as favourites. */
    var liveFavouritesList = ArrayList<String>()
}
