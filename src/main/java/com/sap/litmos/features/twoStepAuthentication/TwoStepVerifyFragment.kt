/*
 * Runs the second step of sign-in. It shows texts suited to the stored verification method, sends
 * the typed code or a resend request to TwoStepVerifyViewModel, and reacts to the LiveData the
 * view model posts back. SharedPrefManager is the shared state: it supplies the organization id,
 * access token, user name and token for each request, and it receives the new token, the login
 * flags and the login count. When the view model signals success, the fragment starts
 * MainActivity, finishes the host activity, and on a worker thread builds a
 * TwoFactorAuthSettingsFile from preferences and hands it to the view model with the database.
 */
package com.sap.litmos.features.twoStepAuthentication

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.TwoFactorAuthSettingsFile
import com.sap.litmos.data.model.VerifyAuthenticationResponse
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.utils.SharedPrefManager
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * One onClick handles the verify button, the resend link and the return-to-login link, dispatching
 * on the view id.
 */
class TwoStepVerifyFragment : BaseFragment(), View.OnClickListener {


    /**
     * Assigned in onViewCreated before any listener is set, so clicks and observers always find it
     * initialised.
     */
    private lateinit var viewModel: TwoStepVerifyViewModel
    /**
     * Obtained in onViewCreated; insertTwoFactAuthSettings skips the save while this is still
     * null.
     */
    var db: AppDatabase? = null


    /**
     * Replaced by a fresh record on every call of insertTwoFactAuthSettings.
     */
    var twoFactAuthSettingsFile: TwoFactorAuthSettingsFile? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.two_step_verification_controller, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(TwoStepVerifyViewModel::class.java)
        db = AppDatabase.getInstance(mActivity!!)
        val targetActivity = requireActivity()

        // Reacts only to true. It opens MainActivity, closes the current activity, marks
        // two-factor as no longer required and login as successful, then stores the settings
        // record.
        val updateTwoFactorAuthenticationResponse = Observer<Boolean> { navigate ->
            if (navigate) {
                viewModel.saveLoginCount
                val i = Intent(mActivity, MainActivity::class.java)
                startActivity(i)
                requireActivity().finish()
                SharedPrefManager.getInstance(mActivity!!).saveIsTwoFactAuthRequired(false)
                SharedPrefManager.getInstance(mActivity!!).saveIsLoginSuccess(true)

                // Store the two-factor settings off the main thread
                object : AsyncTask<Void, Int, Void>() {
                    override fun doInBackground(vararg voids: Void): Void? {
                        insertTwoFactAuthSettings()
                        return null
                    }
                }.execute()

            }
        }


        // The stored method picks the texts. A value of 1 gives the mail texts and 2 gives the SMS
        // texts. Null or any other value leaves the layout's own texts in place.
        val method = SharedPrefManager.getInstance(targetActivity).getMethod
        val message = SharedPrefManager.getInstance(targetActivity).getMessage

