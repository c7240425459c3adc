/*
 * Connects the app to the platform's API and keeps its downloaded videos, assets and SCORM
 * packages on disk, with their progress in Room rows. Each download inserts its row when
 * subscribed, then saveBody streams the body into the row's file and reports progress through a
 * callback that updates the row. The getLive* Flowables watch those rows, and their watchers take
 * the next step once a row reaches 100 percent. The Retrofit services are shared state: setFactory
 * replaces all of them at once, so every later call goes to the base URL of the most recent
 * Retrofit. Room work runs off the main thread through inBackground (fire and forget) or now
 * (blocking for the answer).
 */
package com.milaro.mvvmtemplate.data

import android.os.Looper

import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.AssetFile
import com.sap.litmos.data.local.DownloadFile
import com.sap.litmos.data.local.DownloadScormFile
import com.sap.litmos.data.local.STATUS_DOWNLOADED
import com.sap.litmos.data.local.STATUS_DOWNLOADING
import com.sap.litmos.data.local.STATUS_DOWNLOADING_SCORM
import com.sap.litmos.data.local.TwoFactorAuthSettingsFile
import com.sap.litmos.data.local.VideoDuration
import com.sap.litmos.data.model.BodyResponse
import com.sap.litmos.data.model.CommonResponse
import com.sap.litmos.data.model.DomainSearchResponse
import com.sap.litmos.data.model.DomainSelectionResponse
import com.sap.litmos.data.model.LoginResponse
import com.sap.litmos.data.model.MessageFoldersResponse
import com.sap.litmos.data.model.RegionResponse
import com.sap.litmos.data.model.SubjectBodyResponse
import com.sap.litmos.data.model.TwoStepAuthenticationResponse
import com.sap.litmos.data.model.VerifyAuthenticationResponse
import com.sap.litmos.data.model.VerifyTokenResponse
import com.sap.litmos.data.model.VideoProgressResponse
import com.sap.litmos.data.remote.DomainSearchService
import com.sap.litmos.data.remote.DomainSelectionService
import com.sap.litmos.data.remote.LoginService
import com.sap.litmos.data.remote.MessagesService
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.data.remote.OfflineModuleService
import com.sap.litmos.data.remote.UserProfileService
import com.sap.litmos.data.remote.VideoProgressService
import com.sap.litmos.data.remote.WebService

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.RandomAccessFile
import java.net.URLConnection
import java.util.HashMap
import java.util.UUID
import java.util.zip.ZipInputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONTokener

import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

/**
 * The app's data layer: the platform's API through the Retrofit services of data/remote, the
 * download rows through Room, and the files behind them (videos and their captions, assets, SCORM
 * packages). A download streams into the row's localFilePath and keeps the row's progress current,
 * so the getLive* Flowables follow it.
 */
class DataManager(network: NetworkServiceManager) : DataInterface {
    /**
     * getDomainSettings, downloadScormScriptFile and sendScormRuntimeXML dereference this with !!,
     * so it must stay non-null for them. Each of them has it build a new Retrofit for another base
     * URL.
     */
    var network: NetworkServiceManager? = network

    /**
     * These eight services are lateinit. The init block fills them through setFactory before any
     * method can be called.
     */
    private lateinit var loginService: LoginService
    private lateinit var domainSearchService: DomainSearchService
    private lateinit var domainSelectionService: DomainSelectionService
    private lateinit var messagesService: MessagesService
    private lateinit var userProfileService: UserProfileService
    private lateinit var offlineModuleService: OfflineModuleService
    private lateinit var videoProgressService: VideoProgressService
    private lateinit var webService: WebService

    /**
     * Binds every service to the manager's starting Retrofit, which is the default base URL
     * followed by "v2/mobile/".
     */
    init {
        setFactory(network.rxClientFactory)
    }

    /** The services stay bound to the Retrofit they came from, so a base URL change makes them anew. */
    fun setFactory(retrofit: Retrofit) {
        // All eight are replaced together. Any call made after this, on any service, goes to this
        // Retrofit's base URL until setFactory runs again.
        loginService = retrofit.create(LoginService::class.java)
        domainSearchService = retrofit.create(DomainSearchService::class.java)
        domainSelectionService = retrofit.create(DomainSelectionService::class.java)
        messagesService = retrofit.create(MessagesService::class.java)
        userProfileService = retrofit.create(UserProfileService::class.java)
        offlineModuleService = retrofit.create(OfflineModuleService::class.java)
        videoProgressService = retrofit.create(VideoProgressService::class.java)
        webService = retrofit.create(WebService::class.java)
    }

    // Sign-in and domains

    override fun login(orgId: String, email: String, password: String): Observable<LoginResponse> =
        loginService.login(orgId, email, password)

    /**
     * Pass-throughs like this one hand back the service's Observable as it is, so subscribing,
     * threading and error handling are left to the caller.
     */
    override fun searchDomains(email: String): Observable<DomainSearchResponse> =
        domainSearchService.searchDomains(email)

