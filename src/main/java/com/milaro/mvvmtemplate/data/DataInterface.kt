/*
 * Declares the data layer's contract as two kinds of operation: network calls, most taking an
 * organisation id and access token and returning an RxJava Observable, and local calls that take
 * an AppDatabase and its entity types. Downloads come in three families: video (DownloadFile),
 * SCORM (DownloadScormFile) and asset (AssetFile). Each family has a one-off lookup, a live
 * Flowable lookup, a network download, and cancel and delete calls keyed by a path string. The
 * return type tells callers how to consume a result: Observable for network replies, Maybe for a
 * stored record that may be absent, Flowable for values that can keep arriving, and plain types
 * for calls that finish before returning.
 */
package com.milaro.mvvmtemplate.data

import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.AssetFile
import com.sap.litmos.data.local.DownloadFile
import com.sap.litmos.data.local.DownloadScormFile
import com.sap.litmos.data.local.TwoFactorAuthSettingsFile
import com.sap.litmos.data.local.VideoDuration
import com.sap.litmos.data.model.CommonResponse
import com.sap.litmos.data.model.DomainSearchResponse
import com.sap.litmos.data.model.DomainSelectionResponse
import com.sap.litmos.data.model.LoginResponse
import com.sap.litmos.data.model.MessageFoldersResponse
import com.sap.litmos.data.model.RegionResponse
import com.sap.litmos.data.model.TwoStepAuthenticationResponse
import com.sap.litmos.data.model.VerifyAuthenticationResponse
import com.sap.litmos.data.model.VerifyTokenResponse
import com.sap.litmos.data.model.VideoProgressResponse

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.exceptions.UndeliverableException

import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.Response

