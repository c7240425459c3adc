/*
 * Posts a video assessment for a module and course through DataManager and publishes the server
 * response through videoPosted. The work runs on an IO thread and results are observed on the main
 * thread; isLoading is never touched here.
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

class SyrovikViewModel : BaseViewModel() {

    var dm: DataManager = DataManager(NetworkServiceManager())
    val videoPosted = MutableLiveData<CommonResponse>()

    fun postVideoAssessment(orgId: String, accessToken: String, moduleId: String, courseId: String, videoId: String) {
        try {
            dm.postVideoAssessment(orgId, accessToken, moduleId, courseId, videoId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (!TextUtils.isEmpty(response.message) && response.message == "invalid_token") {
                        isNavigateToLogin.value = true
                    } else {
                        videoPosted.value = response
                    }

                }, { error ->
                    errorMessage.value = error.message.toString()
                }, {
                })
        } catch (e: UndeliverableException) {
            // Reached only by exceptions raised while subscribing, not by stream errors, which the
            // error callback turns into errorMessage.
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }
}