    /**
     * Logout goes through webService, not loginService, but both are bound to the same Retrofit by
     * setFactory.
     */
    override fun logout(organisationId: String, accessToken: String, token: HashMap<String, String>): Observable<CommonResponse> =
        webService.logout(organisationId, accessToken, token)

    override fun getTwoFactorAuthentication(orgId: String, accessToken: String): Observable<TwoStepAuthenticationResponse> =
        loginService.GetTwoFactorAuthentication(orgId, accessToken)

    override fun verifyAccessToken(orgId: String, accessToken: String): Observable<VerifyTokenResponse> =
        loginService.verifyAccessToken(orgId, accessToken)

    override fun sendVerificationCode(orgId: String, accessToken: String, userName: String): Observable<VerifyAuthenticationResponse> =
        loginService.SendVerificationCode(orgId, accessToken, userName)

    override fun verifyTwoFactorAuthentication(orgId: String, accessToken: String, userName: String, code: String, token: String): Observable<VerifyAuthenticationResponse> =
        loginService.verifyTwoFactorAuthentication(orgId, accessToken, userName, code, token)

    override fun verifyGoogleAuthentication(orgId: String, accessToken: String, userName: String, code: String, token: String, key: String): Observable<VerifyAuthenticationResponse> =
        loginService.verifyGoogleAuthentication(orgId, accessToken, userName, code, token, key)

    /**
     * This write is not awaited: the call returns before the row is stored, and a failure is only
     * printed.
     */
    override fun insertTwoFactAuthSettings(twoFactAuthFile: TwoFactorAuthSettingsFile, db: AppDatabase) =
        inBackground { db.daoAccess().insertTwoFactAuthSettings(twoFactAuthFile) }

    /** No stored settings read as the defaults: no two-step required, no expiry date. */
    override fun getTwoFactAUthSettings(db: AppDatabase, domain: String, userName: String): TwoFactorAuthSettingsFile =
        now { db.daoAccess().getTwoFactAuthSettings(domain, userName) ?: TwoFactorAuthSettingsFile() }

    /**
     * The service takes url before domain, which is the reverse of this method's parameter order.
     */
    override fun getRegion(domain: String, url: String): Observable<RegionResponse> =
        domainSelectionService.getDomainRegion(url, domain)

    /** Asks the region's API (url) for the domain's settings. */
    override fun getDomainSettings(domain: String, url: String): Observable<DomainSelectionResponse> =
        network!!.changeApiBaseUrl(url).create(DomainSelectionService::class.java).getDomainSettings(domain)

    /**
     * This goes through loginService, so it uses whatever base URL the last setFactory call bound.
     */
    override fun updateDomainSettings(orgId: String, domain: String): Observable<DomainSelectionResponse> =
        loginService.updateDomainSettings(orgId, domain)

    // Messages

    override fun getMessageCount(organisationId: String, accessToken: String): Observable<CommonResponse> =
        messagesService.getMessageCount(organisationId, accessToken)

    override fun getMessageFolders(organisationId: String, accessToken: String): Observable<List<MessageFoldersResponse>> =
        messagesService.getMessageFolders(organisationId, accessToken)

    /**
     * The raw Response is returned, so the caller reads and parses the body and checks the status
     * code itself.
     */
    override fun getMessageReceipients(organisationId: String, accessToken: String, searchString: String): Observable<Response<ResponseBody>> =
        messagesService.getMessageReceipients(organisationId, accessToken, searchString)

    override fun getMessages(organisationId: String, accessToken: String, start: Int, limit: Int): Observable<Response<ResponseBody>> =
        messagesService.getMessages(organisationId, accessToken, start, limit)

    override fun getFolderMessages(organisationId: String, accessToken: String, start: Int, limit: Int, foldername: String): Observable<Response<ResponseBody>> =
        messagesService.getFolderMessages(organisationId, accessToken, start, limit, foldername)

    override fun getMessageThread(organisationId: String, accessToken: String, threadId: String): Observable<Response<ResponseBody>> =
        messagesService.getMessageThread(organisationId, accessToken, threadId)

    /**
     * The service takes recipientId before the message, and subject and body travel together as
     * one SubjectBodyResponse(subject, body), whereas this method takes body first.
     */
    override fun sendMessage(organisationId: String, accessToken: String, body: String, recipientId: String, subject: String): Observable<CommonResponse> =
        messagesService.sendMessage(organisationId, accessToken, recipientId, SubjectBodyResponse(subject, body))

    /**
     * The body text is wrapped in BodyResponse and sent before messageId.
     */
    override fun replyMessage(organisationId: String, accessToken: String, body: String, messageId: String): Observable<CommonResponse> =
        messagesService.replyMessage(organisationId, accessToken, BodyResponse(body), messageId)

    override fun createFolder(organisationId: String, accessToken: String, folderName: String): Observable<CommonResponse> =
        messagesService.createFolder(organisationId, accessToken, folderName)

