/*
 * Lists the downloaded SCORM files of the course named in the "courseName" argument, and lets the
 * user open, cancel or delete them. OfflineScormViewModel loads records from AppDatabase into its
 * scormfiles LiveData. The observer builds an OfflineScormAdapter on the first non-empty list and
 * afterwards only swaps its data. The fragment is itself the adapter's click and touch listener: a
 * leftward drag slides a row aside, a tap opens a finished file in ScormPlayerActivity, and cancel
 * and delete clicks are forwarded to the view model. Row positions read from view tags index
 * scormfiles.value directly.
 */
package com.sap.litmos.features.offlinescorm

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.DownloadScormFile
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.features.offlinevideos.OfflineScormViewModel
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.release.ScormPlayerActivity

import kotlinx.android.synthetic.main.offline_scorm_folder_fragment.*
import kotlin.math.abs

class OfflineScormFragment  : BaseFragment(), View.OnTouchListener, View.OnClickListener,
    AdapterView.OnItemClickListener {

    private lateinit var viewModel: OfflineScormViewModel
    private var adapter: OfflineScormAdapter? = null
    /**
     * Touch x positions at the press and at the latest move or release, compared in onTouch to
     * detect a leftward swipe.
     */
    var x1 = 0f
    var x2 = 0f
    var db: AppDatabase? = null
    /**
     * At most one row stays slid open; the next press on any row resets it.
     */
    private var previousSwipedView: View? = null

    companion object {
        fun newInstance() = OfflineScormFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.offline_scorm_folder_fragment, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (mActivity as MainActivity).unLockNavigationDrawer()
        // A view recreated from the back stack has a new list, which needs its own adapter.
        adapter = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(OfflineScormViewModel::class.java)

        // Database handle passed to the view model's load and cancel calls.
        db = AppDatabase.getInstance(this.mActivity!!)

        val courseName: String? = requireArguments().getString("courseName")
        // Without a non-empty course name no query is started.
        if (!TextUtils.isEmpty(courseName) && courseName != null) {
            viewModel.getScormFilesForCourse(db!!, courseName)
        }
        // A null or empty list hides the RecyclerView and shows the empty message instead.
        val folderObs = Observer<List<DownloadScormFile>?> { listOfScormFiles ->
            if (listOfScormFiles != null && listOfScormFiles.isNotEmpty()) {
                offlinescormlistview.visibility = View.VISIBLE
                empty_message_txt.visibility = View.GONE
                // The adapter and layout manager are set up only on the first non-empty list;
                // later lists replace its data and trigger a full redraw.
                if (adapter == null) {
                    adapter = OfflineScormAdapter(
                            listOfScormFiles,
                            this,
                            this
                        )
                    offlinescormlistview.setHasFixedSize(true)
                    val llm = LinearLayoutManager(mActivity)
                    offlinescormlistview.layoutManager = llm
                    offlinescormlistview.adapter = adapter
                } else {
                    adapter!!.setData(listOfScormFiles)
                    adapter!!.notifyDataSetChanged()
                }

            } else {
                offlinescormlistview.visibility = View.GONE
                empty_message_txt.visibility = View.VISIBLE
            }
        }

        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)

        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)

        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)

        viewModel.fileDownloaded.observe(viewLifecycleOwner,downloadCompleteObserver)

        viewModel.scormfiles.observe(viewLifecycleOwner, folderObs)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            // A press while some row is slid open snaps that row back and returns false instead of
            // true.
            MotionEvent.ACTION_DOWN -> {
                x1 = event.x
                if (previousSwipedView != null) {
                    previousSwipedView?.translationX = 0f
                    previousSwipedView = null
                    return false
                }

            }
            MotionEvent.ACTION_MOVE -> {
                x2 = event.x
                // A leftward drag of more than 10 pixels, e.g. x1=300 to x2=280, slides the row
                // left by the _100dp dimension and marks it as the open row.
                if (abs(x2 - x1) > 10 && (x1 > x2)) {
                    v!!.translationX = -resources.getDimension(R.dimen._100dp)
                    previousSwipedView = v
                    return false
                }
            }
            // Release is ignored while a row is open; otherwise it repeats the swipe test and,
            // failing that, treats the gesture as a tap.
            MotionEvent.ACTION_UP -> {
                if (previousSwipedView == null) {
                    x2 = event.x
                    if (abs(x2 - x1) > 10 && (x1 > x2)) {
                        v!!.translationX = -resources.getDimension(R.dimen._100dp)
                        previousSwipedView = v
                    } else {
                        val pos = v!!.getTag(R.id.folderName)  as Int
                        val scormFile = viewModel.scormfiles.value!![pos]
                        // Only fully downloaded files open; a tap on an unfinished row does
                        // nothing.
                        if (scormFile.percentDownloaded != null &&  scormFile.percentDownloaded==100) {
                            val bundle = Bundle()
                            // The player gets the path with ".zip" removed, e.g. "/files/c1.zip"
                            // becomes "/files/c1", plus the SCORM id.
                            bundle.putString("url",scormFile.localFilePath?.replace(".zip", ""))
                            bundle.putString("scormId",scormFile.scormId)
                            val intent = Intent(requireActivity(), ScormPlayerActivity::class.java)
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }
                    }
                }

            }
        }

        // All other cases report the event as consumed.
        return true
    }

    override fun onClick(v: View?) {
        // Cancel and delete views share this listener and are told apart by id; both read the row
        // position from the tag the adapter set.
        when (v!!.id) {
            R.id.txtCancel -> {
                AlertDialog.Builder(mActivity)
                    .setMessage(R.string.cancel_download)
                    .setPositiveButton(
                            R.string.yes
                        ) { dialog, _ ->
                            Toast.makeText(
                                    mActivity,
                                    R.string.download_cancelled, Toast.LENGTH_LONG
                                )
                                .show()
                            // cancel the current download through the view model
                            val pos = v.getTag(R.id.folderName) as Int
                            // The position and record are read when Yes is pressed, from the list
                            // current at that moment.
                            val scormFile = viewModel.scormfiles.value!![pos]
                            viewModel.cancelScorm(db!!,scormFile.localFilePath!!,scormFile)

                            dialog.dismiss()
                        }
                    .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }.show()
            }
            R.id.delFolders -> {
                val pos = v.getTag(R.id.folderName) as Int
                // Deletion runs at once without confirmation and is keyed by the file's local
                // path.
                val scormFile = viewModel.scormfiles.value!![pos]

                val db = AppDatabase.getInstance(this.mActivity!!)
                viewModel.deleteScorm(db!!,scormFile.localFilePath!!)
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

    }
}
