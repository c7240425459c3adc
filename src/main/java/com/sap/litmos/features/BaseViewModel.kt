/*
 * Holds LiveData shared by screen view models: loading state, an error message, an error code, and
 * navigation and download flags.
 */
package com.sap.litmos.features

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Base ViewModel for common functions
 */
open class BaseViewModel : ViewModel() {
    val isLoading = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
    val errorCode = MutableLiveData<Int>()
    val isNavigateToLogin = MutableLiveData<Boolean>()
    val fileDownloaded = MutableLiveData<Boolean>()

}