    override fun addToFolder(organisationId: String, accessToken: String, folderId: String, threadId: String): Observable<CommonResponse> =
        messagesService.addToFolder(organisationId, accessToken, folderId, threadId)

    override fun deleteFolder(organisationId: String, accessToken: String, tagId: String): Observable<CommonResponse> =
        messagesService.deleteFolder(organisationId, accessToken, tagId)

    override fun deleteMessage(organisationId: String, accessToken: String, threadId: String): Observable<CommonResponse> =
        messagesService.deleteMessage(organisationId, accessToken, threadId)

    // Profile

    override fun getUserProfile(orgId: String, accessToken: String): Observable<Response<ResponseBody>> =
        userProfileService.getUserProfile(orgId, accessToken)

    override fun getTimezones(organisationId: String, accessToken: String): Observable<Response<ResponseBody>> =
        userProfileService.getTimezones(organisationId, accessToken)

    override fun editProfile(organisationId: String, accessToken: String, userprofile: HashMap<String, Any>): Observable<CommonResponse> =
        userProfileService.editProfile(organisationId, accessToken, userprofile)

    override fun editProfileImage(organisationId: String, accessToken: String, imagePath: String): Observable<CommonResponse> {
        val image = File(imagePath)
        // guessContentTypeFromName returns null for an unknown extension, and that case falls back
        // to image/jpeg. For example, "me.png" gives image/png and "me.xyz" gives image/jpeg.
        val type = MediaType.parse(URLConnection.guessContentTypeFromName(image.name) ?: "image/jpeg")
        // The part is sent under the form field "file" with the file's own name. The request body
        // reads the file only when the request is written, so the file must still exist at that
        // point.
        val picture = MultipartBody.Part.createFormData("file", image.name, RequestBody.create(type, image))
        return userProfileService.editProfileImage(organisationId, accessToken, picture)
    }

    // Web screens

    override fun getCalendar(organisationId: String, accessToken: String, moduleId: String): Observable<Response<ResponseBody>> =
        webService.getCalendar(organisationId, accessToken, moduleId)

    override fun postVideoAssessment(organisationId: String, accessToken: String, moduleId: String, courseId: String, videoId: String): Observable<CommonResponse> =
        webService.postVideoAssessment(organisationId, accessToken, moduleId, courseId, videoId)

    /**
     * Raw response again: the caller reads the download address from the body.
     */
    override fun getDownloadUrl(organisationId: String, accessToken: String, moduleId: String, courseId: String): Observable<Response<ResponseBody>> =
        offlineModuleService.getDownloadUrl(organisationId, accessToken, moduleId, courseId)

    override fun getAssetDownloadUrl(organisationId: String, accessToken: String, assetId: String): Observable<Response<ResponseBody>> =
        offlineModuleService.getAssetDownloadUrl(organisationId, accessToken, assetId)

    // Videos

    override fun getDownloadedFile(db: AppDatabase, file: DownloadFile): Maybe<DownloadFile> =
        db.daoAccess().isFileDownloaded(file.moduleId, file.courseName!!, file.fileName!!).map { it!! }

    /**
     * Room emits the row again after each write to its table. That is how the progress updates
     * made during saveBody reach the screen.
     */
    override fun getLiveDownloadFile(db: AppDatabase, moduleId: String, courseName: String, fileName: String): Flowable<DownloadFile> =
        db.daoAccess().getLiveDownloadFile(moduleId, courseName, fileName)

    /**
     * Adds the row, then streams the video. The row stays "Downloading" at 100 percent: the live
     * row's watcher then asks for the captions (getCaptionsUrl), which mark it complete.
     */
    override fun downloadFile(organisationId: String, accessToken: String, downloadFile: DownloadFile, db: AppDatabase): Observable<Response<ResponseBody>> =
        Observable.defer {
            // The status and percentage are set before the insert, so the first version of the row
            // a watcher sees is a fresh download at 0 percent.
            downloadFile.status = STATUS_DOWNLOADING
            downloadFile.percentDownloaded = 0
            // An existing uniqueId is kept, so a repeated download of the same object sends the
            // same id to the server.
            if (downloadFile.uniqueId == null) downloadFile.uniqueId = UUID.randomUUID().toString()
            // insertAll returns the new row ids, and the first one is this row's. videoProgress
            // and completeWithCaptions look the row up by this id.
            downloadFile.id = db.daoAccess().insertAll(downloadFile)[0]
            // Because this runs inside defer, the insert happens on each subscription rather than
            // when the method is called.
            offlineModuleService.downloadFile(organisationId, accessToken, downloadFile.uniqueId!!, downloadFile.serverUrl!!)
        }.doOnNext { response ->
            val progress = videoProgress(downloadFile, db)
            // saveBody stops reporting at 99 percent. This writes 100 with downloadedLength equal
            // to totalLength, but only when saveBody found the file whole and the row still
            // present.
            if (saveBody(response, downloadFile.localFilePath!!, progress)) progress(downloadFile.totalLength!!, downloadFile.totalLength!!, 100)
        }

