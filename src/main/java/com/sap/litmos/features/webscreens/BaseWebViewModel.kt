/*
 * Runs the web screens' calendar and offline-download flows. Each public method starts an RxJava
 * chain on dm that runs on the io scheduler and reports on the main thread, turning the outcome
 * into LiveData values for observers. The three network lookups read the body as its first JSON
 * token: a mapped object becomes a result, while an object that fails to map is read as an error
 * reply whose "invalid_token" message asks for login. The check methods look up a stored row
 * first: a row at 100 percent or more is reported as already downloaded, a partial module or asset
 * row resumes with a byte range, and the completion callback starts a fresh download. The getLive
 * watchers follow stored rows through liveWatchers until onCleared; checkIfScormDownloaded must
 * store prefManager before getLiveScormFile can start a script download.
 */
package com.sap.litmos.features.webscreens

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.AssetFile
import com.sap.litmos.data.local.DownloadFile
import com.sap.litmos.data.local.DownloadScormFile
import com.sap.litmos.data.model.AssetFileResponse
import com.sap.litmos.data.model.CalendarResponse
import com.sap.litmos.data.model.CommonResponse
import com.sap.litmos.data.model.OfflineModuleResponse
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel
import com.sap.litmos.utils.SharedPrefManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class BaseWebViewModel: BaseViewModel() {
    /**
     * Built with its own NetworkServiceManager; downloadScormScriptFile moves that manager to
     * another base URL and back, so any other call made through dm while a script fetch runs uses
     * whichever base is current.
     */
    var dm: DataManager = DataManager(NetworkServiceManager())
    val calendarEvents = MutableLiveData<List<CalendarResponse>>()
    /**
     * Set by getDownloadUrl for any filetype other than "Scorm"; the Scorm case goes to
     * downloadScormObj instead.
     */
    val downloadObj = MutableLiveData<DownloadFile>()
    val assetdownloadObj = MutableLiveData<AssetFile>()
    val downloadScormObj = MutableLiveData<DownloadScormFile>()
    /**
     * Set to true by all three check methods when a stored row reports percentDownloaded of 100 or
     * more.
     */
    val fileAlreadyDownloaded = MutableLiveData<Boolean>()
    /**
     * Raised by download, downloadAsset, resumeDownload, resumeAssetDownload and downloadScorm
     * before their request is subscribed, so it marks the start and not the end.
     */
    val fileDownloadStarted = MutableLiveData<Boolean>()
    /**
     * Null until checkIfScormDownloaded stores one.
     */
    var prefManager: SharedPrefManager? = null
    // The live rows' watchers never complete on their own, so they end with the view model
    private val liveWatchers = CompositeDisposable()

    override fun onCleared() {
        // Disposes the watchers added by getLiveDownloadFile, getLiveAssetFile and
        // getLiveScormFile, so their row updates stop reaching the LiveData.
        liveWatchers.clear()
    }

    fun getCalendar(
        orgId: String, accessToken: String,
        moduleId: String
    ) {
        // Set back to false in both the value and the error callback.
        isLoading.value = true
        try {
         // subscribeOn moves the request to the io scheduler whatever its position in the chain,
         // and observeOn brings the callbacks to the main thread, where LiveData.value may be set
         // directly.
         dm.getCalendar(orgId, accessToken, moduleId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({ response ->
            isLoading.value = false
            if (response.body() != null) {
                // ResponseBody.string() consumes the stream, so the text is read once and kept in
                // jsonBody.
                val jsonBody = response.body()!!.string()
                // nextValue gives a JSONArray for text starting with '[' and a JSONObject for '{';
                // any other value, such as a bare string or number, matches neither branch and
                // only isLoading changes.
                val jsonAsAny =  JSONTokener(jsonBody).nextValue()
                when (jsonAsAny) {
                    is JSONArray -> {
                        val gson: Gson =
                            GsonBuilder().create()
                        // The array is turned back into text with toString so Gson can map it,
                        // e.g. two event objects become a two-element list in calendarEvents.
                        val events: Array<CalendarResponse> =
                            gson.fromJson(jsonAsAny.toString(), Array<CalendarResponse>::class.java)
                        calendarEvents.value = events.toList()
                    }
                    is JSONObject -> {
                        val gson: Gson =
                            GsonBuilder().create()
                        val responseError: CommonResponse =
                            gson.fromJson(jsonAsAny.toString(), CommonResponse::class.java)
                        // Only the exact message "invalid_token" asks for login; any other message
                        // leaves every output except isLoading unchanged.
                        if (!TextUtils.isEmpty(responseError.message) && responseError.message.equals("invalid_token")) {
                            isNavigateToLogin.value = true
                        }
                    }
                }

            } else if (response.body() == null && response.code() == 500) {
                // Reached only with no body and status 500; a bodyless 404, for example, sets
                // nothing besides isLoading.
                errorMessage.value="Internal server error, please try again"
            }
        }, { error ->
            isLoading.value = false
            // When the error carries no message, toString() on the null message gives the text
            // "null".
            errorMessage.value=error.message.toString()
        }, {
        })
        } catch (e: UndeliverableException) {
            // Only an UndeliverableException thrown while subscribe is called lands here, and it
            // always shows the storage clean-up prompt.
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    /**
     * Asks for a module's offline media and emits a DownloadScormFile or a DownloadFile, taking
     * moduleId, courseName and courseId from the arguments and the other fields from the reply.
     */
    fun getDownloadUrl(
        orgId: String, accessToken: String,
        moduleId: String, courseName: String,
        courseId: String
    ) {
        isLoading.value = true
        try {
        dm.getDownloadUrl(orgId, accessToken, moduleId, courseId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({ response ->
            isLoading.value = false
            if (response.body() != null) {
                val jsonBody = response.body()!!.string()
                val jsonAsAny =  JSONTokener(jsonBody).nextValue()
                when (jsonAsAny) {
                    is JSONArray -> {
                    }
                    is JSONObject -> {
                        try {
                            val gson: Gson = GsonBuilder().create()
                            // Any exception while mapping or copying fields goes to the catch
                            // below, which reads the same JSON object again as a CommonResponse
                            // error.
                            val offlineModuleResponse: OfflineModuleResponse =
                                gson.fromJson(jsonAsAny.toString(), OfflineModuleResponse::class.java)
                            // The comparison is case-sensitive: "scorm" or a null filetype takes
                            // the plain DownloadFile path.
                            if(offlineModuleResponse.filetype.equals("Scorm")){
                                val download = DownloadScormFile()
                                download.serverUrl = offlineModuleResponse.mediaUrl
                                download.moduleId = moduleId
                                download.packageId = offlineModuleResponse.packageId
                                download.courseName = courseName
                                download.fileName = offlineModuleResponse.title
                                download.userId = offlineModuleResponse.userId.toLong()
                                download.scormId = offlineModuleResponse.scormId
                                download.scormDescription = offlineModuleResponse.description
                                download.packageName = offlineModuleResponse.packageName
                                download.registrationId = offlineModuleResponse.registerationId
                                download.courseId = courseId
                                downloadScormObj.value =  download
                            }
                            else {
                                val download = DownloadFile()
                                download.serverUrl = offlineModuleResponse.mediaUrl
                                download.moduleId = moduleId
                                download.courseName = courseName
                                download.courseId = courseId
                                download.fileName = offlineModuleResponse.title
                                downloadObj.value = download
                            }
                        }catch (e:Exception) {
                            val gson: Gson =
                                GsonBuilder().create()
                            val responseError: CommonResponse =
                                gson.fromJson(jsonAsAny.toString(), CommonResponse::class.java)
                            if (!TextUtils.isEmpty(responseError.message) && responseError.message.equals("invalid_token")) {
                                isNavigateToLogin.value = true
                            }
                        }
                    }
                }
            } else if (response.body() == null && response.code() == 500) {
                errorMessage.value="Internal server error, please try again"
            }

        }, { error ->
            isLoading.value = false
            errorMessage.value= error.message.toString()
        }, {
        })
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    /**
     * Follows the same parse flow as getDownloadUrl for one asset, emitting an AssetFile whose
     * fileName is the server's original file name and whose assetId comes from the argument.
     */
    fun getAssetDownloadUrl(
        orgId: String, accessToken: String,
        assetId: String, courseName: String
    ) {
        isLoading.value = true
        try {
        dm.getAssetDownloadUrl(orgId, accessToken, assetId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({ response ->
            isLoading.value = false
            if (response.body() != null) {
                val jsonBody = response.body()!!.string()
                val jsonAsAny =  JSONTokener(jsonBody).nextValue()
                when (jsonAsAny) {
                    is JSONArray -> {
                    }
                    is JSONObject -> {
                        try {
                            val gson: Gson = GsonBuilder().create()
                            val assetFileResponse: AssetFileResponse =
                                gson.fromJson(jsonAsAny.toString(), AssetFileResponse::class.java)
                            val asset =  AssetFile()
                            asset.serverUrl = assetFileResponse.contentFileURL
                            asset.courseName = courseName
                            asset.assetId = assetId
                            asset.fileType = assetFileResponse.fileType
                            asset.mimeType = assetFileResponse.mimeType
                            asset.fileName = assetFileResponse.originalFileName
                            assetdownloadObj.value = asset
                        }catch (e:Exception) {
                            val gson: Gson =
                                GsonBuilder().create()
                            val responseError: CommonResponse =
                                gson.fromJson(jsonAsAny.toString(), CommonResponse::class.java)
                            if (!TextUtils.isEmpty(responseError.message) && responseError.message.equals("invalid_token")) {
                                isNavigateToLogin.value = true
                            }
                        }
                    }
                }
            } else if (response.body() == null && response.code() == 500) {
                errorMessage.value="Internal server error, please try again"
            }

        }, { error ->
            isLoading.value = false
            errorMessage.value= error.message.toString()
        }, {
        })
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    /**
     * Watches the stored row keyed by moduleId, courseName and fileName; all three must be
     * non-null, or !! throws before anything is subscribed.
     */
    fun getLiveDownloadFile(
        organisationId: String, accessToken: String,
        db: AppDatabase, downloadFile: DownloadFile
    ) {
        liveWatchers.add(dm.getLiveDownloadFile(db,
            downloadFile.moduleId!!, downloadFile.courseName!!, downloadFile.fileName!!
            ).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({
            // A row at 100 percent whose status is not yet "Download Complete" counts as finished;
            // once the status equals that text, further emissions do nothing.
            if( it.percentDownloaded!=null && it.percentDownloaded==100 && !it.status.equals("Download Complete")){
                fileDownloaded.value = true
                // This tests the downloadFile argument as it was when the watch began, not the
                // emitted row, so getCaptionsUrl runs only when the caller passed a file already
                // at 100 percent, with courseId and localFilePath non-null.
                if(downloadFile.percentDownloaded!=null && downloadFile.percentDownloaded==100) {
                    dm.getCaptionsUrl(
                        organisationId, accessToken, downloadFile.moduleId!!,
                        downloadFile.courseId!!, downloadFile.localFilePath!!, downloadFile, db
                    )
                }
                // println writes to standard output, which Android sends to logcat.
                println("Download: " + it.status + " " + it.percentDownloaded)
            }
        }, {
            errorMessage.value= it.message.toString()
        }, {
        }))
    }

    fun getLiveAssetFile(
        organisationId: String, accessToken: String,
        db: AppDatabase, assetFile: AssetFile
    ) {
        // Unlike getLiveDownloadFile, a missing key field here skips the watch without throwing.
        if(assetFile.assetId!=null
            && assetFile.courseName!=null && assetFile.fileName!=null) {
            liveWatchers.add(dm.getLiveAssetFile(db,
                assetFile.assetId!!, assetFile.courseName!!, assetFile.fileName!!
            ).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
                Schedulers.io()
            ).subscribe({
                // Uses the same finished test as getLiveDownloadFile, but requests nothing beyond
                // setting fileDownloaded.
                if (it.percentDownloaded != null && it.percentDownloaded == 100 && !it.status.equals(
                        "Download Complete"
                    )
                ) {
                    fileDownloaded.value = true
                    println("Download: " + it.status + " " + it.percentDownloaded)
                }
            }, {
                errorMessage.value = it.message.toString()
            }, {
            }))
        }
    }

    /**
     * Chooses between already downloaded, resume and fresh download by looking up the stored row
     * for downloadFile.
     */
    fun checkIfDownloaded(
        organisationId: String, accessToken: String,
        downloadFile: DownloadFile,
        db:AppDatabase
    ) {

        dm.getDownloadedFile(db, downloadFile).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({
            isLoading.value = false
            // percentDownloaded must be non-null on the stored row or !! throws; e.g. 100 marks
            // the file as already downloaded, while 40 resumes using the emitted row, whose
            // lengths form the range.
            if (it.percentDownloaded!! >= 100) {
                fileAlreadyDownloaded.value = true
            } else {
                resumeDownload(organisationId, accessToken, it,db)
            }
        }, { error ->
            isLoading.value = false
            errorMessage.value= error.message.toString()
        }, {
            // The completion callback, not the value callback, starts a fresh download of the
            // passed downloadFile.
            download(
                organisationId,
                accessToken,downloadFile,db
            )
        })
    }

    /**
     * Asset counterpart of checkIfDownloaded, with the same three outcomes for the stored
     * AssetFile row.
     */
    fun checkIfAssetDownloaded(
        organisationId: String, accessToken: String,
        assetFile: AssetFile,
        db:AppDatabase
    ) {

        dm.getAssetDownloadedFile(db, assetFile).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({
            isLoading.value = false
            if (it.percentDownloaded!! >= 100) {
                fileAlreadyDownloaded.value = true
            } else {
                resumeAssetDownload(organisationId, accessToken, it,db)
            }
        }, { error ->
            isLoading.value = false
            errorMessage.value= error.message.toString()
        }, {
            downloadAsset(
                organisationId,
                accessToken,assetFile,db
            )
        })
    }

    /**
     * The value callback is empty, so this method reports only the start, through
     * fileDownloadStarted, and failures, through errorMessage.
     */
    private fun download(
        organisationId: String,
        accessToken: String,
        downloadFile: DownloadFile,
        db:AppDatabase
    ) {
        fileDownloadStarted.value = true
        try {
        dm.downloadFile(organisationId, accessToken, downloadFile,db).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({
        }, { error ->
            isLoading.value = false
            errorMessage.value= error.message.toString()
        })
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    /**
     * Asset counterpart of download, reporting only the start and failures in the same way.
     */
    private fun downloadAsset(
        organisationId: String,
        accessToken: String,
        assetFile: AssetFile,
        db:AppDatabase
    ) {
        fileDownloadStarted.value = true
        try {
        dm.downloadAssetFile(organisationId, accessToken, assetFile,db).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({
        }, { error ->
            isLoading.value = false
            errorMessage.value= error.message.toString()
        })
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    private fun resumeDownload(
        organisationId: String,
        accessToken: String,
        downloadFile: DownloadFile,
        db:AppDatabase
    ) {
        // Built from the stored lengths, e.g. downloadedLength 4000 and totalLength 10000 give
        // "bytes 4000-10000/10000"; a null length appears as "null" in the text.
        val rangeHeader =
            "bytes " + downloadFile.downloadedLength + "-" + downloadFile.totalLength + "/" + downloadFile.totalLength
        fileDownloadStarted.value = true
        try {
        dm.resumeDownloadFile(organisationId, accessToken, downloadFile, rangeHeader,db).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(
                Schedulers.io()
            ).subscribe({
                isLoading.value = false
            }, { error ->
                isLoading.value = false
                errorMessage.value= error.message.toString()
            },{isLoading.value = false
                // Completion sets fileDownloaded here, whereas download sets nothing when its
                // chain completes.
                fileDownloaded.value = true})
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    private fun resumeAssetDownload(
        organisationId: String,
        accessToken: String,
        assetFile: AssetFile,
        db:AppDatabase
    ) {
        // Same range format as resumeDownload, taken from the stored asset lengths.
        val rangeHeader =
            "bytes " + assetFile.downloadedLength + "-" + assetFile.totalLength + "/" + assetFile.totalLength
        fileDownloadStarted.value = true
        try {
        dm.resumeAssetDownloadFile(organisationId, accessToken, assetFile, rangeHeader,db).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(
                Schedulers.io()
            ).subscribe({
                isLoading.value = false
            }, { error ->
                isLoading.value = false
                errorMessage.value= error.message.toString()
            },{isLoading.value = false
                fileDownloaded.value = true})
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    /**
     * Clears every output LiveData this class sets, plus fileDownloaded and errorMessage; since
     * LiveData hands its latest value to each new observer, this keeps observers attached later
     * from receiving an earlier result, while isLoading and isNavigateToLogin keep their values.
     */
    fun setDefaultValues(){
        fileDownloaded.value = false
        fileAlreadyDownloaded.value = false
        fileDownloadStarted.value = false
        downloadObj.value = null
        assetdownloadObj.value = null
        downloadScormObj.value = null
        calendarEvents.value = null
        errorMessage.value = null
    }

    /**
     * Each emission with the row at 100 percent and isConfirgurationSynced equal to false starts
     * another script download, until that flag changes; a null flag does not trigger one.
     */
    fun getLiveScormFile(db: AppDatabase, organisationId:String,accessToken: String,
                         moduleId: String, courseName: String, fileName: String) {
        liveWatchers.add(dm.getLiveScormFile(db, moduleId, courseName, fileName).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({
            if (it.percentDownloaded != null && it.percentDownloaded == 100 && it.isConfirgurationSynced==false
            ) {
                downloadScormScriptFile(organisationId, accessToken, it, db)
            }
        }, {
            errorMessage.value= it.message.toString()
        }, {
        }))
    }

    /**
     * A stored row below 100 percent only clears isLoading; unlike the module and asset checks,
     * there is no resume branch.
     */
    fun checkIfScormDownloaded(
        organisationId: String, accessToken: String,
        downloadFile: DownloadScormFile,
        db: AppDatabase,
        prefManager: SharedPrefManager
    ) {
        // Kept for downloadScormScriptFile, which reads prefManager with !!, so this call must
        // come before a watched row can trigger a script download.
        this.prefManager = prefManager
        dm.getDownloadedScormFile(db, downloadFile).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({
            isLoading.value = false
            if (it.percentDownloaded!! >= 100) {
                fileAlreadyDownloaded.value = true
            }
        }, { error ->
            isLoading.value = false
            errorMessage.value= error.message.toString()
        }, {
            downloadScorm(
                organisationId,
                accessToken, downloadFile, db
            )
        })
    }

    /**
     * Starts the full package download; its value callback only clears isLoading, and failures go
     * to errorMessage.
     */
    private fun downloadScorm(organisationId: String, accessToken: String,
                              downloadFile: DownloadScormFile, db: AppDatabase) {
        fileDownloadStarted.value = true
        try {
        dm.downloadScormFile(organisationId, accessToken, downloadFile,db).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({
            isLoading.value=false
        }, { error ->
            isLoading.value = false
            errorMessage.value= error.message.toString()
        })
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    /**
     * Reads getBaseUrl and getBaseApi with !!, so a null preference throws at that point instead
     * of reaching the request.
     */
    private fun downloadScormScriptFile(
        organisationId: String,
        accessToken: String,
        downloadFile: DownloadScormFile,
        db:AppDatabase
    ) {
        try {
        // The script download is given getBaseUrl. The error and completion callbacks below
        // restore the API base.
        dm.downloadScormScriptFile(organisationId, accessToken, downloadFile,db,
            prefManager!!.getBaseUrl!!).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()
        ).subscribe({
            isLoading.value = false
        }, { error ->
            dm.network!!.changeApiBaseUrl(prefManager!!.getBaseApi!!)
            // Hands dm the rxClientFactory read after the base change; the completion callback
            // below repeats the same two steps.
            dm.setFactory(dm.network!!.rxClientFactory)
            isLoading.value = false
            errorMessage.value= error.message.toString()
        },{
            // Switch the client back to the API base URL once the script files are fetched
            dm.network!!.changeApiBaseUrl(prefManager!!.getBaseApi!!)
            dm.setFactory(dm.network!!.rxClientFactory)
            isLoading.value = false
            // Completion also marks the SCORM file as downloaded for observers of fileDownloaded.
            fileDownloaded.value=true})
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }
}