interface DataInterface {
    @Throws(UndeliverableException::class)
    fun login(orgId: String, email: String,password:String): Observable<LoginResponse>
    @Throws(UndeliverableException::class)
    fun searchDomains(email: String): Observable<DomainSearchResponse>
    @Throws(UndeliverableException::class)
    fun logout(organisationId:String,accessToken:String,token:HashMap<String,String>): Observable<CommonResponse>
    @Throws(UndeliverableException::class)
    fun sendMessage(organisationId: String, accessToken: String, body: String, recipientId: String, subject: String): Observable<CommonResponse>
    @Throws(UndeliverableException::class)
    fun replyMessage(organisationId: String, accessToken: String, body: String, messageId: String):Observable<CommonResponse>
    /**
     * The map values are typed Any, so nothing at this boundary checks field types, and a wrong
     * type shows up only when the implementation uses the map.
     */
    @Throws(UndeliverableException::class)
    fun editProfile(organisationId: String, accessToken: String, userprofile: HashMap<String, Any>): Observable<CommonResponse>
    @Throws(UndeliverableException::class)
    fun editProfileImage(organisationId: String, accessToken: String, imagePath: String): Observable<CommonResponse>
    /**
     * A Maybe can complete with no item, so subscribers need an onComplete path for the not-found
     * case as well as onSuccess.
     */
    fun getDownloadedFile(db: AppDatabase, file: DownloadFile): Maybe<DownloadFile>
    fun getDownloadedScormFile(db: AppDatabase, downloadFile: DownloadScormFile): Maybe<DownloadScormFile>
    @Throws(UndeliverableException::class)
    fun getMessageCount(organisationId: String, accessToken: String):Observable<CommonResponse>
    /**
     * This is a Flowable rather than a Maybe, so subscribers should expect several DownloadFile
     * values over time for the same moduleId, courseName and fileName. They should dispose the
     * subscription when updates are no longer wanted.
     */
    fun getLiveDownloadFile(db: AppDatabase, moduleId: String, courseName: String, fileName: String): Flowable<DownloadFile>
    fun getLiveScormFile(db: AppDatabase, moduleId: String, courseName: String, fileName: String): Flowable<DownloadScormFile>
    /**
     * Returns the raw Retrofit Response, so the caller sees the HTTP status and headers and owns
     * the OkHttp ResponseBody, which must be read or closed to release the connection.
     */
    @Throws(UndeliverableException::class)
    fun downloadFile(organisationId: String, accessToken: String, downloadFile: DownloadFile, db: AppDatabase): Observable<Response<ResponseBody>>
    @Throws(UndeliverableException::class)
    fun downloadScormFile(organisationId: String, accessToken: String, downloadFile: DownloadScormFile, db: AppDatabase): Observable<Response<ResponseBody>>
    /**
     * Unlike downloadScormFile, this also takes a baseUrl, which the caller must supply on every
     * call.
     */
    @Throws(UndeliverableException::class)
    fun downloadScormScriptFile(organisationId: String, accessToken: String, downloadFile: DownloadScormFile, db: AppDatabase, baseUrl:String): Observable<Response<ResponseBody>>
    /**
     * range arrives as a preformatted String next to the DownloadFile, so keeping the two
     * consistent is the caller's job.
     */
    @Throws(UndeliverableException::class)
    fun resumeDownloadFile(organisationId: String, accessToken: String, downloadFile: DownloadFile, range: String, db: AppDatabase): Observable<Response<ResponseBody>>
    fun getLiveAssetFile(db: AppDatabase, assetId: String, courseName: String, fileName: String): Flowable<AssetFile>
    fun getAssetDownloadedFile(db: AppDatabase, file: AssetFile): Maybe<AssetFile>
    @Throws(UndeliverableException::class)
    fun downloadAssetFile(organisationId: String, accessToken: String, assetFile: AssetFile, db: AppDatabase): Observable<Response<ResponseBody>>
    @Throws(UndeliverableException::class)
    fun resumeAssetDownloadFile(organisationId: String, accessToken: String, assetFile: AssetFile, range: String, db: AppDatabase): Observable<Response<ResponseBody>>
    /**
     * deleteVideo, deleteScorm, getPendingDownloadFile and deleteAsset return a plain value or
     * Unit instead of a stream, so their work is done on the calling thread before they return.
     * AppDatabase is built without allowMainThreadQueries, so any Room query they make must not
     * run on the main thread.
     */
    fun deleteVideo(db: AppDatabase, videoPath: String)
    fun deleteScorm(db: AppDatabase, scormPath: String)
    fun getPendingDownloadFile(db: AppDatabase): List<DownloadFile>
    fun deleteAsset(db: AppDatabase, assetPath: String)
    fun updateConfigurationFile(config: String, filePath: String)
    /**
     * Takes a scormId instead of a DownloadScormFile and returns a non-null DownloadScormFile, so
     * the caller gets the record back without a second lookup, and a missing record cannot be
     * signalled by null.
     */
    fun updateRuntimeXmlFile(runtimeXml: String, scormId: String, db: AppDatabase): DownloadScormFile
    @Throws(UndeliverableException::class)
    fun sendScormRuntimeXML(organisationId: String, accessToken: String, downloadFile: DownloadScormFile, db: AppDatabase, baseUrl:String): Observable<Response<ResponseBody>>
    /**
     * The caller's Boolean sets the flag, so the same call can mark a record either synced or not
     * synced.
     */
    fun updateConfigurationSync(downloadFile: DownloadScormFile, db: AppDatabase, isSynced: Boolean)
    fun updateRunTimeXmlSync(downloadFile: DownloadScormFile, db: AppDatabase, isSynced: Boolean)
    fun getTwoFactorAuthentication(orgId: String, accessToken: String): Observable<TwoStepAuthenticationResponse>
    @Throws(UndeliverableException::class)
    fun verifyAccessToken(orgId:String,accessToken: String): Observable<VerifyTokenResponse>
    @Throws(UndeliverableException::class)
    fun getMessageFolders(organisationId: String,accessToken: String): Observable<List<MessageFoldersResponse>>
    /**
     * Like the download calls, this and the timezone, message list and thread calls return raw
     * bodies rather than typed models, so parsing happens in the caller.
     */
    @Throws(UndeliverableException::class)
    fun getMessageReceipients(organisationId: String,accessToken:String,searchString:String):Observable<Response<ResponseBody>>
    @Throws(UndeliverableException::class)
    fun createFolder(organisationId: String,accessToken: String,folderName:String):Observable<CommonResponse>
    @Throws(UndeliverableException::class)
    fun getTimezones(organisationId: String,accessToken: String): Observable<Response<ResponseBody>>
    /**
     * start and limit are plain Ints passed through as given, and nothing at this boundary rejects
     * negative or zero values.
     */
    @Throws(UndeliverableException::class)
    fun getMessages(organisationId: String,accessToken: String,start:Int,limit:Int): Observable<Response<ResponseBody>>
    fun insertVideoDuration(db: AppDatabase, durationObj: VideoDuration)
    /**
     * The caller supplies both the raw Int position and total duration and the VideoDuration
     * record they relate to, together with the database.
     */
    @Throws(UndeliverableException::class)
    fun getVideoCurrentPlayPosition(organisationId: String, accessToken: String, moduleId: String, courseId: String,
                                    videoCurrentPlayPosition: Int, videoTotalDuration: Int, videoDuration: VideoDuration,
                                    db: AppDatabase): Observable<VideoProgressResponse>
    @Throws(UndeliverableException::class)
    fun getFolderMessages(organisationId: String,accessToken: String,start: Int,limit: Int,foldername:String): Observable<Response<ResponseBody>>
    @Throws(UndeliverableException::class)
    fun getMessageThread(organisationId: String,accessToken: String,threadId: String):Observable<Response<ResponseBody>>
    @Throws(UndeliverableException::class)
    fun addToFolder(organisationId: String,accessToken: String,folderId:String,threadId:String):Observable<CommonResponse>
    @Throws(UndeliverableException::class)
    fun deleteFolder(organisationId: String,accessToken: String,tagId:String):Observable<CommonResponse>
    @Throws(UndeliverableException::class)
    fun deleteMessage(organisationId: String,accessToken: String,threadId:String):Observable<CommonResponse>
    @Throws(UndeliverableException::class)
    fun getUserProfile(orgId: String, accessToken: String): Observable<Response<ResponseBody>>

