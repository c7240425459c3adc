/*
 * Lets the user enter a site domain, looks up its region and base URL through the view model, then
 * saves the domain settings, stores logo images on external storage and opens the login screen.
 * continueDomain picks a region endpoint from the domain's prefix and calls viewModel.getRegion.
 * The region observer saves the region and passes the base URL to viewModel.onContinueClick. The
 * navigateToLogin observer then stores the response in responseData and runs checkPermissions.
 * That method either goes on to navigateLogin, asks for write-storage permission or shows a
 * settings alert, and onRequestPermissionsResult picks up the same path once permission is
 * granted.
 */
package com.sap.litmos.features.domainselection

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation

import com.sap.litmos.data.model.DomainSelectionResponse
import com.sap.litmos.data.model.RegionResponse
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.release.R
import com.sap.litmos.utils.PicassoUtil
import com.sap.litmos.utils.SharedPrefManager

import java.io.File

/**
 * Serves as the click listener only for the search button; the continue button and the keyboard
 * action have their own listeners that call continueDomain.
 */
class DomainSelectionFragment : BaseFragment(), View.OnClickListener {

    /**
     * Time of the last search click that was accepted, from SystemClock.elapsedRealtime, so it
     * keeps counting during device sleep.
     */
    private var mLastClickTime: Long = 0
    /**
     * Request code given to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: Int = 1
    private lateinit var viewModel: DomainSelectionViewModel
    /**
     * Set only by the navigateToLogin observer; onRequestPermissionsResult checks isInitialized
     * before reading it, since the result can arrive without an assignment having happened.
     */
    private lateinit var responseData: DomainSelectionResponse

    companion object {
        fun newInstance() = DomainSelectionFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.domain_selection_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prefills the field with the saved domain, so the SSO branch below and a returning user
        // both start from the stored value.
        var domain = SharedPrefManager.getInstance(mActivity!!).getDomain
        if (domain != null) {
            requireView().findViewById<EditText>(R.id.edtDomain)
                .setText(SharedPrefManager.getInstance(mActivity!!).getDomain)
        }

        // Scoped to this fragment, so the same view model and its LiveData outlive configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(DomainSelectionViewModel::class.java)

        // Add all general events to display loading, display errors and navigate to login here.
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)

        // Add fragment specific events here (observers).
        val domainSelectionObserver = Observer<DomainSelectionResponse> {
            if(it != null) {
                responseData = it

                dismissProgressDialog()
                // Storage permission is checked before navigating because navigateLogin writes
                // image files to external storage.
                checkPermissions()
            }
        }
        // The navigateToLogin stream carries the domain response and is separate from the
        // isNavigateToLogin observer registered above.
        viewModel.navigateToLogin.observe(viewLifecycleOwner, domainSelectionObserver)
        val regionObserver = Observer<RegionResponse> {
            if(it != null) {
                // The region is saved before the offline check, so it is stored even when the
                // follow-up request is not sent.
                SharedPrefManager.getInstance(mActivity!!).setRegion(it.region)

                if (!isOffline) {
                    // A null or empty base URL counts as an unknown domain and only shows a toast;
                    // no request is sent.
                    if (!TextUtils.isEmpty(it.baseURL)) {

                        // The domain is read from the field when the region arrives, not when the
                        // lookup started, so edits made in between are sent.
                        viewModel.onContinueClick(
                            requireView().findViewById<EditText>(R.id.edtDomain).text.toString(),
                            it.baseURL
                        )

                    } else {
                        var errorToast =
                            Toast.makeText(context, R.string.domain_not_found, Toast.LENGTH_SHORT)
                        errorToast.show()
                    }
                }
                else
                {
                    displayOfflineAlert()
                }
            }
        }
        viewModel.region.observe(viewLifecycleOwner, regionObserver)
        requireView().findViewById<Button>(R.id.btnSearchDomain)

            .setOnClickListener(this)


