/*
 * Loads the names of offline courses from the local database through DataManager and publishes
 * each emitted list to courses, setting isLoading and errorMessage from BaseViewModel around it. A
 * single subscription is held in disposable: every getCourses call drops the previous one first,
 * and onCleared drops the last. deleteCourse passes the course straight to DataManager and returns
 * nothing.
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

class OfflineVideoFolderViewModel : BaseViewModel() {

    var dm =  DataManager(NetworkServiceManager())

    val courses : MutableLiveData<List<String>> = MutableLiveData()
    // The query never completes, so it is disposed when it is replaced or the view model is cleared.
    private var disposable: Disposable? = null
    fun getCourses(db: AppDatabase){
        isLoading.value = true
        disposable?.dispose()
        // Subscribing on the IO thread keeps the database read off the main thread. Results are
        // observed on the main thread, which setting LiveData.value requires.
        disposable = dm.getCourses(db)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({coursesName->
                            isLoading.value = false
                            courses.value = coursesName
            },{e->
                             isLoading.value = false
                             errorMessage.value = e.message.toString()
            },{})
    }

    fun deleteCourse(db: AppDatabase, courseName: String) {
        dm.deleteCourse(db, courseName)
    }

    override fun onCleared() {
        disposable?.dispose()
    }
}
