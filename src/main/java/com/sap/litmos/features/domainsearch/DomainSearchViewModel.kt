/*
 * Validates an email address and asks DataManager to search for its domains, reporting back
 * through LiveData. For a valid address, it sets isLoading and runs the request on the io
 * scheduler. Results arrive on the main thread, where both outcomes clear isLoading: success sets
 * navigateToDomain, and failure sets errorMessage. An invalid address only sets errorCode to 1.
 */
package com.sap.litmos.features.domainsearch

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

class DomainSearchViewModel : BaseViewModel() {

    var dm = DataManager(NetworkServiceManager())
    val navigateToDomain = MutableLiveData<Boolean>()
    /** The search in flight, disposed when the view model is cleared. */
    private val disposables = CompositeDisposable()

    override fun onCleared() {
        // Clearing disposes the subscription, so late results do not write to LiveData after the
        // view model ends.
        disposables.clear()
    }


    fun onSearchClick(emailAddress: String) {
        if (isValidEmail(emailAddress)) {
            this.isLoading.value = true
            try {
                disposables.add(dm.searchDomains(emailAddress).observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ response ->
                            this.isLoading.value = false

                            // The response content is unused; any emission triggers navigation.
                            this.navigateToDomain.value = true

                        }, { e ->
                            this.isLoading.value = false
                            this.errorMessage.value = e.message.toString()
                        }) {

                        })
            } catch (e: UndeliverableException) {
                errorMessage.value = "Failed, please clean up device storage to continue"
            }


        } else {
            this.errorCode.value = 1
        }
    }

    fun isValidEmail(target: CharSequence): Boolean {
        // Both checks must pass: an empty string is false, and "a@b" fails the pattern, so either
        // one sets errorCode to 1.
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

}
