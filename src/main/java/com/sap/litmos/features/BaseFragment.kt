/*
 * Shared base for fragments: it turns LiveData signals into a progress dialog, toasts or
 * navigation, fixes screen orientation, and resyncs offline work when connectivity returns.
 * Subclasses observe their own LiveData with the public observer fields, and the progress dialog
 * is dismissed on pause and detach. Once the view exists, a connectivity LiveData drives the sync
 * methods. Each of these reads pending rows from the database on an AsyncTask background thread,
 * then on the main thread starts one DataManager call per row. The companion flags are shared by
 * every instance, so one fragment's sync counts for all fragments until connectivity drops again.
 */
package com.sap.litmos.features

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.AssetFile
import com.sap.litmos.data.local.DownloadFile
import com.sap.litmos.data.local.DownloadScormFile
import com.sap.litmos.data.local.VideoDuration
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.release.StartActivity
import com.sap.litmos.utils.SharedPrefManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers

/**
 * Open so feature fragments can extend it; a subclass that does not override onCreateView gets an
 * empty TextView as its view.
 */
open class BaseFragment : Fragment() {

    private var viewModel: BaseViewModel? = null
    /**
     * The progress dialog currently on screen, or a cancelled one that has not been replaced yet;
     * it is set to null after every dismissProgressDialog attempt on a showing dialog.
     */
    var dialog: Dialog? = null
    /**
     * Updated only by the connectivity observer set up in onViewCreated; it stays false until the
     * first connectivity value arrives.
     */
    var isOffline: Boolean = false
    /**
     * The offline prompt; both buttons set it back to null, so the next displayOfflineAlert call
     * builds a fresh dialog.
     */
    public var alert: AlertDialog? = null
    /**
     * Set in onAttach and not cleared in this class; the many mActivity!! uses throw if it was
     * never set.
     */
    var mActivity: Activity? = null
    /**
     * Reset to false in onCreate, so a subclass must set it to true after super.onCreate and
     * before onActivityCreated to allow free rotation.
     */
    var iswebfragment = false

    /**
     * A null value throws at the !! check; true shows the progress dialog, false dismisses it.
     */
    val loadingObserver = object : Observer<Boolean> {
        override fun onChanged(isLoading: Boolean?) {
            if (isLoading!!) {
                displayProgressDialog()
            } else {
                dismissProgressDialog()
            }
        }
    }

    /**
     * Only a true value acts: it clears the login through onLogout, opens StartActivity and stores
     * the login flag as false; false is ignored.
     */
    val navigateToLoginObserver = object : Observer<Boolean> {
        override fun onChanged(navigate: Boolean?) {
            // The current activity is not finished here, so it stays on the back stack behind
            // StartActivity.
            if (navigate!!) {
                activity?.let { activity ->
                    SharedPrefManager.getInstance(activity).onLogout()
                    val intent = Intent(activity, StartActivity::class.java)
                    activity.startActivity(intent)
                    SharedPrefManager.getInstance(mActivity!!).saveIsLoginSuccess(false)
                }
            }
        }

    }

    /**
     * Shows the toast only for true; a null value throws at the !! check.
     */
    val downloadCompleteObserver = object : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            val complete: Boolean = t!!
            if (complete) {
                Toast.makeText(mActivity, R.string.download_completed, Toast.LENGTH_LONG).show()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every new instance starts in portrait mode unless a subclass opts out after this line.
        iswebfragment = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The orientation request is made on the host activity, so it also holds for other
        // fragments sharing that activity.
        if (iswebfragment) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {

            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        }

    }

