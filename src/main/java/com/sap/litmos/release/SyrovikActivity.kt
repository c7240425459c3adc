/*
 * Records a video with the Syrovik camera recorder and, once it is uploaded, posts the video token
 * as an assessment through SyrovikViewModel. Launch extras configure it: appToken is required,
 * timeLimit is in seconds, serverToken is optional, and moduleID and CourseId are used for the
 * post. Recorder callbacks drive the UI. uploadingStarted shows a progress dialog, uploaded calls
 * postVideoAssessment, and error dismisses the dialog. The ViewModel's LiveData then ends the
 * flow: success toasts and finishes, an error message is shown, or a logout request clears the
 * session and returns to StartActivity.
 */
package com.sap.litmos.release

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.sap.litmos.data.model.CommonResponse
import com.sap.litmos.features.ConnectivityHelper
import com.sap.litmos.features.webscreens.SyrovikViewModel
import com.sap.litmos.utils.SharedPrefManager
import com.syrovik.androidsdk.Syrovik
import com.syrovik.androidsdk.callbacks.IRecorderCallback
import com.syrovik.androidsdk.callbacks.RecorderCallback
import com.syrovik.androidsdk.recorder.MicSoundLevel
import com.syrovik.androidsdk.recorder.RecorderConfig
import java.io.File
import java.util.Arrays
import timber.log.Timber

class SyrovikActivity : AppCompatActivity() {
    private var syrovik: Syrovik? = null
    /**
     * Highest whole upload percent logged so far; it starts at -1 so the first report, even 0%, is
     * logged, and it is never reset within an instance.
     */
    private var progressPercent = -1
    private lateinit var viewModel: SyrovikViewModel

    /**
     * Launch extras, kept so the uploaded callback can read moduleID and CourseId.
     */
    var bundle: Bundle? = null

    /**
     * Upload progress dialog; null when none has been created or after a dismissal.
     */
    var dialog: Dialog? = null
    /**
     * Set to this activity in onCreate; the recorder callback uses it to reach SharedPrefManager.
     */
    private var mContext: Context?= null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        setContentView(R.layout.ziggieo_activity)
        mContext=this

        bundle = intent.extras
        // Nothing can be recorded without the app token (nor without extras): the screen closes
        if (bundle != null) {
            if (bundle!!.getString("appToken") == null) {
                finish()
                return
            }


        } else {
            finish()
            return
        }

        // The checks above guarantee non-null extras with an appToken, so syrovik is built and the
        // later !! calls hold.
        if (bundle != null) {
            val appToken = bundle!!.getString("appToken")
            syrovik = if (appToken != null) Syrovik(appToken, this) else null
            @Suppress("DEPRECATION") val recorderConfigBuilder = RecorderConfig.Builder()
                .callback(prepareCallback())
                .sendImmediately(false)
                .enableCoverShot(false)
                .maxDuration(bundle!!.getLong("timeLimit") * 1000)

            val config = recorderConfigBuilder.build()


            // The server auth token is applied only when the extra is present.
            val serverAuthenticationToken = bundle!!.getString("serverToken")
            if (serverAuthenticationToken != null) {
                syrovik!!.setServerAuthToken(serverAuthenticationToken)
            }

            syrovik!!.recorderConfig = config
            // Started only after the config is assigned, so the recorder uses this callback and
            // duration limit. viewModel is assigned below, so the uploaded callback relies on
            // arriving after onCreate returns.
            syrovik!!.startCameraRecorder()
        }
        viewModel = ViewModelProviders.of(this).get(SyrovikViewModel::class.java)

        // A non-null response means the assessment post succeeded.
        viewModel.videoPosted.observe(this, Observer<CommonResponse> { t ->
            if (t != null) {
                dismissProgressDialog()
                Toast.makeText(
                    this@SyrovikActivity,
                    R.string.video_uploaded,
                    Toast.LENGTH_LONG
                )
                    .show()
                finish()
            }
        })

