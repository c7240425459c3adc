/*
 * Drives the sign-in screen: it restores the stored API base and organisation branding, sends the
 * typed credentials through LoginViewModel, and reacts to the LiveData results that come back. The
 * fragment holds no login logic of its own; each observer reads and writes SharedPrefManager and
 * then either starts MainActivity, asks the view model for the next step, or navigates to a
 * verification or domain screen. The two-factor flow is a chain: sign-in, then two-factor
 * settings, then sending a verification code, then the code screen chosen by the stored method.
 * Settings loaded from AppDatabase by a background task are kept in local variables that a later
 * observer reads. Sign-in clicks and change-organisation clicks share one one-second debounce
 * timestamp.
 */
package com.sap.litmos.features.login

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation

import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.TwoFactorAuthSettingsFile
import com.sap.litmos.data.model.LoginResponse
import com.sap.litmos.data.model.TwoStepAuthenticationResponse
import com.sap.litmos.data.model.VerifyAuthenticationResponse
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.features.ConnectionLiveData
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.utils.LTConstants
import com.sap.litmos.utils.SharedPrefManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Implements View.OnClickListener itself so that both the login and change-organisation buttons
 * can be sent to the single onClick below.
 */
class LoginFragment : BaseFragment(), View.OnClickListener {
    private lateinit var viewModel: LoginViewModel
    /**
     * Set in onViewCreated and read on a worker thread by the two-factor settings lookup, which
     * skips the lookup while it is null.
     */
    var db: AppDatabase? = null
    /**
     * Written by the background task with the last settings row found for the stored domain and
     * username; it stays null when none exists.
     */
    var twoFactAuthSettingsFile: TwoFactorAuthSettingsFile? = null
    /**
     * Elapsed-realtime of the last accepted tap, used by both onClick and continueLogin, so a tap
     * on either control blocks the other for one second.
     */
    private var mLastClickTime: Long = 0
    /**
     * Refreshed from preferences each time navigateToDashboard fires; a true value keeps a
     * successful password login from going straight to MainActivity.
     */
    private var isTwoFactAuthRequired = false