        when {
            method != null && method == 1 -> {
                requireView().findViewById<TextView>(R.id.sub_title).setText(R.string.msg_mail)
                requireView().findViewById<TextView>(R.id.message).setText(R.string.mail_sub)
                requireView().findViewById<TextView>(R.id.sub_msg).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.return_login).visibility = View.GONE
            }
            method != null && method == 2 -> {
                val phone = SharedPrefManager.getInstance(targetActivity).getMobilePhone
                // The SMS texts apply only when a phone is stored and the stored message is not
                // "Invalid phone number". Otherwise the title becomes msg_steo, both message views
                // are hidden, and return_login stays visible.
                if (!message.equals("Invalid phone number") && phone != null) {
                    requireView().findViewById<TextView>(R.id.return_login).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.sub_title).setText(R.string.msg_sms)
                    if (phone.length >= 4) {
                        // For example, "0123456789" has length 10, so substring(6) gives "6789"
                        // and the text ends "X XXXXXX6789". A phone shorter than four characters
                        // instead gets the enter_msg title and keeps the layout's sub_msg.
                        val lastFourDigits = phone.substring(phone.length - 4)
                        requireView().findViewById<TextView>(R.id.sub_msg).text = "Enter the verification code sent to X XXXXXX" + lastFourDigits
                    } else {
                        requireView().findViewById<TextView>(R.id.sub_title).setText(R.string.enter_msg)
                    }
                    requireView().findViewById<TextView>(R.id.message).setText(R.string.mail_sub)
                } else {
                    requireView().findViewById<TextView>(R.id.sub_title).setText(R.string.msg_steo)
                    requireView().findViewById<TextView>(R.id.sub_msg).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.message).visibility = View.GONE
                }
            }
            method != null -> {
            }
        }

        // Counts a login only when the view model emits 0 and the stored version differs from the
        // reviewed version. The stored count then grows by one, and the !! throws if no count was
        // saved.
        val saveLoginCount = Observer<Int> { count ->
            if (count != null && count == 0) {
                if (SharedPrefManager.getInstance(requireContext()).getVersion != SharedPrefManager.getInstance(requireContext()).getReviewedVersion) {
                    val loginCount = SharedPrefManager.getInstance(requireActivity()).getLoginCount
                    SharedPrefManager.getInstance(requireActivity()).saveLoginCount(loginCount!! + 1)
                }
            }
        }

        // Handles a resend result. A returned token replaces the stored one, the link turns to the
        // hint colour showing the sent text, and it stops taking clicks. The toast shows the
        // server message for an invalid phone and success_resend for any other result.
        val updateVerificationCode = Observer<VerifyAuthenticationResponse> { r ->
            if (r != null) {
                if (r.token != null) {
                    SharedPrefManager.getInstance(requireActivity()).saveToken(r.token)
                }
                requireView().findViewById<TextView>(R.id.resend_code).setText(R.string.sent)
                requireView().findViewById<TextView>(R.id.resend_code).setTextColor(resources.getColor(R.color.text_hint))

                val content = requireView().findViewById<TextView>(R.id.resend_code).text
                val mSpannableString = SpannableString(content)
                // setText just above replaced the text with a plain string and dropped the earlier
                // underline, so the span is applied again here.
                mSpannableString.setSpan(UnderlineSpan(), 0, mSpannableString.length, 0)
                requireView().findViewById<TextView>(R.id.resend_code).text = mSpannableString
                requireView().findViewById<TextView>(R.id.resend_code).isClickable = false


                if (r.message != null && r.message == "Invalid phone number") {
                    Toast.makeText(mActivity, r.message, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(mActivity, R.string.success_resend, Toast.LENGTH_LONG).show()
                }

            }

        }

        // Every observer is bound to viewLifecycleOwner, so it stops receiving updates once this
        // view is destroyed.
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.updateVerificationCode.observe(viewLifecycleOwner, updateVerificationCode)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.navigateToDashboard.observe(viewLifecycleOwner, updateTwoFactorAuthenticationResponse)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.saveLoginCount.observe(viewLifecycleOwner, saveLoginCount)
        requireView().findViewById<Button>(R.id.btn_verify).setOnClickListener(this)
        // Both links get an underline over their full layout text. resend_code is underlined again
        // after each successful resend.
        val content = requireView().findViewById<TextView>(R.id.resend_code).text
        val mSpannableString = SpannableString(content)
        mSpannableString.setSpan(UnderlineSpan(), 0, mSpannableString.length, 0)
        requireView().findViewById<TextView>(R.id.resend_code).text = mSpannableString
        val content2 = requireView().findViewById<TextView>(R.id.return_login).text
        val mSpannableString2 = SpannableString(content2)
        mSpannableString2.setSpan(UnderlineSpan(), 0, mSpannableString2.length, 0)
        requireView().findViewById<TextView>(R.id.return_login).text = mSpannableString2
        requireView().findViewById<TextView>(R.id.resend_code).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.return_login).setOnClickListener(this)
        // The keyboard's Done action submits the code just like the verify button. Other actions
        // return false so the default handling still runs.
        requireView().findViewById<EditText>(R.id.edt_code).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                navigateDashboard()
                return@setOnEditorActionListener true
            }
            false
        }

        // Back closes the whole host activity instead of returning to an earlier screen. The
        // callback is registered with viewLifecycleOwner, so it is removed along with the view.
        val backButtonCallBack = object : OnBackPressedCallback(true /* enabled by default */) {
            override fun handleOnBackPressed() {
                activity!!.finish()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backButtonCallBack)


    }


    /**
     * Copies the two-factor flag, frequency, domain, user name and method from preferences into a
     * new record. The !! on frequency throws when no frequency is stored, before anything reaches
     * the view model.
     */
    fun insertTwoFactAuthSettings() {
        twoFactAuthSettingsFile = TwoFactorAuthSettingsFile()
        twoFactAuthSettingsFile!!.isTwoFactorAuthRequired = SharedPrefManager.getInstance(mActivity!!).getIsTwoFactAuthRequired
        twoFactAuthSettingsFile!!.frequency = SharedPrefManager.getInstance(mActivity!!).getFrequency
        twoFactAuthSettingsFile!!.frequencyExpireDate = getFrequencyExpireDate(twoFactAuthSettingsFile!!.frequency!!)
        twoFactAuthSettingsFile!!.domainName = SharedPrefManager.getInstance(mActivity!!).getDomain
        twoFactAuthSettingsFile!!.currentUserName = SharedPrefManager.getInstance(mActivity!!).getUsername
        twoFactAuthSettingsFile!!.method = SharedPrefManager.getInstance(mActivity!!).getMethod


        // The save reaches the view model only when the database instance was obtained.
        if (twoFactAuthSettingsFile != null && db != null) {
            viewModel.insertTwoFactAuthSettings(twoFactAuthSettingsFile!!, db!!)

        }

    }


    /**
     * Adds frequency days to the current time in the default time zone. For example, 7 gives the
     * same clock time seven calendar days ahead, formatted with a numeric zone offset such as
     * +0200. A negative value moves the date back.
     */
    fun getFrequencyExpireDate(frequency: Int): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, frequency)
        return dateFormat.format(calendar.time)

    }

    /**
     * Clicks from any view other than these three ids are ignored.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.return_login -> {
                // Login preferences are cleared before navigating back through actionReturn.
                SharedPrefManager.getInstance(mActivity!!).onLogout()
                Navigation.findNavController(requireView()).navigate(R.id.actionReturn)
            }
            R.id.btn_verify -> navigateDashboard()
            R.id.resend_code -> {
                reSendVerificationCode()
            }
        }
    }

    /**
     * The colour changes before the preference checks, so the link turns sky blue even when a
     * value is missing and no request is sent.
     */
    private fun reSendVerificationCode() {
        requireView().findViewById<TextView>(R.id.resend_code).setTextColor(resources.getColor(R.color.sky_blue))
        val organizationId = SharedPrefManager.getInstance(mActivity!!).getOrgId
        val accessToken = SharedPrefManager.getInstance(mActivity!!).getAccessToken
        val email = SharedPrefManager.getInstance(mActivity!!).getUsername

        if (organizationId != null && accessToken != null && email != null) {
            viewModel.sendVerificationCode(organizationId, accessToken, email)
        }
    }

    /**
     * The code is sent only when the organization id, access token, user name and saved token are
     * all present and the field is not empty. If any of these is missing, the user sees the same
     * enter_valid_code toast as for an empty field.
     */
    private fun navigateDashboard() {
        val organizationId = SharedPrefManager.getInstance(mActivity!!).getOrgId
        val accessToken = SharedPrefManager.getInstance(mActivity!!).getAccessToken
        val email = SharedPrefManager.getInstance(mActivity!!).getUsername
        val token = SharedPrefManager.getInstance(requireActivity()).getToken
        if (organizationId != null && accessToken != null && email != null && token != null) {
            if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.edt_code).text.toString())) {
                viewModel.onContinueClick(organizationId, accessToken, email, requireView().findViewById<EditText>(R.id.edt_code).text.toString(), token)
                return
            }
        }
        Toast.makeText(mActivity, R.string.enter_valid_code, Toast.LENGTH_LONG).show()
    }


    companion object {


        /**
         * Returns a new fragment with no arguments; everything it shows is read from preferences
         * in onViewCreated.
         */
        fun newInstance(): TwoStepVerifyFragment {
            return TwoStepVerifyFragment()
        }
    }
}
