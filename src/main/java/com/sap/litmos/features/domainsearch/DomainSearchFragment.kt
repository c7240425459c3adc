/*
 * Screen where the user types an email address to search for domains. onViewCreated gets a
 * DomainSearchViewModel scoped to this fragment and observes its LiveData against the view's
 * lifecycle. It also wires the Cancel button, the Search button and the keyboard Done action.
 * Search and Done both go through continueMailSearch, which hands the typed text to onSearchClick
 * unless isOffline is true. When navigateToDomain becomes true, a toast is shown and the fragment
 * navigates by actionCancel, the same action Cancel uses.
 */
package com.sap.litmos.features.domainsearch

import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.release.R

class DomainSearchFragment : BaseFragment(), View.OnClickListener {

    companion object {
        fun newInstance() = DomainSearchFragment()
    }

    private lateinit var viewModel: DomainSearchViewModel
    private var mLastClickTime: Long = 0

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.domain_search_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives
        // configuration changes and an in-flight search keeps running.
        viewModel = ViewModelProviders.of(this).get(DomainSearchViewModel::class.java)

        // Only a true value acts; a false value is ignored.
        val navigateToDomainObserver = Observer<Boolean> { navigateToDomain ->
            if (navigateToDomain) {
                Toast.makeText(mActivity, getString(R.string.email_search_domains), Toast.LENGTH_SHORT).show()
                Navigation.findNavController(requireView()).navigate(R.id.actionCancel)
            }
        }

        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // a recreated view does not stack duplicate observers.
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.navigateToDomain.observe(viewLifecycleOwner, navigateToDomainObserver)

        val btnCancel = requireView().findViewById<Button>(R.id.btnCancel)
        btnCancel.setOnClickListener(this)
        val btnSearch = requireView().findViewById<Button>(R.id.btnSearch)
        btnSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                continueMailSearch()
            }
        })

        val edtEmail = requireView().findViewById<EditText>(R.id.edtEmail)
        edtEmail.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only IME_ACTION_DONE is consumed; returning false for other actions leaves them
                // to the default handling.
                var handled = false
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        continueMailSearch()
                        handled = true
                    }
                }
                return handled
            }
        })

    }

    fun continueMailSearch() {
        // The email field is read only when the device is online, so validation and the request
        // happen only then.
        if (!isOffline) {
            val edtEmail = requireView().findViewById<EditText>(R.id.edtEmail)
            viewModel.onSearchClick(edtEmail.text.toString())
        } else {
            displayOfflineAlert()
        }
    }


    override fun onClick(v: View?) {
        if (v!!.id == R.id.btnCancel) {

            // Ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }

            // The time is stored only when a tap passes. With the last tap at 5000 ms, a tap at
            // 5800 returns early (800 < 1000), while a tap at 6200 navigates and stores 6200.
            mLastClickTime = SystemClock.elapsedRealtime()

            Navigation.findNavController(v).navigate(R.id.actionCancel)
        }

    }


}
