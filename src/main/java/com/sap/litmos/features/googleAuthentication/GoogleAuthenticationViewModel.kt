package com.sap.litmos.features.googleAuthentication

import androidx.lifecycle.MutableLiveData

import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.TwoFactorAuthSettingsFile
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

class GoogleAuthenticationViewModel : BaseViewModel() {
    var dm = DataManager(NetworkServiceManager())
    val navigateToDashboard = MutableLiveData<Boolean>()
    val saveLoginCount = MutableLiveData<Int>()

    /**
     * Checks an authenticator code with the user's key. As for e-mailed and texted codes, only the
     * message "Valid Code" opens the dashboard; any other message is shown as an error.
     */
    fun onContinueClick(orgId: String, accessToken: String, userName: String, code: String, token: String, key: String) {
        isLoading.value = true
        try {
            dm.verifyGoogleAuthentication(orgId, accessToken, userName, code, token, key)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    saveLoginCount.value = 0
                    if (it.message == "Valid Code")
                        navigateToDashboard.value = true
                    else
                        errorMessage.value = it.message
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

    fun insertTwoFactAuthSettings(twoFactAuthFile: TwoFactorAuthSettingsFile, db: AppDatabase) {
        dm.insertTwoFactAuthSettings(twoFactAuthFile, db)
    }
}
