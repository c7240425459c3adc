/*
 * Drives the two-step verification screen: it asks DataManager either to send a code or to check
 * one, runs each request on an IO thread and handles the result on the main thread. Outcomes reach
 * the screen through LiveData it observes. isLoading and errorMessage come from BaseViewModel and
 * are shared by both requests. A verify reply whose message is exactly "Valid Code" sets
 * navigateToDashboard, and any other reply message becomes the error text.
 */
package com.sap.litmos.features.twoStepAuthentication

import androidx.lifecycle.MutableLiveData

import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.TwoFactorAuthSettingsFile
import com.sap.litmos.data.model.VerifyAuthenticationResponse
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

class TwoStepVerifyViewModel : BaseViewModel() {
    var dm: DataManager =
        DataManager(NetworkServiceManager())
    val navigateToDashboard = MutableLiveData<Boolean>()
    /**
     * Set to 0 on every verify reply that arrives, whether or not the code was accepted.
     */
    var saveLoginCount = MutableLiveData<Int>()
    val updateVerificationCode = MutableLiveData<VerifyAuthenticationResponse>()

    fun onContinueClick(orgId: String, accessToken: String, userName: String, code: String, token: String) {
        isLoading.value = true
        try {
            // The catch below only sees exceptions thrown while the chain is built and subscribed.
            // A failed request reaches the error callback instead.
            dm.verifyTwoFactorAuthentication(orgId, accessToken, userName, code, token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    saveLoginCount.value = 0
                    // The comparison is exact and case-sensitive, so a reply of "valid code" goes
                    // to errorMessage rather than to the dashboard.
                    if (it.message == "Valid Code")
                        navigateToDashboard.value = true
                    else {
                        errorMessage.value = it.message
                    }
                }, {
                    isLoading.value = false
                    // A throwable with no message shows the text "null", because toString is
                    // called on the nullable message.
                    errorMessage.value = it.message.toString()
                }, {})
        }catch (e: UndeliverableException)
        {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }
    fun sendVerificationCode(orgId: String, accessToken: String, username: String) {
        isLoading.value = true
        try {
            dm.sendVerificationCode(orgId, accessToken, username)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    // The whole reply object is published, so the screen decides what to read from
                    // it.
                    updateVerificationCode.value = it
                }, {
                    isLoading.value = false
                    errorMessage.value = it.message.toString()
                }, {})
        }catch (e: UndeliverableException)
        {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    fun insertTwoFactAuthSettings(twoFactAuthFile: TwoFactorAuthSettingsFile, db: AppDatabase) {
        // No scheduler is applied here, so it runs on the caller's thread unless DataManager moves
        // the work elsewhere.
        dm.insertTwoFactAuthSettings(twoFactAuthFile, db)
    }

}