    /** Continues the stored row from its range; no watcher asks for captions here, so this does. */
    override fun resumeDownloadFile(organisationId: String, accessToken: String, downloadFile: DownloadFile, range: String, db: AppDatabase): Observable<Response<ResponseBody>> =
        offlineModuleService.downloadFile(organisationId, accessToken, downloadFile.uniqueId.orEmpty(), range, downloadFile.serverUrl!!)
            .doOnNext { response ->
                val progress = videoProgress(downloadFile, db)
                // Both steps must succeed: the file is whole, and the row still exists when 100 is
                // written. Only then are the captions fetched, blocking on the thread that
                // delivers the response.
                if (saveBody(response, downloadFile.localFilePath!!, progress) && progress(downloadFile.totalLength!!, downloadFile.totalLength!!, 100)) {
                    // A row without a courseId asks for captions with "0".
                    completeWithCaptions(organisationId, accessToken, downloadFile.moduleId!!, downloadFile.courseId ?: "0",
                        downloadFile.localFilePath!!, downloadFile, db)
                }
            }

    /** Writes the module's captions as <label>.vtt beside the video, where the player looks for them. */
    override fun getCaptionsUrl(organisationId: String, accessToken: String, moduleId: String, courseId: String, localfilePath: String,
                                downloadFile: DownloadFile, db: AppDatabase) =
        inBackground { completeWithCaptions(organisationId, accessToken, moduleId, courseId, localfilePath, downloadFile, db) }

    /**
     * This blocks on execute() and blockingFirst(), so it must run off the main thread.
     * getCaptionsUrl runs it through inBackground, and resumeDownloadFile runs it inside its
     * doOnNext.
     */
    private fun completeWithCaptions(organisationId: String, accessToken: String, moduleId: String, courseId: String, videoPath: String,
                                     downloadFile: DownloadFile, db: AppDatabase) {
        // This becomes true once at least one caption file has been written. A failure partway
        // still keeps any captions already saved.
        var saved = false
        try {
            // execute() is synchronous. A non-2xx reply has a null body, and orEmpty then makes
            // the loop run zero times.
            val captions = offlineModuleService.getCaptionsUrl(organisationId, accessToken, moduleId, courseId).execute().body()
            // Captions flagged isDeleted are skipped.
            for (caption in captions.orEmpty().filter { !it.isDeleted }) {
                // Read before blockingFirst disposes the call, which closes a streamed body.
                val text = offlineModuleService.downloadFile(organisationId, accessToken, caption.id.toString(), caption.fileUrl)
                    .map { (it.body() ?: throw HttpException(it)).bytes() }.blockingFirst()
                // A caption labelled "English" becomes English.vtt in the video's folder. Two
                // captions with the same label overwrite each other, and the last one wins.
                File(File(videoPath).parentFile, caption.label + ".vtt").writeBytes(text)
                saved = true
            }
        } catch (e: Exception) {
            // The video itself is complete whether or not its captions came.
            e.printStackTrace()
        }
        // The row is read again by id so that fields written meanwhile are not lost. If the row
        // was cancelled or deleted, nothing is written.
        val row = db.daoAccess().getFileOfId(downloadFile.id!!).firstOrNull() ?: return
        // An earlier successful captions download stays marked even when this run saved nothing.
        row.isCaptionsDownloaded = saved || row.isCaptionsDownloaded
        // The row is marked complete even when no captions could be fetched.
        row.status = STATUS_DOWNLOADED
        db.daoAccess().updateFiles(row)
    }

    /** Writes the row's progress; false once the row is gone (cancelled or deleted). */
    private fun videoProgress(file: DownloadFile, db: AppDatabase) = { done: Long, total: Long, percent: Int ->
        file.downloadedLength = done
        file.totalLength = total
        file.percentDownloaded = percent
        db.daoAccess().getFileOfId(file.id!!).isNotEmpty().also { if (it) db.daoAccess().updateFiles(file) }
    }

    /**
     * Through now, a caller on the main thread blocks until the io scheduler returns the position.
     */
    override fun getCurrentPosition(db: AppDatabase, moduleId: String, fileId: Long): Int =
        now { db.daoAccess().getCurrentPosition(moduleId, fileId) }

    /**
     * Stored without waiting. getVideoCurrentPlayPosition later writes the same object back with
     * isSynced set.
     */
    override fun insertVideoDuration(db: AppDatabase, durationObj: VideoDuration) =
        inBackground { db.daoAccess().insertAll(durationObj) }

