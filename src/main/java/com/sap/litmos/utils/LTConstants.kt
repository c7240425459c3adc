package com.sap.litmos.utils

object LTConstants {
    /**
     * Root of the platform's API. LoginFragment replaces it with the domain's stored BaseAPI; the
     * mobile services sit under "v2/mobile/" of it (NetworkServiceManager).
     */
    var BASE_URL = "https://api.lms.example/"

    /** Parts of the web app's URLs that play course content full screen: there the app bar is hidden. */
    val HIDE_HEADERS_LINK = listOf("/course/module/", "/course/player/", "/assessment/", "/survey/")
}
