/*
 * Loads the names of courses that have offline assets from the database through DataManager. The
 * query runs on an IO thread and its result is published to courses on the main thread. isLoading
 * is set around the query, and any error's message goes to errorMessage. Only one subscription is
 * held at a time. deleteAssetCourse only forwards to DataManager, so callers query again to see
 * the change.
 */
package com.sap.litmos.features.offlineAssets.OfflineAssetsFolder

import androidx.lifecycle.MutableLiveData

import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class OfflineAssetsFolderViewModel : BaseViewModel() {
    var dm = DataManager(NetworkServiceManager())

    val courses = MutableLiveData<List<String>>()
    // The query never completes, so it is disposed when it is replaced or the view model is cleared.
    private var disposable: Disposable? = null

    fun getAssetCourses(db: AppDatabase) {
        isLoading.value = true
        // Disposing first stops an earlier query from writing into courses after the new one
        // starts.
        disposable?.dispose()
        disposable = dm.getAssetCourses(db)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    isLoading.value = false
                    courses.value = (it)
                }, Consumer {
                    isLoading.value = false
                    // A throwable without a message yields the text null here, because the
                    // nullable message is converted with toString.
                    errorMessage.value = it.message.toString()
                }, Action {

                })
    }

    fun deleteAssetCourse(db: AppDatabase, courseName: String) {
        dm.deleteAssetCourse(db, courseName)
    }

    override fun onCleared() {
        disposable?.dispose()
    }
}