    companion object {
        fun newInstance() = LoginFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copies the stored base API into the shared constant only when one exists, so the
        // constant's default stays in place on a first run.
        if (SharedPrefManager.getInstance(mActivity!!).getBaseApi != null) {
            LTConstants.BASE_URL = SharedPrefManager.getInstance(mActivity!!).getBaseApi!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the view model and its LiveData last across configuration
        // changes while the observers are re-attached to each new view lifecycle.
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        db = AppDatabase.getInstance(mActivity!!)


        // SSO organisations and installs with no stored domain go to the domain screen at once;
        // none of the setup below runs in that case.
        if (SharedPrefManager.getInstance(mActivity!!).isSSO!! || SharedPrefManager.getInstance(
                mActivity!!
            ).getDomain == null
        ) {
            Navigation.findNavController(requireView()).navigate(R.id.actionSwitchDomain)
        } else {
            val connectionLiveData = ConnectionLiveData(requireActivity())
            // Each time connectivity becomes available and a token is stored, the token is checked
            // again; losing the connection only shows the offline alert.
            connectionLiveData.observe(viewLifecycleOwner, Observer { isConnected: Boolean ->
                if (isConnected) {
                    if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
                        viewModel.verifyAccessToken(
                            SharedPrefManager.getInstance(mActivity!!).getOrgId!!,
                            SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
                        )
                    }
                } else {
                    displayOfflineAlert()
                }
            })

            val root = File(Environment.getExternalStorageDirectory().path)
            // Organisation logo file kept on external storage; if it is missing, cannot be scaled,
            // or throws on reading, the bundled logo_big is shown.
            val imagePath = root.path + "/Litmos/Images/LogoUrl.png"
            try {
                val imgFile = File(imagePath)
                if (imgFile.exists()) {
                    var bitmap: Bitmap? = null
                    bitmap = getScaledBitmap(imagePath)
                    // The elvis branch covers a null return from getScaledBitmap, which happens
                    // when the media store yields no bitmap.
                    bitmap?.let {
                        requireView().findViewById<ImageView>(R.id.imgLogo).setImageBitmap(bitmap)
                    } ?: requireView().findViewById<ImageView>(R.id.imgLogo)
                        .setImageResource(R.mipmap.logo_big)
                } else {
                    requireView().findViewById<ImageView>(R.id.imgLogo)
                        .setImageResource(R.mipmap.logo_big)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                requireView().findViewById<ImageView>(R.id.imgLogo)
                    .setImageResource(R.mipmap.logo_big)
            }

            // Login background is a colour string; Color.parseColor throws on formats it cannot
            // read, and the exception is caught so the layout keeps its own background.
            val bkCol = SharedPrefManager.getInstance(mActivity!!).getLoginBg
            if (bkCol != null) {
                try {
                    requireView().findViewById<RelativeLayout>(R.id.parent)
                        .setBackgroundColor(Color.parseColor(bkCol))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener(this)
            requireView().findViewById<Button>(R.id.btnChngOrg).setOnClickListener(this)

            // These three locals are captured by the saveUser observer's background task, which
            // fills them, and by the dashboard observer, which reads them.
            var frequencyExpireDate: String? = null
            var isTwoFactorRequiredFromDB = false
            var twoFactorAuthType = 0

            // Chooses where a successful check goes: a finished password login without two-factor,
            // or a finished SSO login, opens MainActivity; otherwise two-factor settings are
            // requested unless the database holds an expiry date that has not yet passed.
            val navigateToDashboardObserver = Observer<Boolean> { navigate ->
                if (navigate) {
                    isLoginSuccess =
                        SharedPrefManager.getInstance(mActivity!!).getIsLoginSuccess!!
                    isTwoFactAuthRequired =
                        SharedPrefManager.getInstance(mActivity!!).getIsTwoFactAuthRequired!!
                    val isSSOLoginSuccess = SharedPrefManager.getInstance(
                        mActivity!!
                    ).getIsSSOLoginSuccess

                    // Each branch that starts MainActivity also finishes the host activity, so
                    // Back from the dashboard does not return to this screen.
                    if (isLoginSuccess && !isTwoFactAuthRequired) {
                        val intent = Intent(mActivity, MainActivity::class.java)
                        startActivity(intent)
                        requireActivity().finish()
                        SharedPrefManager.getInstance(mActivity!!)
                            .saveIsLoginSuccess(true)
                    } else if (isSSOLoginSuccess != null && isSSOLoginSuccess) {
                        val intent = Intent(mActivity, MainActivity::class.java)
                        startActivity(intent)
                        requireActivity().finish()
                        SharedPrefManager.getInstance(mActivity!!)
                            .saveIsLoginSuccess(true)
                        // Clears the SSO flag after it has been used, so a later launch does not
                        // take this branch again without a new SSO login.
                        SharedPrefManager.getInstance(mActivity!!)
                            .saveIsSSOLoginSuccess(false)
                    } else {
                        if (isTwoFactorRequiredFromDB) {
                            viewModel.getTwoFactorAuthentication(
                                SharedPrefManager.getInstance(mActivity!!).getOrgId!!,
                                SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
                            )
                        } else if (frequencyExpireDate != null &&
                            getCurrentDate() <= frequencyExpireDate!!
                        ) {
                            val intent = Intent(mActivity, MainActivity::class.java)
                            startActivity(intent)
                            requireActivity().finish()
                            SharedPrefManager.getInstance(mActivity!!)
                                .saveIsLoginSuccess(true)
                        } else {
                            viewModel.getTwoFactorAuthentication(
                                SharedPrefManager.getInstance(
                                    mActivity!!
                                ).getOrgId!!,
                                SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
                            )
                        }
                    }
                }
            }

            // Methods 1, 2 and 3 count only when the response says two-factor is enabled; then the
            // method and frequency are saved and a code is requested for the stored username. Any
            // other method, or a disabled setting, logs straight in.
            val updateAuthenticationObserver =
                Observer<TwoStepAuthenticationResponse> { twoStepAuthenticationResponse ->
                    if (twoStepAuthenticationResponse != null) {
                        if (((twoStepAuthenticationResponse.method == 1
                                    || twoStepAuthenticationResponse.method == 2
                                    || twoStepAuthenticationResponse.method == 3)
                                    && twoStepAuthenticationResponse.isEnabled)
                        ) {
                            SharedPrefManager.getInstance(requireActivity())
                                .saveMethod(twoStepAuthenticationResponse.method)
                            SharedPrefManager.getInstance(requireActivity())
                                .saveFrequency(twoStepAuthenticationResponse.frequency)
                            viewModel.sendVerificationCode(
                                SharedPrefManager.getInstance(mActivity!!).getOrgId!!,
                                SharedPrefManager.getInstance(mActivity!!).getAccessToken!!,
                                SharedPrefManager.getInstance(mActivity!!).getUsername!!
                            )
                        } else {
                            viewModel.saveLoginCount
                            val intent = Intent(mActivity, MainActivity::class.java)
                            startActivity(intent)
                            requireActivity().finish()
                            SharedPrefManager.getInstance(mActivity!!)
                                .saveIsLoginSuccess(true)
                        }
                    }
                }

            // Saves what the verify response holds and marks two-factor as required, then picks
            // the next screen from the method saved earlier: 1 or 2 go to the code entry screen, 3
            // goes to the authenticator screen, and any other value stays here.
            val updateVerificationCodeObserver =
                Observer<VerifyAuthenticationResponse> { verifyAuthenticationResponse ->
                    if (verifyAuthenticationResponse != null) {
                        if (verifyAuthenticationResponse.token != null) {
                            SharedPrefManager.getInstance(requireActivity())
                                .saveToken(verifyAuthenticationResponse.token)
                        }
                        if (verifyAuthenticationResponse.message != null) {
                            SharedPrefManager.getInstance(requireActivity())
                                .saveMessage(verifyAuthenticationResponse.message)
                        }
                        SharedPrefManager.getInstance(requireActivity())
                            .saveGoogleAuthPreferences(verifyAuthenticationResponse)
                        SharedPrefManager.getInstance(mActivity!!)
                            .saveIsTwoFactAuthRequired(true)
                        val method = SharedPrefManager.getInstance(mActivity!!).getMethod
                        // The mobile phone is saved only when the response holds one, so a number
                        // stored earlier is not replaced by an empty value.
                        verifyAuthenticationResponse.mobilePhone?.let {
                            SharedPrefManager.getInstance(requireActivity())
                                .saveMobilePhone(verifyAuthenticationResponse.mobilePhone)
                        }
                        if ((method == 1) || (method == 2)) {
                            Navigation.findNavController(requireView())
                                .navigate(R.id.actionVerifyCode)
                        } else if (method == 3) {
                            Navigation.findNavController(requireView())
                                .navigate(R.id.actionGoogleVerifyCode)
                        }
                    }
                }

            // Refreshes domain settings for the stored organisation when asked, but only while
            // online; orgId and domain are asserted non-null here.
            val updateDomainSettingsObserver = Observer<Boolean> { updateDomainSettings ->
                if (updateDomainSettings) {
                    val domain = SharedPrefManager.getInstance(mActivity!!).getDomain
                    val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
                    if (!isOffline) {
                        viewModel.updateDomainSettings(orgId!!, domain!!)
                    } else {
                        displayOfflineAlert()
                    }
                }
            }

            // Saves the signed-in user's email, token and instructor flag, then keeps the culture
            // only up to its last hyphen, so "en-US" becomes "en" and "zh-Hant-TW" becomes
            // "zh-Hant".
            val saveUserObserver = Observer<LoginResponse> { user ->
                user?.let {
                    SharedPrefManager.getInstance(requireActivity()).saveUser(
                        user.email,
                        user.accessToken,
                        user.isInstructor
                    )
                    var culture: String = user.culture
                    if (user.culture.contains("-")) {
                        culture = user.culture.substring(0, user.culture.lastIndexOf("-"))
                    }
                    SharedPrefManager.getInstance(requireActivity()).saveCulture(culture)
                    // Loads the stored two-factor settings for this user off the main thread
                    object : AsyncTask<Void, Int, Void>() {
                        // The database is queried on the thread pool executor, not the serial
                        // default, so this lookup does not wait behind other AsyncTasks.
                        override fun doInBackground(vararg params: Void?): Void? {
                            if (db != null) {
                                val userName = SharedPrefManager.getInstance(mActivity!!).getUsername
                                val domain = SharedPrefManager.getInstance(mActivity!!).getDomain

                                if (userName != null && domain != null) {
                                    twoFactAuthSettingsFile = viewModel.getTwoFactAuthSettings(
                                        db!!,
                                        domain,
                                        userName
                                    )
                                    // Copies the row into the captured locals; the two !! assume a
                                    // stored row always has a required flag and a method.
                                    twoFactAuthSettingsFile?.let {
                                        frequencyExpireDate = twoFactAuthSettingsFile!!.frequencyExpireDate
                                        isTwoFactorRequiredFromDB = twoFactAuthSettingsFile!!.isTwoFactorAuthRequired!!
                                        twoFactorAuthType = twoFactAuthSettingsFile!!.method!!
                                    }
                                }
                            }
                            return null
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }

            // Only a value of exactly 0 counts, and only while the installed version differs from
            // the reviewed version; in that case the stored login count is increased by one, so 4
            // becomes 5.
            val saveLoginCountObserver = Observer<Int> { saveLoginCount ->
                if (saveLoginCount != null && saveLoginCount == 0) {
                    if (SharedPrefManager.getInstance(requireContext()).getVersion != SharedPrefManager.getInstance(
                            requireContext()
                        ).getReviewedVersion
                    ) {
                        val loginCount =
                            SharedPrefManager.getInstance(requireActivity()).getLoginCount!! + 1
                        SharedPrefManager.getInstance(requireActivity())
                            .saveLoginCount(loginCount)
                    }
                }
            }

            // Registration order does not set delivery order; each LiveData calls its own
            // observer, bound to the view lifecycle so the callbacks stop when the view is
            // destroyed.
            viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
            viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
            viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
            viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
            viewModel.navigateToDashboard.observe(viewLifecycleOwner, navigateToDashboardObserver)
            viewModel.updateDomain.observe(viewLifecycleOwner, updateDomainSettingsObserver)
            viewModel.updateAuthentication.observe(viewLifecycleOwner, updateAuthenticationObserver)
            viewModel.updateVerificationCode.observe(viewLifecycleOwner, updateVerificationCodeObserver)
            viewModel.saveUser.observe(viewLifecycleOwner, saveUserObserver)
            viewModel.saveLoginCount.observe(viewLifecycleOwner, saveLoginCountObserver)

            // Opens the organisation's forgot-password page in a browser, built from the stored
            // base URL with "account/forgot" appended.
            requireView().findViewById<Button>(R.id.btnFrgtPassword)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(clickedView: View?) {
                        try {
                            val urlString: String =
                                SharedPrefManager.getInstance(requireActivity()).getBaseUrl + "account/forgot"
                            //Create the intent to open the web browser and
                            // give it the urlString that was just created as data
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                            //Use the flag as new task Flag
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            //verify it resolves, then start the activity
                            if (intent.resolveActivity(requireActivity().packageManager) != null) startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            System.out.println("LoginFragment: Activity not found to open url in browser" + e.cause)
                            e.printStackTrace()
                        }
                    }
                })

            // The keyboard's Done action signs in the same way as the login button and consumes
            // the event; other actions are left to the default handling.
            requireView().findViewById<EditText>(R.id.edtPassword)
                .setOnEditorActionListener { v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        continueLogin()
                        return@setOnEditorActionListener true
                    }
                    false
                }
            // Pre-fills the last stored username so that a returning user only has to type the
            // password.
            val username = SharedPrefManager.getInstance(mActivity!!).getUsername
            if (username != null) {
                requireView().findViewById<EditText>(R.id.edtUsername)
                    .setText(username)
            }
        }
    }

    /**
     * Local time with a numeric zone offset; the fields run from year down to seconds and are
     * zero-padded, which lets this string be compared with stored expiry strings in the same
     * pattern.
     */
    private fun getCurrentDate(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")
        return dateFormat.format(Calendar.getInstance().time)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnLogin -> {
                continueLogin()
            }
            R.id.btnChngOrg -> {
                // Debounce: if the last accepted tap was at 4500 ms and this one is at 5200 ms,
                // the 700 ms gap is under 1000 and the tap is dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                Navigation.findNavController(v).navigate(R.id.actionSwitchDomain)
            }
        }
    }

    /**
     * Shared by the login button and the keyboard Done action; both pass through the same
     * one-second debounce before the credentials are sent.
     */
    fun continueLogin() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        // The organisation id comes from preferences, not from the form, and is asserted non-null
        // once online.
        val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
        if (!isOffline) {
            viewModel.onSignInClick(
                orgId!!,
                requireView().findViewById<EditText>(R.id.edtUsername).text.toString(),
                requireView().findViewById<EditText>(R.id.edtPassword).text.toString()
            )
        } else {
            displayOfflineAlert()
        }
    }

    /**
     * Enlarges the image by the screen density, so a 200×100 file on a density 2.0 display becomes
     * 400×200. It returns null only when the media store gives no bitmap.
     */
    private fun getScaledBitmap(imageDir: String): Bitmap? {
        // Get device display metrics
        val displayMetrics = DisplayMetrics()
        mActivity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)

        val density = displayMetrics.density
        var bitmap = MediaStore.Images.Media.getBitmap(
            mActivity!!.contentResolver,
            Uri.fromFile(File(imageDir))
        ) ?: return null

        val src = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        val dst = RectF(0f, 0f, bitmap.width * density, bitmap.height * density)

        val matrix = Matrix()
        // FILL maps the source rectangle onto the density-scaled one, so width and height are
        // scaled by the same factor and the aspect ratio is kept.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL)
        // createBitmap with this matrix makes a new bitmap of the mapped size; true turns on
        // filtering so the enlarged logo is smoothed.
        bitmap = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix,
            true
        )
        return bitmap
    }

    /**
     * Closes the hosting activity rather than popping the navigation stack, and returns true to
     * report the back press as handled.
     */
    fun onBackPressed(): Boolean {
        requireActivity().finish()
        return true
    }
}