        val btnContinue = requireView().findViewById<Button>(R.id.btnContinue)
        btnContinue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                continueDomain()
            }
        })


        // After an SSO return, the flag is cleared first so that rebuilding the view does not
        // repeat this step. Login success is recorded and the lookup starts on its own with the
        // prefilled domain. isSSO!! throws if the preference is null.
        if (SharedPrefManager.getInstance(mActivity!!).isSSO!!) {
            SharedPrefManager.getInstance(mActivity!!).setSSO(false)
            SharedPrefManager.getInstance(mActivity!!).saveIsSSOLoginSuccess(true)
            continueDomain()
        }

        requireView().findViewById<EditText>(R.id.edtDomain).setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                // Returns true only for IME_ACTION_DONE, which consumes the event; other actions
                // fall through to the default handling.
                override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    return when (actionId) {
                        EditorInfo.IME_ACTION_DONE -> {
                            continueDomain()
                            true
                        }
                        else -> false
                    }
                }
            }
        )

        // Back finishes the whole host activity instead of popping the nav stack. Tying the
        // callback to viewLifecycleOwner removes it when this view is destroyed.
        val callback: OnBackPressedCallback =
            object : OnBackPressedCallback(true /* enabled by default */) {
                override fun handleOnBackPressed() {
                    activity!!.finish()
                }
            }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    /**
     * Branches are tried in order and the first case-sensitive prefix match wins. For example,
     * "dev-acme" and "developer" both use the apidev endpoint, "Dev-acme" falls through to the
     * default endpoint, and "uat1" uses apiuat. When offline, only the alert is shown.
     */
    fun continueDomain()
    {
        if (!isOffline) {
            if (requireView().findViewById<EditText>(R.id.edtDomain).text.toString()
                    .startsWith("beta2")
            ) {
                viewModel.getRegion(
                    requireView().findViewById<EditText>(R.id.edtDomain).text.toString(),
                    "https://apibeta.lms.example/v2/organisation/GetDomainRegion"
                )
            } else if (requireView().findViewById<EditText>(R.id.edtDomain).text.toString()
                    .startsWith("feature")
            ) {
                viewModel.getRegion(
                    requireView().findViewById<EditText>(R.id.edtDomain).text.toString(),
                    "https://apifeature.lms.example/v2/organisation/GetDomainRegion"
                )
            } else if (requireView().findViewById<EditText>(R.id.edtDomain).text.toString()
                    .startsWith("dev")
            ) {
                viewModel.getRegion(
                    requireView().findViewById<EditText>(R.id.edtDomain).text.toString(),
                    "https://apidev.lms.example/v2/organisation/GetDomainRegion"
                )
            } else if (requireView().findViewById<EditText>(R.id.edtDomain).text.toString()
                    .startsWith("fire")
            ) {
                viewModel.getRegion(
                    requireView().findViewById<EditText>(R.id.edtDomain).text.toString(),
                    "https://apifire.lms.example/v2/organisation/GetDomainRegion"
                )
            } else if (requireView().findViewById<EditText>(R.id.edtDomain).text.toString()
                    .startsWith("uat")
            ) {
                viewModel.getRegion(
                    requireView().findViewById<EditText>(R.id.edtDomain).text.toString(),
                    "https://apiuat.lms.example/v2/organisation/GetDomainRegion"
                )
            } else {
                viewModel.getRegion(
                    requireView().findViewById<EditText>(R.id.edtDomain).text.toString(),
                    "https://api.lms.example/v2/organisation/GetDomainRegion"
                )
            }
        }
        else
        {
            displayOfflineAlert()
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnSearchDomain -> {
                // Debounce: a click at 5000 ms followed by one at 5600 ms gives a gap of 600,
                // which is under 1000, so the second click is dropped and mLastClickTime keeps
                // 5000.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                Navigation.findNavController(v).navigate(R.id.actionSearch)
            }

        }
    }

    private fun navigateLogin(data:DomainSelectionResponse)
    {
        // A different domain invalidates the stored user
        if (data.domain != SharedPrefManager.getInstance(requireActivity()).getDomain) {
            SharedPrefManager.getInstance(requireActivity()).saveUserasNull()
        }
        SharedPrefManager.getInstance(requireActivity()).saveDomainPreferences(data)


        // Builds the folder path from the external storage root; mkdirs has no effect if the
        // folder already exists.
        val root = Environment.getExternalStorageDirectory()
        val dir = root.path + "/Litmos/Images/"
        File(dir).mkdirs()
        try {
            val file = File(dir, "LogoUrl.png")
            val navLogoFile = File(dir, "NavLogoUrl.png")
            // Old logo files are deleted first so the downloads are written under the same names.
            if (file.exists()) {
                file.delete()
            }
            if (navLogoFile.exists()) {
                navLogoFile.delete()
            }
            PicassoUtil().downloadSaveImageFromUrl(
                requireActivity(),
                dir,
                "LogoUrl.png",
                data.logoUrl
            )

            PicassoUtil().downloadSaveImageFromUrl(
                requireActivity(),
                dir,
                "NavLogoUrl.png",
                data.navLogoUrl
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs right after the download calls return, without checking whether any image was
        // saved.
        Navigation.findNavController(requireView()).navigate(R.id.actionLogin)
    }

    fun displayStoragePermissionAlert()
    {
        // Shows at most one dialog at a time. Both buttons set alert back to null so a later
        // denial can build a new dialog.
        if(alert!= null && alert!!.isShowing()) return
        alert = AlertDialog.Builder(context)
            .setTitle(R.string.permission_denied)
            .setMessage(R.string.permission_message)
            .setPositiveButton(R.string.goto_settings,
                object:DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Opens this app's system settings page so the user can grant storage
                        // permission by hand.
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:com.sap.litmos.release")
                        )
                        // The dialog is dismissed only after the settings activity has been
                        // started.
                        startActivity(intent);
                        dialog!!.dismiss()
                        alert = null
                    }

                })
            .setNegativeButton(R.string.cancel,object:DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int){
                    // Cancel only reminds the user that storage permission is needed; no retry is
                    // made.
                    var errorToast =
                        Toast.makeText(context, R.string.storage_permission_required, Toast.LENGTH_SHORT)
                    errorToast.show()
                    dialog!!.dismiss()
                    alert = null
                }
            })
            .show()
    }

    fun checkPermissions()
    {
        // Three outcomes: already granted, which navigates at once; the rationale is due, which
        // shows the settings alert; or otherwise the system prompt is shown, and its answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                mActivity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {

            // Permission is not granted
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // Show an explanation to the user.
                displayStoragePermissionAlert()
            } else {
                // The fragment's own requestPermissions is used, so the result comes to this
                // fragment's onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE
                )
            }
        } else {
            // Permission has already been granted
            navigateLogin(responseData)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    // Guards against a grant result that arrives before any domain response has
                    // been stored; in that case nothing happens.
                    if(::responseData.isInitialized)
                        navigateLogin(responseData)
                } else {

                    displayStoragePermissionAlert()
                }
                return
            }
        }
    }
}