    /**
     * A null message is ignored; the literal text "null" is replaced by the generic server_error
     * string, and any other text is shown as it is.
     */
    val errorMessageObserver = object : Observer<String> {
        override fun onChanged(message: String?) {
            if (message != null) {
                if (message == "null") {
                    Toast.makeText(mActivity, R.string.server_error, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show()
                }
            }
        }

    }

    val errorCodeObserver = object : Observer<Int> {
        override fun onChanged(errorcode: Int?) {
            if (errorcode != null) {
                // Codes 1 to 7 map to input-validation messages (5 to 7: a message's body, subject,
                // recipients). Any other code is ignored without a toast.
                when {
                    errorcode == 1 -> {
                        Toast.makeText(mActivity, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                    }
                    errorcode == 2 -> {
                        Toast.makeText(mActivity, getString(R.string.enter_valid_domain), Toast.LENGTH_SHORT).show()
                    }
                    errorcode == 3 -> {
                        Toast.makeText(mActivity, getString(R.string.enter_valid_username), Toast.LENGTH_SHORT).show()
                    }
                    errorcode == 4 -> {
                        Toast.makeText(mActivity, getString(R.string.enter_valid_password), Toast.LENGTH_SHORT).show()
                    }
                    errorcode == 5 -> Toast.makeText(mActivity, getString(R.string.enter_valid_message), Toast.LENGTH_SHORT).show()
                    errorcode == 6 -> Toast.makeText(mActivity, getString(R.string.enter_valid_subject), Toast.LENGTH_SHORT).show()
                    errorcode == 7 -> Toast.makeText(mActivity, getString(R.string.enter_valid_recipient), Toast.LENGTH_SHORT).show()
                }
            }
        }

    }


    /**
     * Placeholder view built from activity; subclasses with real layouts override this.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return TextView(activity)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only an Activity context is kept, so mActivity stays null for any other kind of Context.
        if (context is Activity) {
            mActivity = context
        }
    }

    /**
     * Does nothing while a previous alert is still showing, so repeated offline events do not
     * stack dialogs.
     */
    fun displayOfflineAlert() {
        if (alert != null) {
            if (alert!!.isShowing)
                return
        }
        alert = AlertDialog.Builder(mActivity)
                .setTitle(R.string.no_internet)
                .setMessage(R.string.access_offline_data)
                .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                    if (mActivity is StartActivity) {
                        // From StartActivity, Yes opens MainActivity and finishes the current
                        // activity.
                        val intent = Intent(mActivity, MainActivity::class.java)
                        startActivity(intent)
                        requireActivity().finish()
                        dialog.dismiss()
                    } else if (mActivity is MainActivity) {
                        (mActivity as MainActivity).navigateToOffineMode()
                        dialog.dismiss()
                    }
                    alert = null
                })
                .setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    alert = null
                })
                .show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to this fragment instance and is created on every view
        // creation.
        viewModel = ViewModelProviders.of(this).get(BaseViewModel::class.java)
        val context = requireActivity()
        val connectionLiveData = ConnectionLiveData(context)
        // Bound to viewLifecycleOwner, so connectivity updates stop when the view is destroyed and
        // resume with a new observer on recreation.
        connectionLiveData.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                // A true value means connected. For example, false sets isOffline true and clears
                // isSyncDone; the next true then finds isSyncDone false and runs the sync. A null
                // value throws at the !! check.
                isOffline = !t!!

                if (isOffline) {
                    isSyncDone = false
                } else if (!isOffline && !isSyncDone) {
                    // sync offline data

                    isLoginSuccess = SharedPrefManager.getInstance(mActivity!!).getIsLoginSuccess!!

                    // Play-position and runtime XML uploads run only for a logged-in user. Caption,
                    // video and asset download resumes below run either way.
                    if (isLoginSuccess) {

                        // This call and the next start independent AsyncTasks, so there is no
                        // order between them.
                        syncOfflineData()

                        syncRuntimeXmlData()
                    }

                    syncIsCaptionsDownloaded()
                    syncVideoDownloaded()
                    syncAssetDownloaded()
                    // Set as soon as the tasks have been launched, not when they finish, so failed
                    // uploads or resumes are not retried until connectivity drops and returns.
                    isSyncDone = true
                }
            }

        })
    }

    /**
     * Finds rows whose captions are flagged by getIsCaptionsDownloaded and hands each to
     * getCaptionsUrl with the stored org id and token. If mActivity is null at call time, mDb is
     * null, the list stays null and nothing happens.
     */
    private fun syncIsCaptionsDownloaded() {
        var downloadFileList: List<DownloadFile>? = null
        val dm = DataManager(NetworkServiceManager())
        val mDb: AppDatabase?
        mDb = if (mActivity != null) {
            AppDatabase.getInstance(mActivity!!)
        } else {
            null
        }

        val task = object : AsyncTask<Void, Int, Void>() {

            override fun doInBackground(vararg params: Void?): Void? {
                if (mDb != null) {
                    // Runs off the main thread; onPostExecute reads the captured list only after
                    // this returns.
                    downloadFileList = mDb.daoAccess().getIsCaptionsDownloaded()
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                if (downloadFileList != null && downloadFileList!!.isNotEmpty()) {

                    for (downloadFile: DownloadFile in downloadFileList!!) {
                        // Read again for each row; a row is skipped when the org id or token is
                        // missing.
                        val orgId: String? = SharedPrefManager.getInstance(mActivity!!).getOrgId
                        val accessToken: String? = SharedPrefManager.getInstance(mActivity!!).getAccessToken

                        if (orgId != null && accessToken != null && mDb != null) {

                            // A null moduleId or localFilePath throws here; a missing courseId is
                            // sent as "0".
                            val moduleId = downloadFile.moduleId!!
                            val courseId = downloadFile.courseId ?: "0"
                            val captionUrl = downloadFile.localFilePath!!

                            dm.getCaptionsUrl(orgId, accessToken, moduleId, courseId, captionUrl, downloadFile, mDb)
                        }
                    }
                }

                super.onPostExecute(result)
            }
        }
        task.execute()
    }

    /**
     * Resumes every video row still marked "Downloading" from the byte count already saved.
     */
    private fun syncVideoDownloaded() {
        var downloadFileList: List<DownloadFile>? = null
        val dm = DataManager(NetworkServiceManager())
        val mDb: AppDatabase?
        mDb = if (mActivity != null) {
            AppDatabase.getInstance(mActivity!!)
        } else {
            null
        }

        val task = object : AsyncTask<Void, Int, Void>() {

            override fun doInBackground(vararg params: Void?): Void? {
                if (mDb != null) {
                    downloadFileList = mDb.daoAccess().getVideosWithStatus("Downloading")
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                if (downloadFileList != null && downloadFileList!!.isNotEmpty()) {

                    for (downloadFile: DownloadFile in downloadFileList!!) {

                        val downloadStartPosition = downloadFile.downloadedLength
                        val totalLength = downloadFile.totalLength
                        // Range text in the form "bytes start-end/total". For example,
                        // downloadedLength 4096 and totalLength 10000 give "bytes
                        // 4096-10000/10000".
                        val bytes = "bytes $downloadStartPosition-$totalLength/$totalLength"

                        val orgId: String? = SharedPrefManager.getInstance(mActivity!!).getOrgId
                        val accessToken: String? = SharedPrefManager.getInstance(mActivity!!).getAccessToken

                        if (orgId != null && accessToken != null && mDb != null) {


                            // The request runs on the io scheduler and its result comes back on
                            // the main thread. Both callbacks are empty, so this class does not
                            // react to success or failure.
                            dm.resumeDownloadFile(orgId, accessToken, downloadFile, bytes, mDb)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe({

                                    }, {

                                    })
                        }
                    }
                }

                super.onPostExecute(result)
            }
        }
        task.execute()
    }

    /**
     * Same resume flow as syncVideoDownloaded, but for AssetFile rows marked "Downloading", sent
     * through resumeAssetDownloadFile.
     */
    private fun syncAssetDownloaded() {
        var downloadFileList: List<AssetFile>? = null
        val dm = DataManager(NetworkServiceManager())
        val mDb: AppDatabase?
        mDb = if (mActivity != null) {
            AppDatabase.getInstance(mActivity!!)
        } else {
            null
        }

        val task = object : AsyncTask<Void, Int, Void>() {

            override fun doInBackground(vararg params: Void?): Void? {
                if (mDb != null) {
                    downloadFileList = mDb.daoAccess().getAssetsWithStatus("Downloading")
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                if (downloadFileList != null && downloadFileList!!.isNotEmpty()) {

                    for (downloadFile: AssetFile in downloadFileList!!) {

                        val downloadStartPosition = downloadFile.downloadedLength
                        val totalLength = downloadFile.totalLength
                        // Same range form as for videos, for example downloadedLength 0 and
                        // totalLength 500 give "bytes 0-500/500".
                        val bytes = "bytes $downloadStartPosition-$totalLength/$totalLength"

                        val orgId: String? = SharedPrefManager.getInstance(mActivity!!).getOrgId
                        val accessToken: String? = SharedPrefManager.getInstance(mActivity!!).getAccessToken

                        if (orgId != null && accessToken != null && mDb != null) {


                            dm.resumeAssetDownloadFile(orgId, accessToken, downloadFile, bytes, mDb)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe({

                                    }, {

                                    })
                        }
                    }
                }

                super.onPostExecute(result)
            }
        }
        task.execute()
    }

    /**
     * Uploads each stored SCORM runtime XML record returned by getRuntimeXmlSyncData. Only called
     * while logged in.
     */
    private fun syncRuntimeXmlData() {
        var downloadScormFileList: List<DownloadScormFile>? = null
        val dm = DataManager(NetworkServiceManager())
        val mDb: AppDatabase?
        mDb = if (mActivity != null) {
            AppDatabase.getInstance(mActivity!!)
        } else {
            null
        }

        val task = object : AsyncTask<Void, Int, Void>() {

            override fun doInBackground(vararg params: Void?): Void? {
                if (mDb != null) {
                    downloadScormFileList = mDb.daoAccess().getRuntimeXmlSyncData()
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                if (downloadScormFileList != null && downloadScormFileList!!.isNotEmpty()) {

                    for (scormFile: DownloadScormFile in downloadScormFileList!!) {

                        val baseUrlScorm: String? = SharedPrefManager.getInstance(mActivity!!).getBaseUrl
                        val orgId: String? = SharedPrefManager.getInstance(mActivity!!).getOrgId
                        val accessToken: String? = SharedPrefManager.getInstance(mActivity!!).getAccessToken

                        // In addition to the org id and token, a stored base URL is required; a
                        // row with any of them missing is skipped silently.
                        if (orgId != null && accessToken != null && baseUrlScorm != null && mDb != null) {

                            try {
                                // The token is sent with an "OAuth2 " prefix here, while the other
                                // sync calls pass the bare token.
                                val authentication = "OAuth2 $accessToken"

                                dm.sendScormRuntimeXML(orgId, authentication, scormFile, mDb, baseUrlScorm)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe({

                                        }, {
                                            // Each failed row shows its own toast, so several
                                            // failures give several toasts.
                                            Toast.makeText(mActivity, R.string.task_failed, Toast.LENGTH_LONG).show()
                                        }, {
                                        })
                            } catch (exc: UndeliverableException) {
                                Toast.makeText(mActivity, R.string.task_failed, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }

                super.onPostExecute(result)
            }
        }
        task.execute()
    }

    /**
     * Uploads each stored offline play position, the current and total duration, through
     * getVideoCurrentPlayPosition. Only called while logged in.
     */
    private fun syncOfflineData() {
        var videoDurationList: List<VideoDuration>? = null
        val dm = DataManager(NetworkServiceManager())
        val mDb: AppDatabase?
        mDb = if (mActivity != null) {
            AppDatabase.getInstance(mActivity!!)
        } else {
            null
        }

        val task = object : AsyncTask<Void, Int, Void>() {

            override fun doInBackground(vararg params: Void?): Void? {
                if (mDb != null) {
                    videoDurationList = mDb.daoAccess().getOfflineVideoDurations()
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                if (videoDurationList != null && videoDurationList!!.isNotEmpty()) {

                    for (video: VideoDuration in videoDurationList!!) {
                        val orgId: String? = SharedPrefManager.getInstance(mActivity!!).getOrgId
                        val accessToken: String? = SharedPrefManager.getInstance(mActivity!!).getAccessToken

                        if (orgId != null && accessToken != null && mDb != null) {


                            try {

                                    // A null moduleId or either duration throws here; a missing
                                    // courseId is sent as "0".
                                    val moduleId = video.moduleId!!
                                    val courseId = video.courseId ?: "0"
                                    val currentDuration = video.videoCurrentPlayDuration!!
                                    val currentTotalDuration = video.videoTotalDuration!!

                                    dm.getVideoCurrentPlayPosition(orgId, accessToken, moduleId, courseId, currentDuration, currentTotalDuration, video, mDb)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeOn(Schedulers.io())
                                            .subscribe({

                                            }, {
                                                Toast.makeText(mActivity, R.string.task_failed, Toast.LENGTH_LONG).show()
                                            }, {
                                            })

                            }catch (exc: UndeliverableException) {
                                Toast.makeText(mActivity, R.string.task_failed, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }

                super.onPostExecute(result)
            }
        }
        task.execute()
    }


    /**
     * Does nothing without an activity, while a dialog is already showing, or while the activity
     * is finishing.
     */
    fun displayProgressDialog() {
        if (mActivity != null) {
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    return
                }
            }
            if (!mActivity!!.isFinishing) {
                // A new Dialog is built on each call. One that the user cancelled is not showing,
                // so it is replaced here.
                dialog = Dialog(mActivity!!)
                dialog!!.show()
                // Cancelable, so the back key can close the spinner without dismissProgressDialog
                // running.
                dialog!!.setCancelable(true)
                // A transparent window background leaves only the progress_layout content visible.
                dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog!!.setContentView(R.layout.progress_layout)
            }
        }
    }

    fun dismissProgressDialog() {
        if (dialog != null && dialog!!.isShowing) {
            // Skipped when the fragment is detached; in that case the dialog reference is kept.
            if (!this.isDetached()) {
                try {
                    dialog!!.dismiss()

                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()

                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Cleared whether dismiss succeeded or threw, so a failed dismiss does not
                    // block later displayProgressDialog calls.
                    dialog = null
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismissing here keeps the spinner from staying on screen while the fragment is not in
        // the foreground.
        dismissProgressDialog()
    }

    override fun onDetach() {
        super.onDetach()
        dismissProgressDialog()
    }

    companion object {
        /**
         * Companion fields are shared by all BaseFragment instances in the process. isSyncDone
         * stops each fragment's connectivity observer from repeating a sync that another one
         * already started.
         */
        var isSyncDone = false
        /**
         * Cached copy of the stored login flag, written just before each sync.
         */
        var isLoginSuccess = false
    }
}