    /**
     * Returns Unit, so callers get neither a stream nor a value back and cannot observe when it
     * finishes or whether it failed.
     */
    fun getCaptionsUrl(organisationId: String, accessToken: String, moduleId: String, courseId: String, localfilePath: String,
                       downloadFile: DownloadFile, db: AppDatabase)
    @Throws(UndeliverableException::class)
    fun getDownloadUrl(organisationId: String, accessToken: String, moduleId: String, courseId: String): Observable<Response<ResponseBody>>
    @Throws(UndeliverableException::class)
    fun getAssetDownloadUrl(organisationId: String, accessToken: String, assetId: String):Observable<Response<ResponseBody>>
    /**
     * Returns a plain Int, so the call blocks until the value for this moduleId and fileId is
     * known.
     */
    fun getCurrentPosition(db: AppDatabase, moduleId: String, fileId: Long): Int
    @Throws(UndeliverableException::class)
    fun postVideoAssessment(organisationId: String, accessToken: String, moduleId: String, courseId: String, videoId: String): Observable<CommonResponse>
    @Throws(UndeliverableException::class)
    fun updateDomainSettings(orgId: String, domain: String): Observable<DomainSelectionResponse>

    @Throws(UndeliverableException::class)
    fun getDomainSettings(domain: String, url:String): Observable<DomainSelectionResponse>
    fun sendVerificationCode(orgId: String, accessToken:String,userName:String): Observable<VerifyAuthenticationResponse>
    fun verifyTwoFactorAuthentication(orgId: String, accessToken:String,userName:String,code: String,token :String):Observable<VerifyAuthenticationResponse>
    fun insertTwoFactAuthSettings(twoFactAuthFile: TwoFactorAuthSettingsFile, db: AppDatabase)
    /**
     * The return type is non-null, so an implementation cannot report a missing domain and
     * userName pair by returning null; it must return a record or throw.
     */
    fun getTwoFactAUthSettings(db: AppDatabase,domain: String,userName: String):TwoFactorAuthSettingsFile
    fun verifyGoogleAuthentication(orgId: String, accessToken: String, userName: String, code: String, token: String,key: String): Observable<VerifyAuthenticationResponse>
    @Throws(UndeliverableException::class)
    fun getRegion(domain:String,url:String):Observable<RegionResponse>

    @Throws(UndeliverableException::class)
    fun getCalendar(organisationId: String, accessToken: String, moduleId:String):Observable<Response<ResponseBody>>

    /**
     * Each emission is a whole List<String>, so subscribers should replace what they display
     * rather than append to it.
     */
    fun getCourses(db:AppDatabase):Flowable<List<String>>

    fun getVideosForCourse(db:AppDatabase,courseName:String):Flowable<List<DownloadFile>>
    fun getAssetCourses(db:AppDatabase):Flowable<List<String>>
    fun getAssetsForCourse(db:AppDatabase,courseName:String):Flowable<List<AssetFile>>
    fun deleteCourse(db:AppDatabase,courseName:String)

    fun deleteAssetCourse(db:AppDatabase,courseName:String)

    fun getScormCourses(db:AppDatabase):Flowable<List<String>>
    fun getScormForCourse(db:AppDatabase,courseName:String):Flowable<List<DownloadScormFile>>
    fun deleteScormCourse(db:AppDatabase,courseName:String)
    /**
     * Each cancel call takes both the path and the entity, whereas the matching delete call takes
     * only the path.
     */
    fun cancelVideo(db: AppDatabase, videoPath: String, file: DownloadFile)
    fun cancelScorm(db: AppDatabase, scormPath: String, file: DownloadScormFile)
    fun cancelAsset(db: AppDatabase, assetPath: String, file: AssetFile)

}
