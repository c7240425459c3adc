/*
 * Loads, edits and uploads the user's profile for the profile screen through DataManager. Network
 * work runs on IO threads and results are handled on the main thread. Profile and time-zone
 * replies arrive as raw bodies. Each body is tokenized first to tell an array from an object, and
 * only then mapped with Gson. An object carrying the message "invalid_token" sets
 * isNavigateToLogin from BaseViewModel. Edit and image replies put their message into errorMessage
 * even on success, so the screen shows the server's text either way.
 */
package com.sap.litmos.features.userprofile

import android.text.TextUtils

import androidx.lifecycle.MutableLiveData

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.model.CommonResponse
import com.sap.litmos.data.model.UserProfileResponse
import com.sap.litmos.data.model.UserTimeZoneResponse
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class UserProfileViewModel : BaseViewModel() {
    var dm: DataManager = DataManager(NetworkServiceManager())
    /**
     * Set only when a reply maps to a profile. Arrays, error objects and failures leave the
     * previous value in place.
     */
    val profileData = MutableLiveData<UserProfileResponse?>()
    val timezones = MutableLiveData<List<UserTimeZoneResponse>?>()
    /**
     * Becomes true for any upload reply whose message is not "invalid_token".
     */
    val profileImageChanged = MutableLiveData<Boolean>()
    /**
     * The profile and time-zone loads in flight, disposed when the view model is cleared. A save
     * or picture upload is left to finish.
     */
    private val disposables = CompositeDisposable()

    override fun onCleared() {
        // clear disposes the tracked loads but leaves the container usable, so further adds still
        // work.
        disposables.clear()
    }

    /**
     * Method to fetch user profile details
     */
    fun getUserProfile(orgId: String, accessToken: String) {
        isLoading.value = true
        try {
            disposables.add(dm.getUserProfile(orgId, accessToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    // The body stream is read once by string(), so the text is tokenized a single
                    // time and reused for both parses.
                    if (it.body() != null) {
                        // nextValue returns a JSONArray, a JSONObject or a plain value. Anything
                        // other than an object or array falls through with only isLoading cleared.
                        val json = JSONTokener(it.body()!!.string()).nextValue()
                        // An array reply is ignored, so the screen keeps whatever profile it
                        // showed before.
                        if (json is JSONArray) {
                            // do nothing
                        } else if (json is JSONObject) {
                            // A JSON object that Gson cannot map onto the profile is read again as
                            // a CommonResponse, so an "invalid_token" reply sends the user to
                            // login. An error object maps without throwing, so one without the
                            // profile's Id is sent there too.
                            try {
                                if (!json.has("Id")) throw JsonParseException("not a profile")
                                val profileData = GsonBuilder().create().fromJson(
                                    (json as JSONObject).toString(), UserProfileResponse::class.java
                                )
                                this.profileData.value = profileData
                            } catch (e: Exception) {
                                // The same object is read again as a CommonResponse, so its
                                // message can be checked for "invalid_token".
                                val data = GsonBuilder().create()
                                    .fromJson(json.toString(), CommonResponse::class.java)
                                if (!TextUtils.isEmpty(data.message) && data.message == "invalid_token") {
                                    isNavigateToLogin.value = true
                                }
                            }
                        }
                    } else {
                        // A null body is reported only for code 500. For example, a 401 or 404
                        // with no body just clears the loading flag and shows nothing.
                        if (it.body() == null && it.code() == 500) {
                            errorMessage.value = "Internal server error, please try again"
                        }
                    }
                }, {
                    isLoading.value = false
                    // Transport failures such as no network land here rather than in the branches
                    // above.
                    errorMessage.value = it.message.toString()
                }, {}))
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    fun getTimezones(orgId: String, accessToken: String) {
        isLoading.value = true
        try {
            // Tracked in disposables like the profile load, so it is dropped when the view model
            // is cleared.
            disposables.add(dm.getTimezones(orgId, accessToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    if (it.body() != null) {
                        val json = JSONTokener(it.body()!!.string()).nextValue()
                        if (json is JSONArray) {
                            // The array is converted to its string form and mapped in one step. An
                            // array of three zone objects becomes a list of three.
                            val userTimeZoneTypeArray =
                                GsonBuilder().create().fromJson(
                                    (json as JSONArray).toString(), Array<UserTimeZoneResponse>::class.java
                                )
                            timezones.value = userTimeZoneTypeArray.toList()
                        } else if (json is JSONObject) {
                            // For time zones an object reply is never data. It is only checked for
                            // an expired-token message.
                            val data = GsonBuilder().create()
                                .fromJson(json.toString(), CommonResponse::class.java)
                            if (!TextUtils.isEmpty(data.message) && data.message == "invalid_token") {
                                isNavigateToLogin.value = true
                            }
                        }
                    } else {
                        if (it.body() == null && it.code() == 500) {
                            errorMessage.value = "Internal server error, please try again"
                        }
                    }
                }, {
                    isLoading.value = false
                    errorMessage.value = it.message.toString()
                }, {}))
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    /**
     * Method to edit profile details
     */
    fun editProfile(
        orgId: String,
        accessToken: String,
        userprofilesettings: java.util.HashMap<String, Any>
    ) {
        isLoading.value = true
        try {
            // Not added to disposables, so the save keeps running after the screen is closed.
            dm.editProfile(orgId, accessToken, userprofilesettings)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        isLoading.value = false
                        // The reply message is shown whatever it says, including a success text.
                        errorMessage.value = it.message
                        // When the reply is "invalid_token", both the error text and the login
                        // redirect are published.
                        if (!TextUtils.isEmpty(it.message) && it.message == "invalid_token") {
                            isNavigateToLogin.value = true
                        }
                    }, {
                        isLoading.value = false
                        errorMessage.value = it.message.toString()
                    }, {})
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

    fun setUserProfileImage(orgId: String, accessToken: String, imagePath: String) {
        // This method does not set isLoading to true, but both of its callbacks set it to false.
        try {
            dm.editProfileImage(orgId, accessToken, imagePath)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    isLoading.value = false
                    errorMessage.value = it.message
                    if (!TextUtils.isEmpty(it.message) && it.message == "invalid_token") {
                        isNavigateToLogin.value = true
                    } else {
                        profileImageChanged.value = true
                    }
                }, {
                    isLoading.value = false
                    errorMessage.value = it.message.toString()
                }, {})
        } catch (e: UndeliverableException) {
            errorMessage.value = "Failed, please clean up device storage to continue"
        }
    }

}
