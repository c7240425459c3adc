/*
 * Base dialog fragment that shows and hides a progress dialog and turns view-model LiveData into
 * toasts. onAttach stores the host Activity in mActivity, which serves as the context for every
 * toast and for the progress Dialog. Subclasses pass loadingObserver, errorMessageObserver and
 * errorCodeObserver to observe(). loadingObserver drives displayProgressDialog and
 * dismissProgressDialog, which share the progressDialog field. onDetach dismisses a dialog that is
 * still showing.
 */
package com.sap.litmos.features

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.sap.litmos.release.R

/**
 * Base fragment
 *
 */
open class BaseDialogFragment : DialogFragment() {
    /**
     * Null until displayProgressDialog first runs, and reset to null once a showing dialog is
     * dismissed, so the next display builds a fresh Dialog.
     */
    var progressDialog: Dialog? = null
    var mActivity: Activity? = null
    /**
     * Subclasses that do not override this get a bare, empty TextView as their content.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return TextView(activity)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only an Activity context is kept; otherwise mActivity stays null.
        if (context is Activity) {
            mActivity = context
        }
    }

    val loadingObserver = Observer<Boolean> { isLoading ->
        if (isLoading) {
            displayProgressDialog()
        } else {
            dismissProgressDialog()
        }
    }


    val errorMessageObserver = Observer<String> {
        if (it != null) {
            Toast.makeText(mActivity, it, Toast.LENGTH_LONG).show()
        }
    }

    val errorCodeObserver = Observer<Int> {
        if (it != null) {
            // Maps codes to short toasts: for example, a code of 1 shows enter_valid_email. Any
            // value outside 1 to 4 shows nothing.
            if (it == 1) {
                Toast.makeText(mActivity,
                        getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
            } else if (it == 2) {
                Toast.makeText(mActivity,
                        getString(R.string.enter_valid_domain), Toast.LENGTH_SHORT).show()
            } else if (it == 3) {
                Toast.makeText(mActivity,
                        getString(R.string.enter_valid_username), Toast.LENGTH_SHORT).show()
            } else if (it == 4) {
                Toast.makeText(mActivity,
                        getString(R.string.enter_valid_password), Toast.LENGTH_SHORT).show()
            }

        }
    }


    /**
     * Used to display progress dialog
     */
    fun displayProgressDialog() {
        // A Dialog is created only when none is kept, so a second call keeps the one it shows.
        progressDialog = progressDialog ?: mActivity?.let { Dialog(it) }
        // The dialog is set up only when it is not already showing, so repeated true loading
        // values do not show it again.
        if (!progressDialog!!.isShowing) {
            progressDialog!!.show()
            progressDialog!!.setCancelable(true)
            progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            progressDialog!!.setContentView(R.layout.progress_layout)
        }
    }

    /**
     * Used to dismiss progress dialog
     */
    fun dismissProgressDialog() {
        if (progressDialog != null) {
            // Nothing is done while the fragment is detached or the dialog is hidden, and the
            // field then keeps its dialog.
            if (progressDialog!!.isShowing && !isDetached) {
                try {
                    progressDialog!!.dismiss()
                } catch (e: java.lang.IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // This runs even when dismiss throws, so the dialog is always dropped and the
                    // next display creates a new one.
                    progressDialog = null
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        dismissProgressDialog()
    }


}