    /** Sends the play position; once the server has it, the stored position is marked synced. */
    override fun getVideoCurrentPlayPosition(organisationId: String, accessToken: String, moduleId: String, courseId: String,
                                             videoCurrentPlayPosition: Int, videoTotalDuration: Int, videoDuration: VideoDuration,
                                             db: AppDatabase): Observable<VideoProgressResponse> =
        videoProgressService.getVideoCurrentPlayPosition(organisationId, accessToken, moduleId, courseId,
            videoCurrentPlayPosition.toString(), videoTotalDuration.toString())
            .doOnNext {
                // Any reply other than "invalid_token" counts as delivered. This includes a reply
                // whose message is null.
                if (it.message != "invalid_token") {
                    videoDuration.isSynced = true
                    // The same VideoDuration object is written again through insertAll, now with
                    // isSynced set to true.
                    db.daoAccess().insertAll(videoDuration)
                }
            }

    /**
     * Blocking read through now, which is safe to call from the main thread.
     */
    override fun getPendingDownloadFile(db: AppDatabase): List<DownloadFile> = now { db.daoAccess().getPendingDownloads() }

    /**
     * Rows without a course name give null entries, and these are dropped from the list of
     * courses.
     */
    override fun getCourses(db: AppDatabase): Flowable<List<String>> = db.daoAccess().getDistinctCourses().map { it.filterNotNull() }

    override fun getVideosForCourse(db: AppDatabase, courseName: String): Flowable<List<DownloadFile>> =
        db.daoAccess().getFilesForCourse(courseName)

    /**
     * The files go first, then the row that matches the path. Removing the row also makes a
     * running saveBody stop and delete its partial file.
     */
    override fun deleteVideo(db: AppDatabase, videoPath: String) = inBackground {
        deleteVideoFiles(videoPath)
        db.daoAccess().deleteFile(videoPath)
    }

    /**
     * Deleting the row makes videoProgress return false on the next percentage change. saveBody
     * then deletes the partial file and stops the stream.
     */
    override fun cancelVideo(db: AppDatabase, videoPath: String, file: DownloadFile) = inBackground {
        deleteVideoFiles(videoPath)
        db.daoAccess().delete(file)
    }

    /**
     * Paths are read before the rows are deleted, because the paths exist only in those rows.
     */
    override fun deleteCourse(db: AppDatabase, courseName: String) = inBackground {
        db.daoAccess().getPathsCourse(courseName).filterNotNull().forEach { deleteVideoFiles(it) }
        db.daoAccess().deleteCourse(courseName)
    }

    /** The video, the captions beside it, and its folder once empty. */
    private fun deleteVideoFiles(videoPath: String) {
        val video = File(videoPath)
        video.delete()
        // Only .vtt files are removed from the folder; other files in it stay.
        video.parentFile?.listFiles { file -> file.extension == "vtt" }?.forEach { it.delete() }
        // delete() on a directory fails while anything remains in it, so a folder shared with
        // other files is left in place.
        video.parentFile?.delete()
    }

    // Assets

    override fun getLiveAssetFile(db: AppDatabase, assetId: String, courseName: String, fileName: String): Flowable<AssetFile> =
        db.daoAccess().getLiveAssetFile(assetId, courseName, fileName)

    /**
     * The lookup is by assetId, course name and file name. It throws when either name is null.
     */
    override fun getAssetDownloadedFile(db: AppDatabase, file: AssetFile): Maybe<AssetFile> =
        db.daoAccess().isAssetFileDownloaded(file.assetId!!, file.courseName!!, file.fileName!!).map { it!! }

    /**
     * This follows the same steps as downloadFile, but for the asset table. saveAsset marks the
     * row complete itself instead of waiting for a watcher.
     */
    override fun downloadAssetFile(organisationId: String, accessToken: String, assetFile: AssetFile, db: AppDatabase): Observable<Response<ResponseBody>> =
        Observable.defer {
            assetFile.status = STATUS_DOWNLOADING
            assetFile.percentDownloaded = 0
            if (assetFile.uniqueId == null) assetFile.uniqueId = UUID.randomUUID().toString()
            assetFile.id = db.daoAccess().insertAll(assetFile)[0]
            offlineModuleService.downloadFile(organisationId, accessToken, assetFile.uniqueId!!, assetFile.serverUrl!!)
        }.doOnNext { saveAsset(it, assetFile, db) }

    /**
     * An empty uniqueId is sent when the stored row has none.
     */
    override fun resumeAssetDownloadFile(organisationId: String, accessToken: String, assetFile: AssetFile, range: String, db: AppDatabase): Observable<Response<ResponseBody>> =
        offlineModuleService.downloadFile(organisationId, accessToken, assetFile.uniqueId.orEmpty(), range, assetFile.serverUrl!!)
            .doOnNext { saveAsset(it, assetFile, db) }

