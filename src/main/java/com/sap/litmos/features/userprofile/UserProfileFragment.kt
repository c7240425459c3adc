/*
 * Shows an editable user profile screen: it loads the avatar and timezone list when the device is
 * online, then requests the profile, then builds one input row per field. Loading follows a fixed
 * chain of observers: the connectivity state triggers the timezone request, the timezone result
 * triggers the profile request, and the profile result builds the rows, so the timezone spinner
 * always has its list when rows are built. Edits are collected as the user types or leaves a
 * field. Standard fields go into the shared map setProfileJson, and custom fields go into the
 * array setCustomFieldsJson. The save button checks the required names and the password match,
 * then sends both through the view model, and sends any newly picked image separately.
 */
package com.sap.litmos.features.userprofile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Selection
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.jakewharton.picasso.OkHttp3Downloader
import com.sap.litmos.data.model.CustomFields
import com.sap.litmos.data.model.UserProfileResponse
import com.sap.litmos.data.model.UserTimeZoneResponse
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.features.ConnectionLiveData
import com.sap.litmos.features.messages.TimezoneAdapter
import com.sap.litmos.release.R
import com.sap.litmos.release.StartActivity
import com.sap.litmos.utils.LTConstants
import com.sap.litmos.utils.SharedPrefManager
import com.sap.litmos.utils.Utils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import java.io.File
import java.io.IOException

