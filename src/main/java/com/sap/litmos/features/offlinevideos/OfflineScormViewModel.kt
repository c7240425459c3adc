/*
 * Gives a view the SCORM package operations on the local database and the server as LiveData,
 * passing each call on to the DataManager in dm. Queries and uploads run on the io scheduler and
 * deliver on the main thread, where they set isLoading, errorMessage and the scormfiles or
 * scormfile values. getScormFilesForCourse keeps one live subscription at a time, and onCleared
 * ends it. The server calls take credentials and URLs from SharedPrefManager or from their
 * arguments, and only sendScormRuntimeXml points the client back at the API base URL afterwards.
 */
package com.sap.litmos.features.offlinevideos

import androidx.lifecycle.MutableLiveData
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.DownloadScormFile
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel
import com.sap.litmos.utils.SharedPrefManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

class OfflineScormViewModel : BaseViewModel() {
    var dm = DataManager(NetworkServiceManager())

    val scormfiles = MutableLiveData<List<DownloadScormFile>>()
    val scormfile = MutableLiveData<Boolean>()
    // The query never completes, so it is disposed when it is replaced or the view model is cleared.
    private var disposable: Disposable? = null

    fun getScormFilesForCourse(db: AppDatabase, courseName: String) {
        isLoading.value = true
        // Disposing the earlier subscription first means that after a switch of course only the
        // newest query posts into scormfiles.
        disposable?.dispose()
        disposable = dm.getScormForCourse(db, courseName)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { list ->
                    isLoading.value = false
                    // Each emission replaces the whole list, so observers redraw from it rather
                    // than merging.
                    scormfiles.value = list
                },
                { e ->
                    isLoading.value = false
                    // When e.message is null, toString yields the text "null", not an empty
                    // message.
                    errorMessage.value = e.message.toString()
                }
                ,
                { //on complete
                })
    }

    fun deleteScorm(
        db: AppDatabase,
        scormPath: String
    ) {
        dm.deleteScorm(db, scormPath)
    }

    fun cancelScorm(
        db: AppDatabase, scormPath: String,
        file: DownloadScormFile) {
        // The flag is set on the passed object before it is handed over, so any other holder of
        // that object also sees it as cancelled.
        file.isCancel = true
        dm.cancelScorm(db, scormPath, file)
    }

    fun updateRuntimeXmlFile(runtimeXml:String,scormId: String,db: AppDatabase):DownloadScormFile{
      return dm.updateRuntimeXmlFile(runtimeXml,scormId,db)
    }

    fun updateConfigurationFile(config:String,filepath: String){
        dm.updateConfigurationFile(config,filepath)
    }
    /*
    Sends the SCORM runtime XML of the given file to the server.
    * */
    fun sendScormRuntimeXml(
        prefManager: SharedPrefManager,
        downloadFile: DownloadScormFile,
        db: AppDatabase
    ) {

        val organisationId = prefManager.getOrgId
        val accessToken = prefManager.getAccessToken
        val baseUrl = prefManager.getBaseUrl
        val apiUrl = prefManager.getBaseApi
        // isLoading is raised before the null check, so the else branch has to lower it again.
        isLoading.value = true

        // All four values must be present. If any is missing, no request is made and the user is
        // asked to log in again.
        if (organisationId != null && accessToken != null && baseUrl != null
            && apiUrl != null) {
            try {
                // Only an UndeliverableException thrown while the stream is built or subscribed is
                // caught here. Errors from the request itself go to the error callback below.
                dm.sendScormRuntimeXML(
                    organisationId, accessToken, downloadFile, db, baseUrl
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        { response ->
                            isLoading.value = false
                        },
                        { e ->
                            dm.network!!.changeApiBaseUrl(apiUrl)
                            dm.setFactory(dm.network!!.rxClientFactory)
                            isLoading.value = false
                            errorMessage.value = e.message.toString()
                        }
                        ,
                        { //on complete
                            // The client is pointed back at apiUrl and its factory is rebuilt, on
                            // completion as on an error.
                            dm.network!!.changeApiBaseUrl(apiUrl)
                            dm.setFactory(dm.network!!.rxClientFactory)
                        })
            } catch (e: UndeliverableException) {
                errorMessage.value = "Failed, please clean up device storage to continue"
            }
        } else {
            println("OfflineScorm:  OrgID or accessToken or baseUrl or apiUrl was null")
            isLoading.value = false
            errorMessage.value = "Failed to send the results, please log in again"
        }
    }

    /**
     * Unlike sendScormRuntimeXml, the credentials and base URL arrive as arguments and are used
     * without a null check.
     */
    fun downloadScormScriptFile(
        organisationId: String,
        accessToken: String,
        downloadFile: DownloadScormFile,
        db: AppDatabase,
        baseUrl: String
    ) {
        isLoading.value = true
        try {
            dm.downloadScormScriptFile(
                organisationId, accessToken, downloadFile, db, baseUrl
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { response ->
                        isLoading.value = false

                    },
                    { e ->
                        isLoading.value = false
                        // scormfile turns true on error as well as on completion, so an observer
                        // learns only that the attempt has ended, not whether it succeeded.
                        scormfile.value = true
                        errorMessage.value = e.message.toString()
                    }
                    ,
                    { //on complete
                        isLoading.value = false
                        scormfile.value = true
                    })
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    fun updateRunTimeXmlSync(
        downloadFile: DownloadScormFile,
        db: AppDatabase,
        isSynced: Boolean
    ) {
        dm.updateRunTimeXmlSync(downloadFile, db, isSynced)
    }

    /**
     * Only the course query is held in a field, so it is the only subscription ended here.
     */
    override fun onCleared() {
        disposable?.dispose()
    }
}