    /** At 100 percent the watcher sees the asset done, then it is marked complete. */
    private fun saveAsset(response: Response<ResponseBody>, assetFile: AssetFile, db: AppDatabase) {
        // The row is found by assetId, course name and file name, not by id. Removing any row with
        // that key stops the download.
        val progress = { done: Long, total: Long, percent: Int ->
            assetFile.downloadedLength = done
            assetFile.totalLength = total
            assetFile.percentDownloaded = percent
            (db.daoAccess().getAssetFileDetails(assetFile.assetId!!, assetFile.courseName!!, assetFile.fileName!!) != null)
                .also { if (it) db.daoAccess().updateAssetFiles(assetFile) }
        }
        // The 100 percent write and the status change are separate updates, so a watcher sees 100
        // percent before Download Complete.
        if (saveBody(response, assetFile.localFilePath!!, progress) && progress(assetFile.totalLength!!, assetFile.totalLength!!, 100)) {
            assetFile.status = STATUS_DOWNLOADED
            db.daoAccess().updateAssetFiles(assetFile)
        }
    }

    /**
     * Null course names are dropped, as they are for videos.
     */
    override fun getAssetCourses(db: AppDatabase): Flowable<List<String>> = db.daoAccess().getDistinctAssetCourses().map { it.filterNotNull() }

    override fun getAssetsForCourse(db: AppDatabase, courseName: String): Flowable<List<AssetFile>> =
        db.daoAccess().getAssetFilesForCourse(courseName)

    /**
     * This removes only the single file at the path; assets have no folder or captions.
     */
    override fun deleteAsset(db: AppDatabase, assetPath: String) = inBackground {
        File(assetPath).delete()
        db.daoAccess().deleteAssetFile(assetPath)
    }

    /**
     * The row is removed by path, so the argument file itself is not used. saveAsset's lookup then
     * finds no row and stops the stream.
     */
    override fun cancelAsset(db: AppDatabase, assetPath: String, file: AssetFile) = deleteAsset(db, assetPath)

    /**
     * Paths are gathered before the rows holding them are deleted.
     */
    override fun deleteAssetCourse(db: AppDatabase, courseName: String) = inBackground {
        db.daoAccess().getPathsAssetCourse(courseName).filterNotNull().forEach { File(it).delete() }
        db.daoAccess().deleteAssetCourse(courseName)
    }

    // SCORM packages: the zip goes to localFilePath and is unpacked beside it, without ".zip"

    override fun getDownloadedScormFile(db: AppDatabase, downloadFile: DownloadScormFile): Maybe<DownloadScormFile> =
        db.daoAccess().isScormFileDownloaded(downloadFile.moduleId, downloadFile.courseName!!, downloadFile.fileName!!).map { it!! }

    /**
     * The watcher of this row fetches the player's configuration once the row reaches 100 percent.
     */
    override fun getLiveScormFile(db: AppDatabase, moduleId: String, courseName: String, fileName: String): Flowable<DownloadScormFile> =
        db.daoAccess().getLiveScormFile(moduleId, courseName, fileName)

    /**
     * The row is inserted through insertScorm with STATUS_DOWNLOADING_SCORM, which separates
     * package rows from video rows in the DAO's queries.
     */
    override fun downloadScormFile(organisationId: String, accessToken: String, downloadFile: DownloadScormFile, db: AppDatabase): Observable<Response<ResponseBody>> =
        Observable.defer {
            downloadFile.status = STATUS_DOWNLOADING_SCORM
            downloadFile.percentDownloaded = 0
            if (downloadFile.uniqueId == null) downloadFile.uniqueId = UUID.randomUUID().toString()
            // The first returned id is compared in the progress callback to tell whether this
            // exact row still exists.
            downloadFile.id = db.daoAccess().insertScorm(downloadFile)[0]
            offlineModuleService.downloadFile(organisationId, accessToken, downloadFile.uniqueId!!, downloadFile.serverUrl!!)
        }.doOnNext { response ->
            val progress = { done: Long, total: Long, percent: Int ->
                downloadFile.downloadedLength = done
                downloadFile.totalLength = total
                downloadFile.percentDownloaded = percent
                db.daoAccess().getScormFilesForFileName(downloadFile.fileName).any { it.id == downloadFile.id }
                    .also { if (it) db.daoAccess().updateScormFiles(downloadFile) }
            }
            // localFilePath names the zip. The package folder is that path without ".zip", for
            // example ".../pkg.zip" becomes ".../pkg".
            val zip = File(downloadFile.localFilePath!!)
            // Unpacking and deleting the zip happen inside this doOnNext, before the 100 percent
            // write. A watcher therefore never sees 100 before the folder exists.
            if (saveBody(response, zip.path, progress)) {
                unzip(zip, File(scormFolder(downloadFile)))
                zip.delete()
                // 100 percent brings the live row's watcher to fetch the player's configuration.
                downloadFile.status = STATUS_DOWNLOADED
                // The status was set just before this, so one update writes Download Complete and
                // 100 together. If the row vanished during unzipping, nothing is written.
                progress(downloadFile.totalLength!!, downloadFile.totalLength!!, 100)
            }
        }

