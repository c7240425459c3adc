/*
 * Sends a logout request through DataManager and reports the result through LiveData that a screen
 * observes. The request runs on an IO thread and its result arrives on the main thread. There the
 * response message decides which of isNavigateToLogin, errorMessage or this class's logout field
 * receives it.
 */
package com.sap.litmos.features.webscreens

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.model.CommonResponse
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

class MainViewModel : BaseViewModel() {

    var dm = DataManager(NetworkServiceManager())
    val logout = MutableLiveData<CommonResponse>()

    /**
     * isLoading is set before subscribing and cleared in both the success and the error callback,
     * so a spinner bound to it closes whether the request succeeds or fails.
     */
    fun logout(orgId: String,accessToken: String, token: HashMap<String, String>) {
        isLoading.value = true
        try {
            dm.logout(orgId,accessToken,token)
                . observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    isLoading.value = false
                    // Example: message "invalid_token" sends the user to login, and "Log out
                    // Failed" becomes error text. Any other message, null or empty included, posts
                    // the whole response to logout.
                    if (!TextUtils.isEmpty(response.message) && response.message == "invalid_token"){
                        isNavigateToLogin.value = true
                    }
                    else if (!TextUtils.isEmpty(response.message) && response.message == "Log out Failed"){
                        errorMessage.value= response.message
                    } else {
                        logout.value = response
                    }
                }, { error ->
                    isLoading.value = false
                    errorMessage.value= error.message.toString()
                }, {
                })
        } catch (e: UndeliverableException) {
            // Only exceptions thrown while the subscription is being set up reach this catch;
            // failures inside the stream go to the error callback above.
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }
}
