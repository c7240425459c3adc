/*
 * Holds the downloaded-video list for one course and forwards playback-position, cancel, delete
 * and duration calls to a DataManager. getVideosForCourse subscribes on the io scheduler, delivers
 * on the main thread into files and the inherited isLoading and errorMessage LiveData, and keeps
 * at most one such subscription. The other methods pass their arguments straight to DataManager.
 */
package com.sap.litmos.features.offlinevideos

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.DownloadFile
import com.sap.litmos.data.local.VideoDuration
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

class OfflineVideosViewModel : BaseViewModel() {
    /**
     * Each view model builds its own DataManager over a new NetworkServiceManager.
     */
    var dm: DataManager = DataManager(NetworkServiceManager())
    val files: MutableLiveData<List<DownloadFile>> = MutableLiveData()
    // The query never completes, so it is disposed when it is replaced or the view model is cleared.
    private var disposable: Disposable? = null
    fun getVideosForCourse(db: AppDatabase, courseName: String) {
        // Cleared again by the first emission or by an error.
        isLoading.value = true
        // Drops the previous course query so an older query cannot overwrite files after a newer
        // one starts.
        disposable?.dispose()
        disposable = dm.getVideosForCourse(db, courseName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t: List<DownloadFile> ->
                    isLoading.value = false
                    files.value = t
                }, { t: Throwable ->
                    isLoading.value = false
                    // A throwable with no message turns into the text "null" through toString().
                    errorMessage.value = t.message.toString()
                }) {

                }
    }

    /**
     * Results arrive on the main thread; a non-empty message equal to "invalid_token" sends the
     * user to login, and any other message is ignored.
     */
    fun getVideoCurrentPlayPosition(orgId: String, accessToken: String, moduleId: String, courseId: String,
                                    videoCurrentPlayPosition: Int, videoTotalDuration: Int, videoDuration: VideoDuration, db: AppDatabase) {
        try {
            dm.getVideoCurrentPlayPosition(orgId, accessToken, moduleId, courseId, videoCurrentPlayPosition, videoTotalDuration, videoDuration, db)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        isLoading.value = false
                        if (!TextUtils.isEmpty(it.message)) {
                            if (it.message.equals("invalid_token"))
                                isNavigateToLogin.value = true
                        }
                    }, {
                        isLoading.value = false
                        errorMessage.value = it.message.toString()
                    }) {
                    }
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    fun cancelVideo(db: AppDatabase, videopath: String, file: DownloadFile) {
        // Flags the file as cancelled before DataManager receives it.
        file.isCancel = true
        dm.cancelVideo(db, videopath, file)
    }

    fun deleteVideo(db: AppDatabase, videoPath: String) {
        dm.deleteVideo(db, videoPath)
    }

    fun insertVideoDuration(db: AppDatabase, durationObj: VideoDuration) {
        dm.insertVideoDuration(db, durationObj)
    }

    override fun onCleared() {
        // Stops the course query, which otherwise stays subscribed after the view model is gone.
        disposable?.dispose()
    }
}
