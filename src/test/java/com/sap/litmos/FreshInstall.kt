package com.sap.litmos

import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.utils.LTConstants
import com.sap.litmos.utils.SharedPrefManager

/** The app keeps these for the life of its process: each test starts as a fresh install and leaves none behind. */
fun freshInstall() {
    SharedPrefManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    LTConstants.BASE_URL = "https://api.lms.example/"
    AppDatabase.destroyInstance()
}
