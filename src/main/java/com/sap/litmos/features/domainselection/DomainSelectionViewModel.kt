/*
 * Runs domain selection as two requests. getRegion posts the region for a typed domain to region,
 * then onContinueClick fetches that domain's settings and posts them to navigateToLogin when they
 * carry an organisation id. Both requests share isLoading, errorCode and errorMessage from
 * BaseViewModel, which the screen observes. Each request runs on the io scheduler and delivers its
 * result on the main thread.
 */
package com.sap.litmos.features.domainselection

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData

import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.model.DomainSelectionResponse
import com.sap.litmos.data.model.RegionResponse
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

class DomainSelectionViewModel : BaseViewModel() {
    /**
     * It is a var, so another DataManager can be set before the calls are made.
     */
    var dm = DataManager(NetworkServiceManager())
    val region = MutableLiveData<RegionResponse>()
    val navigateToLogin = MutableLiveData<DomainSelectionResponse>()

    /**
     * Asks the region endpoint at url where the domain lives. An empty domain gives code 2
     * (enter_valid_domain) and no request.
     */
    fun getRegion(domain: String, url: String) {
        if (TextUtils.isEmpty(domain)) {
            errorCode.value = 2
            return
        }
        isLoading.value = true
        try {
            // observeOn brings results to the main thread, where LiveData values may be set, and
            // subscribeOn still moves the request to io despite its place in the chain.
            dm.getRegion(domain, url)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    region.value = it
                }, {
                    isLoading.value = false
                    // A failure without a message shows the text "null".
                    errorMessage.value = it.message.toString()
                }, {})
        } catch (e: UndeliverableException) {
            // Only an exception thrown while subscribing lands here; request failures go to the
            // error handler above.
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    /**
     * Fetches the domain's settings from the region's base URL. Settings without an organisation
     * id mean the domain is unknown, and their message is shown instead of going on to login.
     */
    fun onContinueClick(domain: String, baseUrl: String) {
        if (TextUtils.isEmpty(domain)) {
            errorCode.value = 2
            return
        }
        isLoading.value = true
        try {
            dm.getDomainSettings(domain, baseUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    // isEmpty is true for both a null and an empty orgId.
                    if (TextUtils.isEmpty(it.orgId)) {
                        errorMessage.value = it.message.toString()
                    } else {
                        navigateToLogin.value = it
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
