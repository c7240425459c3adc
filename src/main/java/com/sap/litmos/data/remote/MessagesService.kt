/*
 * Retrofit contract for user messaging: counts, folders, message lists, threads, recipients,
 * sending and replying, plus folder and deletion actions. Every call carries organisationId and an
 * Authorization token. Calls that return Response<ResponseBody> hand back the raw HTTP response,
 * so callers check the status and parse the body themselves. The Observable does not fail on an
 * error status for those calls. Calls typed with a model emit an error on a non-success status.
 */
package com.sap.litmos.data.remote

import com.sap.litmos.data.model.BodyResponse
import com.sap.litmos.data.model.CommonResponse
import com.sap.litmos.data.model.MessageFoldersResponse
import com.sap.litmos.data.model.SubjectBodyResponse

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface MessagesService {

    /**
     * Emits a CommonResponse holding the count.
     */
    @GET("GetMessageCount")
    fun getMessageCount(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String
    ): Observable<CommonResponse>

    /**
     * The reply is a JSON array, so it is parsed straight into a list.
     */
    @GET("GetMessageFolders")
    fun getMessageFolders(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String
    ): Observable<List<MessageFoldersResponse>>

    /**
     * Same endpoint as getMessages, with an extra search query. start and limit page the results,
     * for example start 20 with limit 10 asks for the third page of ten.
     */
    @GET("GetMessages")
    fun getFolderMessages(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Query("start") start: Int,
        @Query("limit") limit: Int,
        @Query("search") searchQuery: String
    ): Observable<Response<ResponseBody>>

    /**
     * The search string goes in a header, not a query parameter.
     */
    @GET("GetMessageRecipients")
    fun getMessageReceipients(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("search") searchString: String
    ): Observable<Response<ResponseBody>>

    /**
     * The ThreadId header picks the conversation to load.
     */
    @GET("GetMessageThread")
    fun getMessageThread(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("ThreadId") threadId: String
    ): Observable<Response<ResponseBody>>

    /**
     * Unfiltered paging over GetMessages; getFolderMessages adds the search filter.
     */
    @GET("GetMessages")
    fun getMessages(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Query("start") start: Int,
        @Query("limit") limit: Int
    ): Observable<Response<ResponseBody>>

    /**
     * The subject and body are serialised into the request body, while the recipient goes in a
     * header.
     */
    @POST("SendUserMessage")
    fun sendMessage(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("recipientId") recipientId: String,
        @Body subjectAndBodyText: SubjectBodyResponse
    ): Observable<CommonResponse>

    /**
     * The reply text goes in the body, and the messageId header names the message being answered.
     */
    @POST("ReplyUserMessage")
    fun replyMessage(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Body replyText: BodyResponse,
        @Header("messageId") messageId: String
    ): Observable<CommonResponse>

    /**
     * This action uses GET, with the folder and thread both given as headers.
     */
    @GET("MoveMessageFolder")
    fun addToFolder(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("folderId") folderId: String,
        @Header("threadId") threadId: String
    ): Observable<CommonResponse>

    /**
     * The new folder's name is sent as the folderName header.
     */
    @GET("CreateMessageFolder")
    fun createFolder(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("folderName") folderName: String
    ): Observable<CommonResponse>

    /**
     * The folder to delete is identified by the tagId header.
     */
    @GET("DeleteMessageFolder")
    fun deleteFolder(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("tagId") tagId: String
    ): Observable<CommonResponse>

    /**
     * Deletes by thread, identified by the ThreadId header.
     */
    @GET("DeleteMessage")
    fun deleteMessage(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("ThreadId") threadId: String
    ): Observable<CommonResponse>
}
