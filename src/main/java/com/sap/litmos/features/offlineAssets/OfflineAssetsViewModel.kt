/*
 * Loads the asset files stored for one course through DataManager. The query runs on an IO thread
 * and each result is published to files on the main thread, while isLoading and errorMessage
 * follow the outcome. Each call to getAssetsForCourse disposes the previous subscription, so only
 * the latest course's query feeds files. cancelAsset and deleteAsset forward single-file changes
 * to DataManager.
 */
package com.sap.litmos.features.offlineAssets

import androidx.lifecycle.MutableLiveData

import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.AssetFile
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class OfflineAssetsViewModel : BaseViewModel() {
    var dm = DataManager(NetworkServiceManager())

    val files = MutableLiveData<List<AssetFile>>()
    // The query never completes, so it is disposed when it is replaced or the view model is cleared.
    private var disposable: Disposable? = null

    fun getAssetsForCourse(db: AppDatabase, courseName: String) {
        isLoading.value = true
        disposable?.dispose()
        // Switching to another course name replaces the subscription, so files only ever reflects
        // the last requested course.
        disposable = dm.getAssetsForCourse(db, courseName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    isLoading.value = false
                    files.value = (it)
                }, Consumer {
                    isLoading.value = false
                    // A throwable without a message yields the text null here, because the
                    // nullable message is converted with toString.
                    errorMessage.value = it.message.toString()
                }, Action {

                })
    }

    fun cancelAsset(db: AppDatabase, assetPath: String, file: AssetFile) {
        // The flag is set on the caller's own AssetFile object before DataManager receives it.
        // Anything still holding that object sees the cancellation at once.
        file.isCancel = true
        dm.cancelAsset(db,assetPath,file)
    }

    fun deleteAsset(db: AppDatabase, assetPath: String) {
        dm.deleteAsset(db,assetPath)
    }

    override fun onCleared() {
        disposable?.dispose()
    }
}