import kotlin.math.min

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class UserProfileFragment : BaseFragment(), View.OnClickListener, AdapterView.OnItemSelectedListener,
    View.OnFocusChangeListener {

    companion object {
        fun newInstance(): UserProfileFragment {
            return UserProfileFragment()
        }
    }

    private lateinit var viewModel: UserProfileViewModel

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the image-picker result.
     */
    private val PICK_IMAGE_REQUEST = 1
    /**
     * Local file path of a newly picked avatar; while non-null it is uploaded on save, and it
     * stops the connectivity observer from reloading the server avatar over the preview.
     */
    private var imagePath: String? = null

    /**
     * Mobile number shown in the profile, kept here so toggling the text-notification checkbox can
     * resend it together with the flag.
     */
    private var phoneNumber: String? = null
    private var isTextNotificationEnabled = false
    /**
     * Request body for the profile update, keyed by string-resource names; the username, first
     * name and last name entries are filled again each time the rows are rebuilt.
     */
    private var setProfileJson = HashMap<String, Any>()
    /**
     * Edited custom fields, one JSON object per changed field, stored under the "CustomFields" key
     * on save.
     */
    private var setCustomFieldsJson = JsonArray()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.user_profile_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to this fragment, so its LiveData survives view recreation
        // while the fragment lives.
        viewModel = ViewModelProviders.of(this).get(UserProfileViewModel::class.java)

        // Cleared on each new view so the server avatar loads again unless an image is picked
        // after this point.
        imagePath = null
        ConnectionLiveData(requireActivity()).observe(viewLifecycleOwner, Observer { isConnected ->
            if (isConnected!!) {
                // Avatar and timezones load only with a stored access token and no picked image; a
                // missing token sends the user to StartActivity and closes this activity instead.
                if (SharedPrefManager.getInstance(mActivity!!)!!.getAccessToken != null && imagePath == null) {

                    val orgId = SharedPrefManager.getInstance(mActivity!!)!!.getOrgId
                    val access_token = SharedPrefManager.getInstance(mActivity!!)!!.getAccessToken
                    val url = LTConstants.BASE_URL + "v2/mobile/GetAvatar"

                    // load image and crop it to a circle using a custom transform
                    loadProfileImage(orgId!!, access_token!!)
                        .load(url)
                        .transform(ImageRoundCorners())
                        .into(requireView().findViewById<View>(R.id.edit_profile_picture) as ImageView)

                    // Timezones are fetched before the profile; the timezone observer below then
                    // requests the profile, because the row builder needs the timezone list for
                    // its spinner.
                    viewModel.getTimezones(orgId!!, access_token!!)


                } else {
                    if (SharedPrefManager.getInstance(mActivity!!)!!.getAccessToken == null) {
                        val i = Intent(mActivity, StartActivity::class.java)
                        startActivity(i)
                        mActivity!!.finish()
                    }
                }
            } else {
                displayOfflineAlert()
            }
        })

        // Rebuilds every row whenever the profile LiveData emits a non-null value.
        val isProfileDataAvailable = Observer<UserProfileResponse?> {
            if (it != null) {
                addDataRows()
            }
        }

        // Starts the profile request once timezones arrive, or shows the offline alert when the
        // device is offline at that moment.
        val isTimezonesDataAvailable = Observer<List<UserTimeZoneResponse>?> {
            if (it != null) {
                val orgId = SharedPrefManager.getInstance(mActivity!!)!!.getOrgId
                val access_token = SharedPrefManager.getInstance(mActivity!!)!!.getAccessToken
                if (!isOffline) {
                    viewModel.getUserProfile(orgId!!, access_token!!)
                } else {
                    displayOfflineAlert()
                }
            }
        }

        // With editing disabled, no click handlers are attached and the picture and save buttons
        // are hidden; addDataRows later also disables the rows.
        if (!SharedPrefManager.getInstance(mActivity!!)!!.disableProfile!!) {
            requireView().findViewById<View>(R.id.edit_pic).setOnClickListener(this)
            requireView().findViewById<View>(R.id.btnSave).setOnClickListener(this)
            requireView().findViewById<View>(R.id.edit_profile_picture).setOnClickListener(this)
        } else {
            requireView().findViewById<TextView>(R.id.edit_pic).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnSave).visibility = View.GONE
        }

        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)
        viewModel.profileData.observe(viewLifecycleOwner, isProfileDataAvailable)
        viewModel.timezones.observe(viewLifecycleOwner, isTimezonesDataAvailable)
    }

    /**
     * The spinner adapter is built from viewModel.timezones, so the position indexes that same
     * list; the chosen id replaces the timezone entry in the request body.
     */
    override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
        setProfileJson[getString(R.string.timezone)] = viewModel.timezones.value!![position].id!!
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
    /**
     * Walks the view tree depth-first and disables each nested group and each leaf view, so every
     * row and control becomes read-only.
     */
    private fun disableViews(layout: ViewGroup) {
        layout.isEnabled = false

        for (i in 0 until layout.getChildCount()) {
            val child = layout.getChildAt(i)

            if (child is ViewGroup) {
                disableViews(child)
            } else {
                child.isEnabled = false
            }
        }
    }

    /**
     * Inflates one profile_listitem per entry of getDisplayList into mainLay, and tags each row's
     * editor with its CustomFields entry so the focus and text handlers can tell which field
     * changed.
     */
    private fun addDataRows(){

        // Cleared first because the profile LiveData can emit more than once; without this, rows
        // would be duplicated.
        requireView().findViewById<LinearLayout>(R.id.mainLay).removeAllViews()
        val list: ArrayList<CustomFields> = getDisplayList()

        for (item in list) {

            val mainLayout: LinearLayout = requireView().findViewById<LinearLayout>(R.id.mainLay)
            val view: View = LayoutInflater.from(mainLayout.context).inflate(R.layout.profile_listitem, requireView().findViewById<LinearLayout>(R.id.mainLay), false)
            val txtLabel: TextView = view.findViewById<View>(R.id.title) as TextView
            val edtValue: EditText = view.findViewById<View>(R.id.edit_value) as EditText
            val timezone: Spinner = view.findViewById<View>(R.id.spinner1) as Spinner
            val checkbox: CheckBox = view.findViewById<View>(R.id.checkbox_notify) as CheckBox
            val llNotify: LinearLayout = view.findViewById<View>(R.id.ll_notify) as LinearLayout

            timezone.visibility = View.GONE
            llNotify.visibility = View.GONE
            txtLabel.setText(item.label)

            // Only the displayed label is swapped for a friendlier string; item.label stays
            // unchanged, and every check below still compares against the original label.
            if (txtLabel.getText() == this.resources.getString(R.string.workphone)) {
                txtLabel.text = this.resources.getString(R.string.work_phone)
            }

            if (txtLabel.getText() == this.resources.getString(R.string.mobilephone)) {
                txtLabel.text = this.resources.getString(R.string.mobile_phone)
            }

            if (txtLabel.getText() == this.resources.getString(R.string.postalCode)) {
                txtLabel.text = this.resources.getString(R.string.zip)
            }
            if (txtLabel.getText() == this.resources.getString(R.string.streetCode1)) {
                txtLabel.text = this.resources.getString(R.string.street1)
            }

            if (txtLabel.getText() == this.resources.getString(R.string.streetCode2)) {
                txtLabel.text = this.resources.getString(R.string.street2)
            }

            if (txtLabel.getText() == this.resources.getString(R.string.companyName)) {
                txtLabel.text = this.resources.getString(R.string.company)
            }
            // A null value shows as an empty field instead of the text "null".
            if (item.value != null) {
                edtValue.setText(item.value!!.toString())
            } else {
                edtValue.setText("")
            }

            // Both password rows mask their input; getDisplayList starts them empty.
            if (item.label == getString(R.string.new_password) || item.label == getString(R.string.confirm_password)) {
                edtValue.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                edtValue.transformationMethod = PasswordTransformationMethod.getInstance()
            }

            // Only the mobile-phone row shows the notification checkbox, preset from the profile's
            // enableTextNotification value, which must not be null here.
            if (item.label == getString(R.string.mobilephone)) {
                llNotify.visibility = View.VISIBLE
                this.isTextNotificationEnabled = viewModel.profileData.value!!.enableTextNotification!!
                checkbox.isChecked= this.isTextNotificationEnabled

            }
            // The timezone row swaps the text editor for a spinner, and its selection changes flow
            // to onItemSelected.
            if (item.label == getString(R.string.timezone)) {
                timezone.visibility = View.VISIBLE
                edtValue.visibility = View.GONE

                if (viewModel.timezones.value != null) {
                    try {
                        timezone.onItemSelectedListener = this@UserProfileFragment
                        val timezoneSpinner: Spinner = timezone
                        val timezoneList = viewModel.timezones.value!!

                        val adapter = TimezoneAdapter(mActivity!!, R.layout.timezone_spinner, timezoneList)
                        timezoneSpinner.adapter = adapter
                        // Preselects the position the adapter reports for the stored timezone
                        // value; any exception is only printed, which leaves the spinner on its
                        // default item.
                        timezoneSpinner.setSelection(adapter.getPosition(item.value!!))

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // The same CustomFields item is tagged on both editor and spinner under
            // R.id.folderName; onFocusChange reads it back from this tag.
            edtValue.setTag(R.id.folderName, item)
            timezone.setTag(R.id.folderName, item)
            edtValue.onFocusChangeListener = this
            checkbox.setOnClickListener(this)
            // These three required names are seeded from the loaded profile, so the save checks
            // see the current values even when the user never edits them.
            setProfileJson[getString(R.string.profileusername)] = viewModel.profileData.value!!.userName!!
            setProfileJson[getString(R.string.firstname)] = viewModel.profileData.value!!.firstName!!
            setProfileJson[getString(R.string.lastname)] = viewModel.profileData.value!!.lastName!!
            requireView().findViewById<LinearLayout>(R.id.mainLay).addView(view)
        }

        // Disabling runs after all rows are added, so the whole rebuilt list becomes read-only.
        if (SharedPrefManager.getInstance(mActivity!!)!!.disableProfile!!) {
            disableViews(requireView().findViewById<LinearLayout>(R.id.mainLay))
        }
    }

    /**
     * Lists twenty standard profile fields in a fixed display order, each built with true as its
     * fourth argument, and then appends the server's custom fields. The password rows start empty,
     * and the profile and its customFields list must both be non-null.
     */
    fun getDisplayList(): ArrayList<CustomFields> {
        val userList = ArrayList<CustomFields>()
        userList.add(CustomFields(getString(R.string.first_name), viewModel.profileData.value!!.firstName, true, true, null))
        userList.add(CustomFields(getString(R.string.last_name), viewModel.profileData.value!!.lastName, true, true, null))
        userList.add(CustomFields(getString(R.string.profile_user_name), viewModel.profileData.value!!.userName, true, true, null))
        userList.add(CustomFields(getString(R.string.new_password), "", true, true, null))
        userList.add(CustomFields(getString(R.string.confirm_password), "", true, true, null))
        userList.add(CustomFields(getString(R.string.jobtitle), viewModel.profileData.value!!.jobTitle, true, true, null))
        userList.add(CustomFields(getString(R.string.companyName), viewModel.profileData.value!!.companyName, true, true, null))
        userList.add(CustomFields(getString(R.string.email), viewModel.profileData.value!!.email, true, true, null))
        userList.add(CustomFields(getString(R.string.website), viewModel.profileData.value!!.website, true, true, null))
        userList.add(CustomFields(getString(R.string.streetCode1), viewModel.profileData.value!!.street1, true, true, null))
        userList.add(CustomFields(getString(R.string.streetCode2), viewModel.profileData.value!!.street2, true, true, null))
        userList.add(CustomFields(getString(R.string.city), viewModel.profileData.value!!.city, true, true, null))
        userList.add(CustomFields(getString(R.string.state), viewModel.profileData.value!!.state, true, true, null))
        userList.add(CustomFields(getString(R.string.postalCode), viewModel.profileData.value!!.postalCode, true, true, null))
        userList.add(CustomFields(getString(R.string.country), viewModel.profileData.value!!.country, true, true, null))
        userList.add(CustomFields(getString(R.string.timezone), viewModel.profileData.value!!.timeZone, true, true, null))
        userList.add(CustomFields(getString(R.string.workphone), viewModel.profileData.value!!.phoneWork, true, true, null))
        // Captured here so the checkbox handler can resend the loaded mobile number even if the
        // user never edits it.
        this.phoneNumber = viewModel.profileData.value!!.phoneMobile
        userList.add(CustomFields(getString(R.string.mobilephone), this.phoneNumber, true, true, null))
        userList.add(CustomFields(getString(R.string.skype), viewModel.profileData.value!!.skype, true, true, null))
        userList.add(CustomFields(getString(R.string.twitter), viewModel.profileData.value!!.twitter, true, true, null))
        userList.addAll(viewModel.profileData.value!!.customFields!!)
        return userList
    }


    /**
     * Builds a Picasso instance whose OkHttp client adds organisation, authorization and
     * content-type headers to each request, so the avatar URL is fetched as the signed-in user. A
     * new client and Picasso instance are created on each call.
     */
    private fun loadProfileImage(orgId: String, access_token: String): com.squareup.picasso.Picasso {
        // Instantiate an OkHttpClient instance to use the interceptor
        val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val newRequest = chain.request().newBuilder()
                        .addHeader("AppKey", "YOUR_APP_KEY").addHeader("organisationId", orgId)
                        .addHeader("Authorization", "OAuth2 $access_token")
                        .addHeader("Content-Type", "image/*")
                        .build()
                    return chain.proceed(newRequest)
                }
            })
            .build()

        // Routing Picasso through OkHttp3Downloader makes every image request pass the interceptor
        // above.
        return Picasso.Builder(context)
            .downloader((OkHttp3Downloader(client)))
            .build()
    }

    /**
     * Handles the notification checkbox, the save button and both picture controls; the id decides
     * the action.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            // Both states write the notification flag and, if known, the mobile number, so the
            // request carries the flag together with a phone value.
            R.id.checkbox_notify -> {
                if (v as CheckBox != null) {
                    val cb: CheckBox = v
                    if (cb.isChecked()) {
                        this.isTextNotificationEnabled = true
                        setProfileJson.put(getString(R.string.enabletxtnotify), this.isTextNotificationEnabled)
                        if (this.phoneNumber != null) {
                            setProfileJson.put(getString(R.string.mobilephone), this.phoneNumber!!)
                        }
                    } else {
                        this.isTextNotificationEnabled = false
                        setProfileJson.put(getString(R.string.enabletxtnotify), this.isTextNotificationEnabled)
                        if (this.phoneNumber != null) {
                            setProfileJson.put(
                                getString(R.string.mobilephone),
                                this.phoneNumber!!
                            )
                        }
                    }
                }
            }
            // The picked image is uploaded before validation, so it is sent even if the field
            // checks below stop the profile update.
            R.id.btnSave -> {
                val orgId = SharedPrefManager.getInstance(mActivity!!)!!.getOrgId
                val access_token = SharedPrefManager.getInstance(mActivity!!)!!.getAccessToken
                if (imagePath != null) {
                    viewModel.setUserProfileImage(orgId!!, access_token!!, imagePath!!)
                }
                // The password entries are written only by the text and focus handlers of the two
                // password rows.
                val password = setProfileJson[getString(R.string.newpassword)].toString()
                val confirmPassword = setProfileJson[getString(R.string.confirmpassword)].toString()

                // The paired checks run first so one message names every empty required field; for
                // example, an empty first name and username with a filled last name fail the first
                // two checks and stop at the third, whose message lists the first-name and
                // user-name labels.
                if (TextUtils.isEmpty(setProfileJson[getString(R.string.profileusername)].toString())
                    && TextUtils.isEmpty(setProfileJson[getString(R.string.lastname)].toString())
                    && TextUtils.isEmpty(setProfileJson[getString(R.string.firstname)].toString())
                ) {
                    Toast.makeText(mActivity, getString(R.string.filed_empty).replace(
                        "{0}",
                        "${getString(R.string.first_name)}, ${getString(R.string.last_name)} & ${getString(R.string.profile_user_name)}"
                    ), Toast.LENGTH_LONG).show()
                    return
                }
                if (TextUtils.isEmpty(setProfileJson[getString(R.string.lastname)].toString())
                    && TextUtils.isEmpty(setProfileJson[getString(R.string.firstname)].toString())
                ) {
                    Toast.makeText(mActivity, getString(R.string.filed_empty).replace(
                        "{0}",
                        "${getString(R.string.first_name)}, ${getString(R.string.last_name)}"
                    ), Toast.LENGTH_LONG).show()
                    return
                }
                if (TextUtils.isEmpty(setProfileJson[getString(R.string.firstname)].toString())
                    && TextUtils.isEmpty(setProfileJson[getString(R.string.profileusername)].toString())
                ) {
                    Toast.makeText(mActivity, getString(R.string.filed_empty).replace(
                        "{0}",
                        "${getString(R.string.first_name)}, ${getString(R.string.profile_user_name)}"
                    ), Toast.LENGTH_LONG).show()
                    return
                }
                if (TextUtils.isEmpty(setProfileJson[getString(R.string.lastname)].toString())
                    && TextUtils.isEmpty(setProfileJson[getString(R.string.profileusername)].toString())
                ) {
                    Toast.makeText(mActivity, getString(R.string.filed_empty).replace(
                        "{0}",
                        "${getString(R.string.last_name)}, ${getString(R.string.profile_user_name)}"
                    ), Toast.LENGTH_LONG).show()
                    return
                }
                // The single-field checks catch the one remaining case where only one of the three
                // names is empty.
                if (TextUtils.isEmpty(setProfileJson[getString(R.string.profileusername)].toString())) {
                    Toast.makeText(mActivity, getString(R.string.filed_empty).replace(
                        "{0}",
                        getString(R.string.profile_user_name)
                    ), Toast.LENGTH_LONG).show()
                    return
                }
                if (TextUtils.isEmpty(setProfileJson[getString(R.string.firstname)].toString())) {
                    Toast.makeText(mActivity, getString(R.string.filed_empty).replace("{0}", getString(R.string.first_name)), Toast.LENGTH_LONG).show()
                    return
                }
                if (TextUtils.isEmpty(setProfileJson[getString(R.string.lastname)].toString())) {
                    Toast.makeText(mActivity, getString(R.string.filed_empty).replace("{0}", getString(R.string.last_name)), Toast.LENGTH_LONG).show()
                    return
                }
                // A mismatch is checked only when a new password was typed.
                if (!TextUtils.isEmpty(password)) {
                    if (password != confirmPassword) {
                        Toast.makeText(mActivity, getString(R.string.password_mismatched), Toast.LENGTH_LONG).show()
                        return
                    }
                }

                // Custom-field edits collected on focus loss go into the body under
                // "CustomFields"; clearing the focus collects the field still being edited.
                requireView().findFocus()?.clearFocus()
                // Added last so the custom-field array includes the entry collected by the focus
                // change just above.
                setProfileJson.put("CustomFields", setCustomFieldsJson)
                if (!isOffline) {
                    viewModel.editProfile(orgId!!, access_token!!, setProfileJson)
                } else {
                    displayOfflineAlert()
                }
            }
            R.id.edit_pic, R.id.edit_profile_picture -> {

                // Opens a chooser for any image type; the result comes back to onActivityResult
                // with PICK_IMAGE_REQUEST.
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_PICK
                startActivityForResult(
                    Intent.createChooser(intent, "Select Picture"),
                    PICK_IMAGE_REQUEST
                )
            }
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Acts only on a successful pick from this fragment's request that returned a content URI.
        if (requestCode == PICK_IMAGE_REQUEST && data != null && data.data != null && resultCode == Activity.RESULT_OK) {
            val filePath: Uri? = data.data
            // Utils resolves the URI to a file path; a null result means the pick cannot be
            // uploaded and shows a short error toast.
            imagePath = if (filePath != null) Utils.newInstance().getPathFromUri(mActivity!!, filePath) else null
            if (imagePath != null) {
                val file = File(imagePath!!)
                // Shows the picked file through the same circular crop as the server avatar, as a
                // preview before save.
                Picasso.with(context).load(file).transform(ImageRoundCorners())
                    .into(requireView().findViewById<View>(R.id.edit_profile_picture) as ImageView)
            } else {
                Toast.makeText(context, "Unsupported Format File", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * On gaining focus, attaches a watcher that copies each edit of a standard field into
     * setProfileJson. On losing focus, records a changed custom field in setCustomFieldsJson and
     * captures the password fields again.
     */
    override fun onFocusChange(view: View?, hasfocus: Boolean) {
        if (view!!.hasFocus()) {
            val edit: EditText = view as EditText
            edit.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Reads the row's CustomFields from the tag to choose the request key; custom
                // fields are skipped here and handled when focus is lost.
                override fun afterTextChanged(s: Editable?) {
                    val profileField: CustomFields = view.getTag(R.id.folderName) as CustomFields
                    if (profileField.isNormalField) {
                        if (profileField.label == getString(R.string.new_password)) {
                            setProfileJson[getString(R.string.newpassword)] = edit.text.toString()
                        } else if (profileField.label == getString(R.string.confirm_password)) {
                            setProfileJson[getString(R.string.confirmpassword)] =
                                edit.text.toString()
                        } else if (profileField.label == getString(R.string.first_name)) {
                            setProfileJson[getString(R.string.firstname)] = edit.text.toString()

                        } else if (profileField.label == getString(R.string.last_name)) {
                            setProfileJson[getString(R.string.lastname)] = edit.text.toString()

                        } else if (profileField.label == getString(R.string.profile_user_name)) {
                            setProfileJson[getString(R.string.profileusername)] =
                                edit.text.toString()

                        } else if (profileField.label == getString(R.string.email)) {
                            setProfileJson[getString(R.string.e_mail)] = edit.text.toString()

                        } else if (profileField.label == getString(R.string.mobilephone)) {
                            this@UserProfileFragment.phoneNumber = edit.text.toString()
                            setProfileJson.put(getString(R.string.mobilephone), this@UserProfileFragment.phoneNumber!!)
                            setProfileJson.put(getString(R.string.enabletxtnotify), this@UserProfileFragment.isTextNotificationEnabled)

                        } else {
                            // Other standard fields are keyed by their label, the profile field name.
                            setProfileJson.put(profileField.label!!, edit.text.toString())
                        }
                    }
                }
            })
        } else {
            val fields: CustomFields = view.getTag(R.id.folderName) as CustomFields
            val editText = view as EditText
            // A custom field keeps one entry: an earlier one for it is dropped, and an unchanged
            // field adds none.
            if (!fields.isNormalField) {
                setCustomFieldsJson.firstOrNull { it.asJsonObject["Label"] == JsonPrimitive(fields.label) }?.let { setCustomFieldsJson.remove(it) }
            }
            // A value equal to the loaded one is not recorded, so restoring a custom field's
            // original text leaves no entry after the removal above.
            if (editText.getText().toString() == fields.value) {
                return
            }
            if (!fields.isNormalField) {
                // A copy of the edited custom field, built with false as its fourth argument,
                // supplies the values written to the JSON object.
                val editedField = CustomFields(
                    fields.label,
                    editText.getText().toString(),
                    fields.isRequired,
                    false,
                    fields.labelKey
                )
                // Each custom-field object carries Label, Value, IsRequired and LabelKey,
                // mirroring the loaded field with the new text as its value.
                val json_obj = JsonObject()
                json_obj.addProperty(
                    "Label",
                    editedField.label
                )
                json_obj.addProperty(
                    "Value",
                    editedField.value
                )
                json_obj.addProperty("IsRequired", editedField.isRequired)
                json_obj.addProperty("LabelKey", editedField.labelKey)
                setCustomFieldsJson.add(json_obj)
            } else {
                // Only the password fields are captured again here; other standard fields rely on
                // the text watcher.
                if (fields.label == getString(R.string.new_password)) {
                    setProfileJson[getString(R.string.newpassword)] = editText.text.toString()
                } else if (fields.label == getString(R.string.confirm_password)) {
                    setProfileJson[getString(R.string.confirmpassword)] =
                        editText.text.toString()
                }
            }
        }
    }

    //Custom transformation that crops images to a circle
    class ImageRoundCorners : Transformation {
        /**
         * Crops the centred square and paints it through a clamped BitmapShader as an anti-aliased
         * circle. For a 200x100 source, size is 100 and x is 50, y is 0, and the circle has radius
         * 50 centred at (50, 50). Picasso's Transformation contract requires the input to be
         * recycled when a new bitmap is returned, and Bitmap.createBitmap can return the same
         * object when the crop covers the whole image, hence the identity check. Any exception
         * returns the source unchanged.
         */
        override fun transform(source: Bitmap): Bitmap {
            try {
                val size = min(source.width, source.height)

                val x = (source.width - size) / 2
                val y = (source.height - size) / 2

                val squaredBitmap: Bitmap = Bitmap.createBitmap(source, x, y, size, size)
                if (squaredBitmap != source) {
                    source.recycle()
                }

                val bitmap: Bitmap = Bitmap.createBitmap(size, size, source.config)

                val canvas = Canvas(bitmap)
                val paint = Paint()
                val shader = BitmapShader(
                    squaredBitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
                )
                paint.shader = shader
                paint.isAntiAlias = true

                val r = size / 2f
                canvas.drawCircle(r, r, r, paint)

                squaredBitmap.recycle()
                return bitmap
            } catch (e: Exception) {
                return source
            }
        }

        /**
         * Picasso uses this key in its cache keys, and this fixed value is the same for every
         * instance.
         */
        override fun key(): String {
            return "RoundImage"
        } //return unique string key for the transformation
    }

    /**
     * Puts the given code into the field, moves the cursor to its end, and adds a watcher that
     * restores a leading plus sign whenever the text no longer starts with one.
     */
    private fun addConstantTextInEditText(edt: EditText, countryPhoneCode: String) {
        edt.setText(countryPhoneCode)
        Selection.setSelection(
            edt.text as Spannable, edt.text.length
        )
        edt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

                if (!s.toString().startsWith("+")) {
                    val prefix = "+".substring(0, 0)
                    val rest = if (s.toString().startsWith(prefix)) {
                        s.toString().replace(Regex(prefix), "")
                    } else {
                        s.toString().replace(Regex("+"), "")
                    }
                    edt.setText("+" + rest)
                    // Places the cursor just after the restored plus sign.
                    edt.setSelection(1)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
    }
}