    /** The player's configuration.js from the site (baseUrl), written into the unpacked package. */
    override fun downloadScormScriptFile(organisationId: String, accessToken: String, downloadFile: DownloadScormFile, db: AppDatabase, baseUrl: String): Observable<Response<ResponseBody>> {
        // This rebinds every service to the site's base URL without "v2/mobile/". Mobile API calls
        // made afterwards go to that base until setFactory runs again.
        setFactory(network!!.changeApiBaseUrlWithoutApiAppend(baseUrl))
        return offlineModuleService.getScormEngineScript(organisationId, accessToken, scormQuery(downloadFile)).doOnNext { response ->
            val script = (response.body() ?: throw HttpException(response)).string()
            // The package folder must already exist, so this works only after downloadScormFile
            // has unpacked the package.
            File(scormFolder(downloadFile), "configuration.js").writeText(script)
            // The script is kept both on disk and in the row, and the row is marked as synced.
            downloadFile.scormEngineConfiguration = script
            downloadFile.isConfirgurationSynced = true
            db.daoAccess().updateScormFiles(downloadFile)
        }
    }

    /** Sends the package's stored results to the site (baseUrl); nothing to send completes at once. */
    override fun sendScormRuntimeXML(organisationId: String, accessToken: String, downloadFile: DownloadScormFile, db: AppDatabase, baseUrl: String): Observable<Response<ResponseBody>> {
        // The services are rebound even when the early return below sends nothing.
        setFactory(network!!.changeApiBaseUrlWithoutApiAppend(baseUrl))
        val runtimeXml = downloadFile.runtimeXML
        // Already-synced XML and a missing value both end the Observable without a request.
        if (runtimeXml == null || downloadFile.isRuntimeXMLSynced) return Observable.empty()
        // The stored XML is sent as given, with type application/xml.
        val body = RequestBody.create(MediaType.parse("application/xml"), runtimeXml)
        return offlineModuleService.sendRuntimeXml(organisationId, accessToken, scormQuery(downloadFile), body).doOnNext { response ->
            if (response.isSuccessful) {
                downloadFile.isRuntimeXMLSynced = true
                db.daoAccess().updateScormFiles(downloadFile)
            }
        }
    }

    /** The player hands over localStorage.runtimeXml as evaluateJavascript gives it (a JSON value). */
    override fun updateRuntimeXmlFile(runtimeXml: String, scormId: String, db: AppDatabase): DownloadScormFile = now {
        // This throws when no row has this scormId.
        val scorm = db.daoAccess().getScormFileByScormId(scormId)!!
        // A quoted JSON string is unescaped, and the literal null becomes a null runtimeXML.
        scorm.runtimeXML = fromJavascript(runtimeXml)
        // The new value counts as unsent until sendScormRuntimeXML succeeds.
        scorm.isRuntimeXMLSynced = false
        db.daoAccess().updateScormFiles(scorm)
        // The updated row is returned to the caller, so it can be passed to sendScormRuntimeXML.
        scorm
    }

    /** Keeps the player's configuration (a JSON value) as configuration.js of the package at filePath. */
    override fun updateConfigurationFile(config: String, filePath: String) {
        // A JavaScript null leaves the existing configuration.js untouched.
        val script = fromJavascript(config) ?: return
        val path = File(filePath)
        // filePath may be the package folder or a file inside it. For example,
        // ".../pkg/index.html" writes ".../pkg/configuration.js".
        File(if (path.isDirectory) path else path.parentFile, "configuration.js").writeText(script)
    }

    override fun updateConfigurationSync(downloadFile: DownloadScormFile, db: AppDatabase, isSynced: Boolean) {
        // The caller's object changes at once, but the database write happens later on the io
        // scheduler and is not awaited.
        downloadFile.isConfirgurationSynced = isSynced
        inBackground { db.daoAccess().updateScormFiles(downloadFile) }
    }

    override fun updateRunTimeXmlSync(downloadFile: DownloadScormFile, db: AppDatabase, isSynced: Boolean) {
        // Same as above, but for the runtime XML flag.
        downloadFile.isRuntimeXMLSynced = isSynced
        inBackground { db.daoAccess().updateScormFiles(downloadFile) }
    }

    /**
     * Null course names are dropped.
     */
    override fun getScormCourses(db: AppDatabase): Flowable<List<String>> = db.daoAccess().getDistinctScormCourses().map { it.filterNotNull() }

    override fun getScormForCourse(db: AppDatabase, courseName: String): Flowable<List<DownloadScormFile>> =
        db.daoAccess().getScormFilesForCourse(courseName)

    /**
     * This removes both the zip, if it remains, and the unpacked folder, then the row with that
     * path.
     */
    override fun deleteScorm(db: AppDatabase, scormPath: String) = inBackground {
        deleteScormFiles(scormPath)
        db.daoAccess().deleteScormFile(scormPath)
    }

    /**
     * Deleting the row makes the download's progress callback return false, which stops the stream
     * and deletes the partial zip.
     */
    override fun cancelScorm(db: AppDatabase, scormPath: String, file: DownloadScormFile) = inBackground {
        deleteScormFiles(scormPath)
        db.daoAccess().delete(file)
    }

