/*
 * Shows the Google Authenticator step of two-factor sign-in and sends the typed code to the view
 * model. onViewCreated picks the layout from the stored authenticated flag. A user who is not yet
 * authenticated sees a barcode and a setup code, and a returning user sees a default image and a
 * prompt. The same method loads the stored settings row on a background thread to get a fallback
 * key, wires the verify button and the keyboard Done action to navigateDashboard, and observes the
 * view model's LiveData. When the dashboard observer receives true, the fragment opens
 * MainActivity, updates the saved flags and writes a new settings row through
 * insertTwoFactAuthSettings.
 */
package com.sap.litmos.features.googleAuthentication

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.ContextMenu
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.TwoFactorAuthSettingsFile
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.utils.SharedPrefManager
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar

class GoogleAuthenticationFragment : BaseFragment(), View.OnClickListener {

    /**
     * Key taken from the stored settings row by the background task in onViewCreated.
     * navigateDashboard uses it only when SharedPrefManager holds no key. It stays null until that
     * task finishes, or when no row matches the saved domain and username.
     */
    var getGoogleAuthKey: String? = null
    var db: AppDatabase? = null
    /**
     * Holds the row read in onViewCreated, and is later replaced by the new row built in
     * insertTwoFactAuthSettings.
     */
    var twoFactAuthSettingsFile: TwoFactorAuthSettingsFile? = null
    /**
     * Copied from SharedPrefManager in onViewCreated. False selects the setup layout with the
     * barcode, and true selects the returning-user layout.
     */
    var isGoogleAuthenticated = false

    private lateinit var viewModel: GoogleAuthenticationViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.google_authentication_controller, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(GoogleAuthenticationViewModel::class.java)
        db = AppDatabase.getInstance(mActivity!!)
        // The !! throws if the stored flag comes back null.
        isGoogleAuthenticated = SharedPrefManager.getInstance(mActivity!!).getIsGoogleAuthenticated!!
        val mainImage = requireView().findViewById<ImageView>(R.id.main_img)
        // The cast assumes main_img sits inside a LinearLayout. Both branches below change the
        // gravity on these params and assign them back to the image.
        val params = mainImage.layoutParams as LinearLayout.LayoutParams

        // Not yet authenticated: the image is centred, the default message is hidden, the barcode
        // URL is loaded with Picasso and the setup code is shown in message so it can be copied.
        if (!isGoogleAuthenticated) {

            params.gravity = Gravity.CENTER;
            requireView().findViewById<ImageView>(R.id.main_img).layoutParams = params;

            val messageDef = requireView().findViewById<TextView>(R.id.message_def)
            messageDef.visibility = View.GONE

            val barCodeImageUrl = SharedPrefManager.getInstance(mActivity!!).getBarCodeImageUrl
            val setUpCode = SharedPrefManager.getInstance(mActivity!!).getSetUpCode
            Picasso.with(context)
                    .load(barCodeImageUrl)
                    .into(requireView().findViewById<ImageView>(R.id.main_img))

            val message = requireView().findViewById<TextView>(R.id.message)
            message.text = setUpCode
        } else {

            // Already authenticated: the header, the manual-setup heading and the setup code are
            // hidden, and the image is aligned to the start and swapped for the default picture.
            val layout = requireView().findViewById<LinearLayout>(R.id.black_ga_header)
            layout.visibility = View.GONE

            val manualHeader = requireView().findViewById<TextView>(R.id.manual_header)
            manualHeader.visibility = View.GONE

            val message = requireView().findViewById<TextView>(R.id.message)
            message.visibility = View.GONE

            params.gravity = Gravity.START;
            requireView().findViewById<ImageView>(R.id.main_img).layoutParams = params;
            requireView().findViewById<ImageView>(R.id.main_img).setImageResource(R.drawable.default_google_auth)

            val messageDef = requireView().findViewById<TextView>(R.id.message_def)
            messageDef.text = Html.fromHtml("Get a verification code from the <font><b>Google Authenticator</b></font> app")
        }

        requireView().findViewById<Button>(R.id.btn_verify).setOnClickListener(this)