        // A true value means the session is no longer valid: clear the stored login and reopen the
        // start screen.
        viewModel.isNavigateToLogin.observe(this, Observer {
            if (it) {
                SharedPrefManager.getInstance(this@SyrovikActivity).onLogout()
                val intent = Intent(this@SyrovikActivity, StartActivity::class.java)
                startActivity(intent)
                finish()
            }
        })
        viewModel.errorMessage.observe(this, Observer {
            if (it != null) {
                dismissProgressDialog()
                // A message whose text is the literal "null" is replaced by the generic server
                // error string.
                if (it.equals("null")) {
                    Toast.makeText(this@SyrovikActivity, R.string.server_error, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@SyrovikActivity, it, Toast.LENGTH_LONG).show()
                }

            }
        })

    }

    /**
     * Closes the screen when no access token is stored and the device is online; offline with no
     * token, it stays open.
     */
    override fun onResume() {
        super.onResume()
        if (SharedPrefManager.getInstance(this).getAccessToken == null && ConnectivityHelper.isConnectedToNetwork(
                this
            )
        ) {
            finish()
        }
    }


    /**
     * Does nothing if a dialog is already showing, and creates none once the activity is
     * finishing, so no window is attached to a closing activity.
     */
    private fun displayProgressDialog() {
        if (dialog != null && dialog!!.isShowing) {
            return
        }
        if (!isFinishing) {
            dialog = Dialog(this)
            dialog!!.show()
            dialog!!.setCancelable(false)
            dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }


    /**
     * Only a showing dialog on a live activity is dismissed. Exceptions from dismiss are printed,
     * and finally clears the reference so the next display builds a fresh dialog.
     */
    fun dismissProgressDialog() {
        if (dialog != null && dialog!!.isShowing && !isDestroyed) {
            try {
                dialog!!.dismiss()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                dialog = null
            }
        }
    }


    /**
     * Most overrides only log; uploadingStarted, uploaded and error also change the screen or post
     * data.
     */
    private fun prepareCallback(): IRecorderCallback {
        return object : RecorderCallback() {
            override fun loaded() {
                super.loaded()
            }

            override fun manuallySubmitted() {
                super.manuallySubmitted()
                Timber.d("Recorder. Video submitted to upload")
            }

            override fun uploaded(path: String, videoToken: String) {
                super.uploaded(path, videoToken)

                // These extra keys must match the sender's exact casing.
                val moduleId= bundle!!.getString("moduleID")
                val courseId=bundle!!.getString("CourseId")
                // The !! throws if no org id or access token is stored.
                val orgId = SharedPrefManager.getInstance(mContext!!).getOrgId!!
                val accessToken = SharedPrefManager.getInstance(mContext!!).getAccessToken!!

                // The assessment is posted only when both ids were passed in the extras.
                if(moduleId!=null&&courseId!=null) {
                    viewModel.postVideoAssessment(orgId, accessToken,moduleId,courseId,videoToken)
                }

            }

            override fun recordingStarted() {
                super.recordingStarted()
                Timber.d("Recorder. RecordingStarted")
            }

            override fun recordingStopped(path: String) {
                super.recordingStopped(path)
                Timber.d("Recorder. RecordingStopped. Path:%s", path)
            }

            override fun uploadingStarted(path: String) {
                super.uploadingStarted(path)
                displayProgressDialog()
                Timber.d("Recorder. UploadingStarted. Path:%s", path)
            }

            override fun countdown(timeLeft: Int) {
                super.countdown(timeLeft)

                Timber.d("Recorder. Countdown: to start recording %s", timeLeft)
            }

            override fun recordingProgress(time: Long) {
                super.recordingProgress(time)
                Timber.d("Recorder. RecordingProgress:%s", time)
            }

            override fun uploadProgress(videoToken: String, file: File, uploaded: Long, total: Long) {
                super.uploadProgress(videoToken, file, uploaded, total)
                // For example, 512 of 2048 bytes gives 0.25 × 100 = 25.
                val currentPercent = (uploaded.toFloat() / total.toFloat() * 100.0f).toInt()
                // Logs only when the percent increases, so each whole percent is logged at most
                // once.
                if (currentPercent > progressPercent) {
                    progressPercent = currentPercent
                    Timber.d(
                        "Recorder. UploadProgress. Token:%s, %s/%s, Path:%s",
                        videoToken,
                        uploaded,
                        total,
                        file.absolutePath
                    )
                }
            }

            override fun readyToRecord() {
                super.readyToRecord()
                Timber.d("Recorder. ReadyToRecord")
            }

            override fun accessForbidden(permissions: List<String>) {
                super.accessForbidden(permissions)
                Timber.d(
                    "Recorder. AccessForbidden:%s",
                    Arrays.toString(permissions.toTypedArray())
                )
            }

            override fun accessGranted() {
                super.accessGranted()
                Timber.d("Recorder. AccessGranted")
            }


            override fun processing(videoToken: String) {
                super.processing(videoToken)
                Timber.d("Recorder. Processing. Token:%s", videoToken)
            }

            override fun processed(videoToken: String) {
                super.processed(videoToken)
                Timber.d("Recorder. Processed. Token:%s", videoToken)
            }

            override fun verified(videoToken: String) {
                super.verified(videoToken)
                Timber.d("Recorder. Verified. Token:%s", videoToken)
            }

            override fun noCamera() {
                super.noCamera()
                Timber.d("Recorder. NoCamera")
            }

            override fun noMicrophone() {
                super.noMicrophone()
                Timber.d("Recorder. NoMicrophone")
            }

            override fun hasCamera() {
                super.hasCamera()
                Timber.d("Recorder. HasCamera")
            }

            override fun hasMicrophone() {
                super.hasMicrophone()
                Timber.d("Recorder. HasMicrophone")
            }

            override fun microphoneHealth(micSoundLevel: MicSoundLevel) {
                super.microphoneHealth(micSoundLevel)
                Timber.d("Recorder. microphoneHealth:%s", micSoundLevel)
            }

            override fun canceledByUser() {
                super.canceledByUser()
                Timber.d("Recorder. Canceled ByUser")

            }

            /**
             * Dismisses any progress dialog and shows task_failed; the screen stays open.
             */
            override fun error(throwable: Throwable) {
                super.error(throwable)
                Timber.d(throwable, "Recorder. Error")
                dismissProgressDialog()
                Toast.makeText(this@SyrovikActivity, R.string.task_failed, Toast.LENGTH_LONG).show()
            }
        }
    }



}
