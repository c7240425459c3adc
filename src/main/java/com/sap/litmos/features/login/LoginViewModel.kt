package com.sap.litmos.features.login

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData

import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.TwoFactorAuthSettingsFile
import com.sap.litmos.data.model.LoginResponse
import com.sap.litmos.data.model.TwoStepAuthenticationResponse
import com.sap.litmos.data.model.VerifyAuthenticationResponse
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

class LoginViewModel : BaseViewModel() {
    var dm = DataManager(NetworkServiceManager())
    val navigateToDashboard = MutableLiveData<Boolean>()
    val updateDomain = MutableLiveData<Boolean>()
    val updateAuthentication = MutableLiveData<TwoStepAuthenticationResponse>()
    val updateVerificationCode = MutableLiveData<VerifyAuthenticationResponse>()
    val saveUser = MutableLiveData<LoginResponse>()
    val saveLoginCount = MutableLiveData<Int>()

    /**
     * Code 3 (username) and 4 (password) report empty fields, and no request is made. A response
     * without an access token is a refused login and its message is shown. A login saves the user
     * and then refreshes the domain settings, which lead on to the dashboard.
     */
    fun onSignInClick(orgId: String, userName: String, password: String) {
        if (TextUtils.isEmpty(userName)) {
            errorCode.value = 3
        } else if (TextUtils.isEmpty(password)) {
            errorCode.value = 4
        } else {
            isLoading.value = true
            try {
                dm.login(orgId, userName, password)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        isLoading.value = false
                        if (TextUtils.isEmpty(it.accessToken)) {
                            errorMessage.value = it.message.toString()
                        } else {
                            saveUser.value = it
                            updateDomain.value = true
                        }
                    }, {
                        isLoading.value = false
                        errorMessage.value = it.message.toString()
                    }, {})
            } catch (e: UndeliverableException) {
                errorMessage.value = "Failed, please clean up device storage to continue"
            }
        }
    }

    /**
     * A stored token that is still a valid session goes straight on to the dashboard; otherwise
     * the user stays on the login form.
     */
    fun verifyAccessToken(orgId: String, accessToken: String) {
        isLoading.value = true
        try {
            dm.verifyAccessToken(orgId, accessToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    if (it.isValidSession) navigateToDashboard.value = true
                }, {
                    isLoading.value = false
                    errorMessage.value = it.message.toString()
                }, {})
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    /**
     * A login that needs no code (not enabled, or a method other than 1, 2 or 3) is counted here;
     * one that needs a code is counted when the code is verified.
     */
    fun getTwoFactorAuthentication(orgId: String, accessToken: String) {
        isLoading.value = true
        try {
            dm.getTwoFactorAuthentication(orgId, accessToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    if (!(it.isEnabled && it.method in 1..3)) saveLoginCount.value = 0
                    updateAuthentication.value = it
                }, {
                    isLoading.value = false
                    errorMessage.value = it.message.toString()
                }, {})
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    fun sendVerificationCode(orgId: String, accessToken: String, userName: String) {
        isLoading.value = true
        try {
            dm.sendVerificationCode(orgId, accessToken, userName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    updateVerificationCode.value = it
                }, {
                    isLoading.value = false
                    errorMessage.value = it.message.toString()
                }, {})
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    fun updateDomainSettings(orgId: String, domain: String) {
        isLoading.value = true
        try {
            dm.updateDomainSettings(orgId, domain)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    navigateToDashboard.value = true
                }, {
                    isLoading.value = false
                    errorMessage.value = it.message.toString()
                }, {})
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    /**
     * Reads the database on the calling thread, so it must not be called on the main thread.
     */
    fun getTwoFactAuthSettings(db: AppDatabase, domain: String, userName: String): TwoFactorAuthSettingsFile? {
        return dm.getTwoFactAUthSettings(db, domain, userName)
    }
}
