/*
 * Loads the names of offline SCORM courses from the local database through DataManager on an IO
 * thread and publishes each emitted list to scormCourse on the main thread, setting isLoading and
 * errorMessage from BaseViewModel around it. Only one subscription is held in disposable: each
 * getScormCourses call drops the previous one before subscribing again, and onCleared drops the
 * last. Deletion goes straight to DataManager, and nothing here observes its result.
 */
package com.sap.litmos.features.offlinevideos.OfflineVideoFolder

import androidx.lifecycle.MutableLiveData

import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OfflineScormFolderViewModel : BaseViewModel() {

      var dm =  DataManager(NetworkServiceManager())

    val scormCourse : MutableLiveData<List<String>> = MutableLiveData()
    // The query never completes, so it is disposed when it is replaced or the view model is cleared.
    private var disposable: Disposable? = null

    fun getScormCourses(db: AppDatabase){
        isLoading.value = true
        disposable?.dispose()
        disposable = dm.getScormCourses(db)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({scormCourseName->
                             isLoading.value = false
                             scormCourse.value = scormCourseName
            },{e->
                             isLoading.value = false
                             // When the error has no message, toString turns the null into the
                             // text "null".
                             errorMessage.value = e.message.toString()
            },{})
    }

    /**
     * Delete given course
     * @param db
     * @param fileName
     */
    fun deleteScormCourse(db: AppDatabase, fileName: String) {
        dm.deleteScormCourse(db, fileName)
    }

    override fun onCleared() {
        disposable?.dispose()
    }
}