        // A long press on message opens the menu built in onCreateContextMenu, which copies the
        // setup code.
        registerForContextMenu(requireView().findViewById(R.id.message))

        // The database read runs off the main thread, and twoFactAuthSettingsFile and
        // getGoogleAuthKey are assigned from that background thread. If the username or domain is
        // null, nothing is read and both fields keep their values.
        object : AsyncTask<Void, Int, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                if (null != db) {
                    val username : String? = SharedPrefManager.getInstance(mActivity!!).getUsername
                    val domain : String? = SharedPrefManager.getInstance(mActivity!!).getDomain
                    if (username != null && domain != null) {
                        twoFactAuthSettingsFile = viewModel.getTwoFactAuthSettings(db!!, domain, username)
                        twoFactAuthSettingsFile?.let {
                            getGoogleAuthKey = it.googleAuthKey
                        }
                    }
                }
                return null
            }
        }.execute()


        // The keyboard Done action submits the code the same way the verify button does. Any other
        // action returns false, so default handling continues.
        requireView().findViewById<EditText>(R.id.edt_code).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        navigateDashboard()
                        return true
                    }
                }
                return false
            }
        })

        // Back finishes the whole activity instead of popping the fragment. Because the callback
        // is bound to viewLifecycleOwner, it is removed when the view is destroyed.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                activity!!.finish()
            }
        }
        val activity = requireActivity()
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        // Subscribing to ViewModel's LiveData
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        // The observers are property initializers declared further down. They are built when the
        // fragment is constructed, so they already exist by the time this code runs.
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.navigateToDashboard.observe(viewLifecycleOwner, navigateDashboardObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.saveLoginCount.observe(viewLifecycleOwner, saveLoginCount)
    }

    /**
     * Runs on every emission, and only a true value acts. It starts MainActivity, finishes the
     * current activity, marks two-factor as not required and the login as successful, and then
     * saves the settings row on a background thread.
     */
    private val navigateDashboardObserver = Observer<Boolean> { shouldNavigate ->
        if (shouldNavigate) {
            viewModel.saveLoginCount
            val intent = Intent(mActivity, MainActivity::class.java)
            startActivity(intent)
            requireActivity().finish()
            // finish() only requests the close, so these preference writes and the insert below
            // still run.
            SharedPrefManager.getInstance(mActivity!!).saveIsTwoFactAuthRequired(false)
            SharedPrefManager.getInstance(mActivity!!).saveIsLoginSuccess(true)
            object : AsyncTask<Void, Int, Void>() {
                override fun doInBackground(vararg params: Void): Void? {
                    insertTwoFactAuthSettings()
                    return null
                }
            }.execute()
        }
    }


    /**
     * Counts a login only when the value equals 0.
     */
    private val saveLoginCount = Observer<Int> { count ->
        if (count != null  && count == 0) {
            val version: Int? = SharedPrefManager.getInstance(requireContext()).getVersion
            val reviewedVersion: Int? = SharedPrefManager.getInstance(requireContext()).getReviewedVersion
            // The count rises only when the current version differs from the reviewed version. For
            // example, version 5 with reviewed version 4 turns a login count of 2 into 3, while
            // equal versions leave the count unchanged.
            if (version != reviewedVersion) {
                val loginCount: Int? = SharedPrefManager.getInstance(requireActivity()).getLoginCount
                // The !! throws if no login count is stored.
                SharedPrefManager.getInstance(requireActivity()).saveLoginCount(loginCount!! + 1)
            }
        }
    }



    /**
     * Adds a single "Copy" item. The message text is copied to the clipboard as soon as the menu
     * is built, not when the item is chosen.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        menu.add(0, v.id, 0, "Copy")

        val clipboard = (mActivity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        val clip = ClipData.newPlainText("text", requireView().findViewById<TextView>(R.id.message).text)
        clipboard.setPrimaryClip(clip)

    }

    /**
     * Builds a new row entirely from SharedPrefManager values and passes it, with db, to the view
     * model. It is called from a background task, so the call reaches the view model off the main
     * thread.
     */
    fun insertTwoFactAuthSettings() {
        twoFactAuthSettingsFile = TwoFactorAuthSettingsFile()
        twoFactAuthSettingsFile!!.isTwoFactorAuthRequired = SharedPrefManager.getInstance(mActivity!!).getIsTwoFactAuthRequired
        twoFactAuthSettingsFile!!.frequency = SharedPrefManager.getInstance(mActivity!!).getFrequency
        // The expiry is the current time plus frequency days. The !! throws if no frequency is
        // stored.
        twoFactAuthSettingsFile!!.frequencyExpireDate = getFrequencyExpireDate(twoFactAuthSettingsFile!!.frequency!!)
        twoFactAuthSettingsFile!!.domainName = SharedPrefManager.getInstance(mActivity!!).getDomain
        twoFactAuthSettingsFile!!.currentUserName = SharedPrefManager.getInstance(mActivity!!).getUsername
        twoFactAuthSettingsFile!!.method = SharedPrefManager.getInstance(mActivity!!).getMethod
        twoFactAuthSettingsFile!!.googleAuthKey = SharedPrefManager.getInstance(mActivity!!).getKey
        // No insert happens when db is null.
        if (twoFactAuthSettingsFile != null && db != null) {
            viewModel.insertTwoFactAuthSettings(twoFactAuthSettingsFile!!, db!!)
        }
    }

    /**
     * Formats the result as yyyy-MM-dd'T'HH:mm:ss followed by a numeric zone offset such as +0000,
     * in the default time zone. Calendar.DATE adds whole days and rolls months and years over. For
     * example, a frequency of 7 gives the same clock time seven days ahead, and a negative
     * frequency moves back.
     */
    private fun getFrequencyExpireDate(frequency: Int): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")
        val c = Calendar.getInstance()
        c.add(Calendar.DATE, frequency)
        return dateFormat.format(c.time)
    }

    override fun onClick(v: View?) {
        // v!! throws on a null view, and only the verify button id is handled.
        when (v!!.id) {
            R.id.btn_verify -> navigateDashboard()
        }
    }


    /**
     * Submits only when orgId, accessToken, username and token are all non-null and the code field
     * is not empty. The key from SharedPrefManager is preferred, with getGoogleAuthKey as the
     * fallback. The outcome arrives later through the LiveData observers, not through a return
     * value.
     */
    private fun navigateDashboard()
    {
        val orgId  : String? = SharedPrefManager.getInstance(mActivity!!).getOrgId
        val accessToken : String? = SharedPrefManager.getInstance(mActivity!!).getAccessToken
        val username : String? = SharedPrefManager.getInstance(mActivity!!).getUsername
        val token : String? = SharedPrefManager.getInstance(requireActivity()).getToken
        val key : String? = SharedPrefManager.getInstance(requireActivity()).getKey


        if(orgId != null && accessToken != null && username != null && token != null) {

            if(!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.edt_code).text.toString())){
                if(key != null) {
                    viewModel.onContinueClick(
                            orgId,
                            accessToken,
                            username,
                            requireView().findViewById<EditText>(R.id.edt_code).text.toString(),
                            token,
                            key
                    )
                } else if(getGoogleAuthKey != null){
                    // Fallback path using the key loaded from the database in onViewCreated.
                    viewModel.onContinueClick(
                            orgId,
                            accessToken,
                            username,
                            requireView().findViewById<EditText>(R.id.edt_code).text.toString(),
                            token,
                            getGoogleAuthKey!!
                    )
                }else {
                    Toast.makeText(mActivity, "Invalid USer", Toast.LENGTH_LONG).show()
                }
            }  else{
                // An empty code field shows this message.
                Toast.makeText(mActivity, R.string.enter_valid_code, Toast.LENGTH_LONG).show()
            }
        } else{
            // A missing session value shows the same message as an empty code, so the two cases
            // look the same to the user.
            Toast.makeText(mActivity,R.string.enter_valid_code,Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Takes no arguments and sets no arguments Bundle, so the fragment reads everything from
         * SharedPrefManager.
         */
        fun newInstance(): GoogleAuthenticationFragment {
            return GoogleAuthenticationFragment()
        }
    }
}
