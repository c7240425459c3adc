/*
 * Turns messaging actions into DataManager requests and publishes each outcome through LiveData
 * fields for the screens to observe. Each public request method raises isLoading, runs its request
 * on the IO scheduler and handles the result on the main thread. There it lowers isLoading and
 * then fills one result field, sets isNavigateToLogin when the server answers with the message
 * invalid_token, or copies the failure text into errorMessage. List requests read the raw body and
 * branch on whether it is a JSON array of items or a JSON object carrying an error message. Some
 * calls chain into others: a count reply or a deleted folder reloads the folder list, and a
 * fetched thread can be flattened into either message list.
 */
package com.sap.litmos.features.messages

import android.text.TextUtils
import android.util.Base64

import androidx.lifecycle.MutableLiveData

import com.google.gson.GsonBuilder
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.model.CommonResponse
import com.sap.litmos.data.model.GetMessageResponse
import com.sap.litmos.data.model.MessageFoldersResponse
import com.sap.litmos.data.model.MessageReceipientResponse
import com.sap.litmos.data.model.MessageThreadResponse
import com.sap.litmos.data.model.Messages
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import okio.ByteString

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class MessagesViewModel : BaseViewModel() {
    /**
     * Each view model instance builds its own DataManager over a new NetworkServiceManager, and
     * every request below goes through it; being a var, it can be replaced before requests are
     * made.
     */
    var dm = DataManager(NetworkServiceManager())

    /**
     * Holds the count as the server's message text, or "0" when that text is empty; it is left
     * unchanged on invalid_token.
     */
    val messageCount: MutableLiveData<String> = MutableLiveData()
    /**
     * Set to true after addToFolder succeeds without invalid_token; messageDeleted and folderAdded
     * follow the same pattern for deleteMessage and createFolder.
     */
    val messageMoved: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set by both sendMessage and replyMessage, so an observer cannot tell from this field alone
     * which of the two finished.
     */
    val messageSent: MutableLiveData<Boolean> = MutableLiveData()
    val messageDeleted: MutableLiveData<Boolean> = MutableLiveData()
    val folderAdded: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Replaced whole on each successful folder fetch, including the refetch triggered by
     * getMessageCount and deleteFolder.
     */
    val messageFolders: MutableLiveData<List<MessageFoldersResponse>> = MutableLiveData()
    val messagesList: MutableLiveData<List<GetMessageResponse>> = MutableLiveData()
    /**
     * Filled by getFolderMessages and by getMessageThread when its from argument is fromFolders;
     * messagesList receives getMessages results and the other thread flattenings.
     */
    val foldermessagesList: MutableLiveData<List<GetMessageResponse>> = MutableLiveData()
    val receipientList: MutableLiveData<List<MessageReceipientResponse>> = MutableLiveData()
    /**
     * Only set when getMessageThread is called with from equal to fromDetails.
     */
    val messageThread: MutableLiveData<MessageThreadResponse> = MutableLiveData()

    var selectedMessageIds: MutableList<Int>? = ArrayList()
    /**
     * Maps a recipient name, exactly as it appears between commas in the recipient text, to the id
     * sent to the server; it must be non-null when sendMessage runs, because getReceipientIds
     * dereferences it with !!.
     */
    var selectedReceipientIdsMap: MutableMap<String, Int>? = HashMap()
    /**
     * On success the message field carries the count itself, and the folder list is loaded only
     * after such a count arrives: a message of "3" sets messageCount to "3" and then calls
     * getMessageFolders with the same credentials, while an empty message sets "0" and loads
     * nothing more.
     */
    fun getMessageCount(orgId: String, accessToken: String) {
        isLoading.value = true
        try {
            // observeOn puts the callbacks on the main thread, which LiveData.setValue requires;
            // subscribeOn moves the request itself onto the IO pool wherever it sits in the chain.
            dm.getMessageCount(orgId, accessToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                if (!TextUtils.isEmpty(response.message)) {
                                    if (response.message == "invalid_token")
                                        isNavigateToLogin.value = true
                                    else {
                                        messageCount.value = response.message
                                        getMessageFolders(orgId, accessToken)
                                    }
                                } else
                                    messageCount.value = "0"
                            },
                            { e ->
                                isLoading.value = false
                                // toString turns a null exception message into the text "null"
                                // rather than leaving errorMessage null.
                                errorMessage.value = e.message.toString()
                            },
                            {
                                // The completion callback also clears isLoading, so a source that
                                // completes without emitting still lowers it.
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            // This catch only sees an UndeliverableException thrown synchronously by the subscribe
            // call; failures of the request itself reach the error callback instead.
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }

    /**
     * Publishes the folder list exactly as DataManager returns it, with no invalid_token check; it
     * is also reached from getMessageCount and deleteFolder.
     */
    fun getMessageFolders(organisationId: String, accessToken: String) {
        isLoading.value = true
        try {
            dm.getMessageFolders(organisationId, accessToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                messageFolders.value = response
                            },
                            { e ->
                                isLoading.value = false
                                errorMessage.value = e.message.toString()
                            },
                            {
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }

    /**
     * Searches recipients by searchString and reads the raw response body, so that either a
     * recipient array or an error object can be handled.
     */
    fun getMessageReceipients(organisationId: String, accessToken: String, searchString: String) {
        isLoading.value = true
        try {
            dm.getMessageReceipients(organisationId, accessToken, searchString)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                if (response.body() != null) {
                                    // The body is either a list of recipients or an error object
                                    val data = response.body()!!.string()
                                    // nextValue yields a JSONArray for a body starting with [ and
                                    // a JSONObject for one starting with {; any other top-level
                                    // value, such as a bare string, matches neither branch and
                                    // only isLoading changes.
                                    val json = JSONTokener(data).nextValue()
                                    if (json is JSONArray) {
                                        // The array is turned back into text and handed to Gson,
                                        // which maps each element onto a
                                        // MessageReceipientResponse.
                                        val itemResponses: Array<MessageReceipientResponse> = GsonBuilder().create().fromJson(
                                                json.toString(),
                                                Array<MessageReceipientResponse>::class.java
                                        )
                                        val itemList = itemResponses.toList()
                                        receipientList.value = itemList
                                    } else if (json is JSONObject) {
                                        var errorResponse: CommonResponse = GsonBuilder().create().fromJson(json.toString(), CommonResponse::class.java)
                                        // An error object with any message other than
                                        // invalid_token is dropped, leaving receipientList and
                                        // errorMessage unchanged.
                                        if (!TextUtils.isEmpty(errorResponse.message) && errorResponse.message == "invalid_token")
                                            isNavigateToLogin.value = true
                                    }

                                } else if (response.body() == null && response.code() == 500) {
                                    // Only a missing body with status 500 is reported; a missing
                                    // body with any other status, such as 404, changes nothing
                                    // besides isLoading.
                                    errorMessage.value = "Internal server error, please try again"
                                }
                            },
                            { e ->
                                isLoading.value = false
                                errorMessage.value = e.message.toString()
                            },
                            {
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }

    /**
     * Encodes the UTF-8 bytes of body as one unbroken standard Base64 line using Okio; for example
     * "hi" becomes "aGk=".
     */
    private fun encodeData(body: String): String {
        return ByteString.encodeUtf8(body).base64()
    }

    // Falls back to encoding an empty array if the conversion fails
    private fun encodeString(value: String): String {
        var data = ByteArray(0)
        try {
            val charset = Charset.forName("UTF-8")
            data = value.toByteArray(charset)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } finally {
            // Base64.DEFAULT wraps long output and ends it with a line break, so "hi" gives "aGk="
            // followed by a newline, unlike encodeData and encodeToString.
            return Base64.encodeToString(data, Base64.DEFAULT)
        }
    }

    private fun encodeToString(value: String): String {
        // Kotlin's toByteArray defaults to UTF-8, and NO_WRAP keeps the result on one line with no
        // trailing newline, so it produces the same text as encodeData.
        return value.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /**
     * Validates locally before any request and reports the first problem as errorCode: 5 for an
     * empty body, 6 for an empty subject, 7 when no recipient name resolves to an id. The checks
     * run in that order, so a call with both body and subject empty reports only 5, and no request
     * or loading state is started in any of these cases.
     */
    fun sendMessage(organisationId: String, accessToken: String, body: String, recipientId: String, subject: String) {

        if (TextUtils.isEmpty(body))
            this@MessagesViewModel.errorCode.value = 5
        else if (TextUtils.isEmpty(subject))
            this@MessagesViewModel.errorCode.value = 6
        else if (TextUtils.isEmpty(recipientId) || TextUtils.isEmpty(getReceipientIds(recipientId)))
            this@MessagesViewModel.errorCode.value = 7
        else {
            isLoading.value = true
            try {
                // The id string passed on keeps its trailing comma, for example "3,8," for two
                // resolved names.
                dm.sendMessage(organisationId, accessToken, body, getReceipientIds(recipientId), subject)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { response ->
                                    isLoading.value = false
                                    // The server's message is copied into errorMessage before the
                                    // token check, so even a successful send publishes its reply
                                    // text there, or the text "null" when message is null.
                                    errorMessage.value = response.message.toString()
                                    if (!TextUtils.isEmpty(response.message) && response.message == "invalid_token")
                                        isNavigateToLogin.value = true
                                    else
                                        messageSent.value = true
                                },
                                { e ->
                                    isLoading.value = false
                                    errorMessage.value = e.message.toString()
                                },
                                {
                                    isLoading.value = false
                                }
                        )

            } catch (e: UndeliverableException) {
                errorMessage.value = "Failed, please clean up device storage to continue"

            }
        }
    }

    // Maps the comma-separated recipient names to their selected ids
    private fun getReceipientIds(receipients: String): String {
        // Each resolved id is appended with a comma after it; with selectedReceipientIdsMap
        // holding Ann=3 and Bob=8, the input "Ann,Bob" yields "3,8," and "Ann,Zed" yields "3,".
        var receipientIds = ""
        // split does not trim, so "Ann, Bob" looks up " Bob" with its leading space and finds
        // nothing unless the map key has that space too.
        for (receipient in receipients.split(",")) {
            // Empty entries from doubled or trailing commas, and names not picked from the search
            // results, are skipped. If no entry is left, the result is "" and sendMessage reports
            // code 7.
            if (!TextUtils.isEmpty(receipient))
                selectedReceipientIdsMap!![receipient]?.let { receipientIds += "$it," }
        }
        return receipientIds
    }

    /**
     * Passes start and limit to DataManager unchanged and replaces messagesList with the returned
     * page rather than appending to it.
     */
    fun getMessages(organisationId: String, accessToken: String, start: Int, limit: Int) {
        isLoading.value = true
        try {
            dm.getMessages(organisationId, accessToken, start, limit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                if (response.body() != null) {
                                    val data = response.body()!!.string()
                                    val json = JSONTokener(data).nextValue()
                                    if (json is JSONArray) {
                                        val itemResponses: Array<GetMessageResponse> = GsonBuilder().create().fromJson(
                                                json.toString(),
                                                Array<GetMessageResponse>::class.java
                                        )
                                        val itemList = itemResponses.toList()
                                        // Each successful fetch replaces the list, so an empty
                                        // array clears the previous value.
                                        messagesList.value = itemList
                                    } else if (json is JSONObject) {
                                        var errorResponse: CommonResponse = GsonBuilder().create().fromJson(json.toString(), CommonResponse::class.java)
                                        if (!TextUtils.isEmpty(errorResponse.message) && errorResponse.message == "invalid_token")
                                            isNavigateToLogin.value = true
                                    }

                                } else if (response.body() == null && response.code() == 500) {
                                    errorMessage.value = "Internal server error, please try again"
                                }
                            },
                            { e ->
                                isLoading.value = false
                                errorMessage.value = e.message.toString()
                            },
                            {
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }

    /**
     * Same flow as getMessages with the folder name added to the request, but the page goes to
     * foldermessagesList, which keeps the two lists apart.
     */
    fun getFolderMessages(organisationId: String, accessToken: String, start: Int, limit: Int, foldername: String) {
        isLoading.value = true
        try {
            dm.getFolderMessages(organisationId, accessToken, start, limit, foldername)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                if (response.body() != null) {
                                    val data = response.body()!!.string()
                                    val json = JSONTokener(data).nextValue()
                                    if (json is JSONArray) {
                                        val itemResponses: Array<GetMessageResponse> = GsonBuilder().create().fromJson(
                                                json.toString(),
                                                Array<GetMessageResponse>::class.java
                                        )
                                        val itemList = itemResponses.toList()
                                        foldermessagesList.value = itemList
                                    } else if (json is JSONObject) {
                                        var errorResponse: CommonResponse = GsonBuilder().create().fromJson(json.toString(), CommonResponse::class.java)
                                        if (!TextUtils.isEmpty(errorResponse.message) && errorResponse.message == "invalid_token")
                                            isNavigateToLogin.value = true
                                    }

                                } else if (response.body() == null && response.code() == 500) {
                                    errorMessage.value = "Internal server error, please try again"
                                }
                            },
                            { e ->
                                isLoading.value = false
                                errorMessage.value = e.message.toString()
                            },
                            {
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }

    /**
     * The from argument decides where the parsed thread goes: fromDetails keeps the whole thread
     * in messageThread, fromFolders flattens its messages into foldermessagesList, and any other
     * value flattens them into messagesList.
     */
    fun getMessageThread(organisationId: String, accessToken: String, threadId: String, from: String) {
        isLoading.value = true
        try {
            // from is not sent to the server; it only routes the result on the client side.
            dm.getMessageThread(organisationId, accessToken, threadId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                if (response.body() != null) {
                                    val data = response.body()!!.string()
                                    val json = JSONTokener(data).nextValue()
                                    if (json is JSONArray) {

                                    } else if (json is JSONObject) {
                                        // Falls back to an error response when the thread cannot be parsed
                                        try {
                                            // Everything from parsing through
                                            // convertToMessageResponse sits inside this try, so an
                                            // exception thrown while flattening also falls through
                                            // to the error parsing below.
                                            val itemResponses: MessageThreadResponse = GsonBuilder().create().fromJson(
                                                    json.toString(),
                                                    MessageThreadResponse::class.java
                                            )
                                            if (from == "fromDetails")
                                                messageThread.value = itemResponses
                                            else
                                                convertToMessageResponse(itemResponses.messages, from)
                                        } catch (ex: Exception) {
                                            // If the object turns out to be an error whose message
                                            // is not invalid_token, nothing is published and only
                                            // isLoading changes.
                                            var errorResponse: CommonResponse = GsonBuilder().create().fromJson(json.toString(), CommonResponse::class.java)
                                            if (!TextUtils.isEmpty(errorResponse.message) && errorResponse.message == "invalid_token")
                                                isNavigateToLogin.value = true
                                        }

                                    }

                                } else if (response.body() == null && response.code() == 500) {
                                    errorMessage.value = "Internal server error, please try again"
                                }
                            },
                            { e ->
                                isLoading.value = false
                                errorMessage.value = e.message.toString()
                            },
                            {
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }

    /**
     * Builds one list entry per thread message, copying thread id, subject, sent date, the
     * sender's full name, read flag and tags, and filling the remaining constructor slots with
     * null, 0 and null.
     */
    private fun convertToMessageResponse(threadList: Array<Messages>, from: String) {
        val messages = ArrayList<GetMessageResponse>()
        // An empty array still produces an empty list, which replaces the chosen list.
        for (item in threadList)
            messages.add(
                    GetMessageResponse(
                            null,
                            item.threadId,
                            item.subject,
                            item.sentDate,
                            0,
                            item.sender.fullName,
                            item.isRead,
                            item.tags,
                            null
                    )
            )
        // Only the exact string fromFolders selects foldermessagesList; getMessageThread never
        // calls this with fromDetails, so every other value lands in messagesList.
        if (from == "fromFolders")
            foldermessagesList.value = messages
        else
            messagesList.value = messages
    }

    /**
     * Unlike sendMessage, it makes no local checks on body or messageId and does not copy the
     * reply text into errorMessage; success sets the same messageSent flag.
     */
    fun replyMessage(organisationId: String, accessToken: String, body: String, messageId: String) {
        isLoading.value = true
        try {
            dm.replyMessage(organisationId, accessToken, body, messageId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                if (!TextUtils.isEmpty(response.message) && response.message == "invalid_token")
                                    isNavigateToLogin.value = true
                                else
                                    messageSent.value = true
                            },
                            { e ->
                                isLoading.value = false
                                errorMessage.value = e.message.toString()
                            },
                            {
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }

    /**
     * Removes a thread by id; like sendMessage, the server's message is always copied into
     * errorMessage, and success sets messageDeleted without reloading any list.
     */
    fun deleteMessage(organisationId: String, accessToken: String, threadId: String) {
        isLoading.value = true
        try {
            dm.deleteMessage(organisationId, accessToken, threadId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                errorMessage.value = response.message.toString()
                                if (!TextUtils.isEmpty(response.message) && response.message == "invalid_token")
                                    isNavigateToLogin.value = true
                                else
                                    messageDeleted.value = true
                            },
                            { e ->
                                isLoading.value = false
                                errorMessage.value = e.message.toString()
                            },
                            {
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }

    /**
     * Success sets folderAdded but does not refetch folders itself, unlike deleteFolder.
     */
    fun createFolder(organisationId: String, accessToken: String, folderName: String) {
        isLoading.value = true
        try {
            dm.createFolder(organisationId, accessToken, folderName)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                if (!TextUtils.isEmpty(response.message) && response.message == "invalid_token")
                                    isNavigateToLogin.value = true
                                else
                                    folderAdded.value = true
                            },
                            { e ->
                                isLoading.value = false
                                errorMessage.value = e.message.toString()
                            },
                            {
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }

    /**
     * On success it calls getMessageFolders, which raises isLoading again right after it was
     * lowered here and then publishes the updated folder list.
     */
    fun deleteFolder(organisationId: String, accessToken: String, folderId: String) {
        isLoading.value = true
        try {
            dm.deleteFolder(organisationId, accessToken, folderId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                errorMessage.value = response.message.toString()
                                if (!TextUtils.isEmpty(response.message) && response.message == "invalid_token")
                                    isNavigateToLogin.value = true
                                else
                                    getMessageFolders(organisationId, accessToken)
                            },
                            { e ->
                                isLoading.value = false
                                errorMessage.value = e.message.toString()
                            },
                            {
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }

    /**
     * Moves a thread into a folder by their ids; success only sets messageMoved and leaves both
     * message lists as they are until the next fetch.
     */
    fun addToFolder(organisationId: String, accessToken: String, folderId: String, threadId: String) {
        isLoading.value = true
        try {
            dm.addToFolder(organisationId, accessToken, folderId, threadId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { response ->
                                isLoading.value = false
                                errorMessage.value = response.message.toString()
                                if (!TextUtils.isEmpty(response.message) && response.message == "invalid_token")
                                    isNavigateToLogin.value = true
                                else
                                    messageMoved.value = true
                            },
                            { e ->
                                isLoading.value = false
                                errorMessage.value = e.message.toString()
                            },
                            {
                                isLoading.value = false
                            }
                    )

        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"

        }
    }
}