    /**
     * The paths are read before the rows are deleted.
     */
    override fun deleteScormCourse(db: AppDatabase, courseName: String) = inBackground {
        db.daoAccess().getPathsScormCourse(courseName).filterNotNull().forEach { deleteScormFiles(it) }
        db.daoAccess().deleteScormCourse(courseName)
    }

    private fun deleteScormFiles(zipPath: String) {
        File(zipPath).delete()
        // Every ".zip" in the path is removed, for example "a/pkg.zip" becomes "a/pkg".
        // deleteRecursively then removes the folder and all its contents.
        File(zipPath.replace(".zip", "")).deleteRecursively()
    }

    /** Where the player opens the package (OfflineScormFragment). */
    private fun scormFolder(file: DownloadScormFile) = file.localFilePath!!.replace(".zip", "")

    /**
     * Ids missing from the row are sent as empty strings instead of being left out.
     */
    private fun scormQuery(file: DownloadScormFile) = mapOf(
        "scormId" to file.scormId.orEmpty(),
        "packageId" to file.packageId.orEmpty(),
        "registrationId" to file.registrationId.orEmpty())

    private fun unzip(zip: File, folder: File) {
        // use closes the zip stream even when an entry fails to copy.
        ZipInputStream(zip.inputStream()).use { input ->
            generateSequence { input.nextEntry }.forEach { entry ->
                val target = File(folder, entry.name)
                // Directory entries only create folders. The entry names are joined to the target
                // folder as they appear in the zip.
                if (entry.isDirectory) target.mkdirs()
                else {
                    // A file's folder is created even when the zip has no separate entry for that
                    // directory, or lists it later.
                    target.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, because ZipInputStream reports
                    // end of stream there. The next nextEntry call then moves on.
                    target.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }

    // Shared

    /**
     * Streams a download into path: from the start of its Content-Range when the server answers a
     * range (206), else from the beginning. progress gets the bytes held, the total and the
     * percentage (below 100 until the caller has the whole file) whenever the percentage moves, and
     * returns false when the row is gone; then the file goes too. Returns whether the file is whole.
     */
    private fun saveBody(response: Response<ResponseBody>, path: String, progress: (Long, Long, Int) -> Boolean): Boolean {
        // A non-2xx reply has a null body. The HttpException thrown here becomes the download
        // Observable's error.
        val body = response.body() ?: throw HttpException(response)
        // For example, "bytes 1000-4999/5000" gives 1000 as the first group and 5000 as the
        // second.
        val range = response.headers()["Content-Range"]?.let { Regex("""bytes (\d+)-\d+/(\d+)""").find(it) }
        // A 200 reply to a range request starts over from byte 0.
        val start = if (response.code() == 206 && range != null) range.groupValues[1].toLong() else 0L
        // contentLength() is -1 when the server does not send it. The percentage then stays at 0.
        val total = if (response.code() == 206 && range != null) range.groupValues[2].toLong() else body.contentLength()
        val file = File(path)
        // Creates the folder, for example the per-video folder that also holds the captions.
        file.parentFile?.mkdirs()
        body.use {
            RandomAccessFile(file, "rw").use { out ->
                out.setLength(start)
                out.seek(start)
                val input = body.byteStream()
                val buffer = ByteArray(8192)
                var done = start
                // Starting at -1 makes the first chunk always report, even at 0 percent.
                var shown = -1
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    done += read
                    // For example, 2500 of 5000 bytes gives 50, and the full 5000 would give 100
                    // but is capped at 99, so only the caller writes 100.
                    val percent = if (total > 0) (done * 100 / total).toInt().coerceAtMost(99) else 0
                    // Each report reads and writes a row, so reports happen only when the whole
                    // percentage changes, at most about a hundred per download.
                    if (percent != shown) {
                        shown = percent
                        if (!progress(done, total, percent)) {
                            // The file is closed before it is deleted, so no handle is left open
                            // on the removed file.
                            out.close()
                            file.delete()
                            return false
                        }
                    }
                }
            }
        }
        // Reaching the end of the stream counts as whole. The byte count is not compared with
        // total.
        return true
    }

    /** evaluateJavascript gives a string quoted and escaped as JSON, and a missing value as null. */
    private fun fromJavascript(value: String): String? =
        if (value.startsWith("\"")) JSONTokener(value).nextValue() as String else if (value == "null") null else value

    /** Room refuses the main thread, so the writes that the screens ask for run on the io scheduler. */
    private fun inBackground(work: () -> Unit) {
        // Errors are only printed, and the caller gets nothing back to wait on or dispose.
        Completable.fromAction(work).subscribeOn(Schedulers.io()).subscribe({}, { it.printStackTrace() })
    }

    /** For the answers given at once: from the main thread the query runs on the io scheduler while the caller waits. */
    private fun <T : Any> now(query: () -> T): T =
        if (Looper.myLooper() == Looper.getMainLooper()) Single.fromCallable(query).subscribeOn(Schedulers.io()).blockingGet()
        else query()
}
