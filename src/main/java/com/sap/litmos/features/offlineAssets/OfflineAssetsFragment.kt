/*
 * Shows one course's offline assets, named by the "courseName" argument, in a list. The user can
 * swipe a row aside to delete its file, cancel an unfinished download, or tap a finished one to
 * preview it. onViewCreated asks the ViewModel to load the assets and observes its files LiveData.
 * Each emitted list either creates the adapter or refreshes it. The fragment is the adapter's only
 * touch and click listener, and it maps a row back to its record by indexing the ViewModel's
 * current list with the row's position tag, so that list and the adapter's must keep the same
 * order.
 */
package com.sap.litmos.features.offlineAssets

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.AssetFile
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.release.AssetPreviewActivity
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R

class OfflineAssetsFragment : BaseFragment(), View.OnTouchListener, View.OnClickListener,
    AdapterView.OnItemClickListener {

    private var adapter: OfflineAssetsAdapter? = null
    /**
     * Holds the one row currently slid aside, or null. The next ACTION_DOWN on any row moves it
     * back.
     */
    private var previousSwipedView: View? = null
    private lateinit var viewModel: OfflineAssetsViewModel
    /**
     * Holds the finger x at ACTION_DOWN, while x2 holds the latest x from a move or a lift.
     */
    var x1: Float = 0f
    var x2: Float = 0f

    /**
     * Assigned in onViewCreated and later used by the cancel dialog, so cancelling relies on the
     * view having been created.
     */
    var db: AppDatabase? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.offline_assets_folder_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (mActivity as MainActivity).unLockNavigationDrawer()
        // A view recreated from the back stack has a new list, which needs its own adapter.
        adapter = null

    }
    companion object {
        fun newInstance() = OfflineAssetsFragment()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The ViewModel is scoped to this fragment, and assets are requested only when the
        // courseName argument is present.
        viewModel = ViewModelProviders.of(this)[OfflineAssetsViewModel::class.java]
        db = AppDatabase.getInstance(mActivity!!)
        val courseName = requireArguments().getString("courseName")
        if (courseName != null) {
            viewModel.getAssetsForCourse(db!!, courseName)
        }

        // A null or empty list hides the RecyclerView and shows the empty message. The first
        // non-empty list builds the adapter with this fragment as both listeners. Later lists swap
        // the data and call notifyDataSetChanged, because setData alone does not redraw.
        val fileObserver: Observer<List<AssetFile>> = Observer {
            if (it != null && it.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.offlineassetlistview).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_message_txt).visibility = View.GONE


                if (adapter == null) {
                    adapter = OfflineAssetsAdapter(it,
                        this,
                        this
                    )

                    requireView()
                        .findViewById<RecyclerView>(R.id.offlineassetlistview)
                        .setHasFixedSize(true)

                    val mLayoutManager = LinearLayoutManager(mActivity)
                    requireView().findViewById<RecyclerView>(R.id.offlineassetlistview).layoutManager =
                        mLayoutManager

                    requireView()
                        .findViewById<RecyclerView>(R.id.offlineassetlistview)
                        .adapter = adapter
                } else {
                    adapter!!.setData(it)
                    adapter!!.notifyDataSetChanged()
                }
            } else {
                requireView().findViewById<RecyclerView>(R.id.offlineassetlistview).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.empty_message_txt).visibility = View.VISIBLE
            }
        }

        // Every observer is tied to the view lifecycle, so it stops with the view and is bound
        // again on the next onViewCreated.
        viewModel.files.observe(viewLifecycleOwner, fileObserver)
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)
    }

    // A left swipe slides the row aside; a tap on a finished download opens its preview
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                // Get the current x touch position on the screen
                x1 = event.x
                // A touch while a row is slid aside only moves that row back and returns false,
                // leaving the event unconsumed by this listener.
                if (previousSwipedView != null) {
                    previousSwipedView!!.translationX = 0f
                    previousSwipedView = null
                    return false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (previousSwipedView == null) {
                    x2 = event.x
                    // A lift counts as a swipe only if the finger moved more than 10 pixels to the
                    // left. For example, x1 300 and x2 280 slide the row by the _100dp dimension,
                    // while x1 300 and x2 295, or any rightward move, is handled as a tap.
                    if (Math.abs(x2 - x1) > 10 && x1 > x2) {
                        v!!.translationX = -resources.getDimension(R.dimen._100dp)
                        previousSwipedView = v
                    } else {
                        val positionOfthisFile = v!!.getTag(R.id.folderName) as Int
                        val currentFile: AssetFile = viewModel.files.value!![positionOfthisFile]
                        val downloadState = currentFile.percentDownloaded
                        // Only a download at exactly 100 opens the preview. The bundle passes the
                        // local path under "url" and the server address under "content".
                        if (downloadState != null && downloadState == 100) {
                            val bundle = Bundle()
                            bundle.putString("url", currentFile.localFilePath)
                            bundle.putString("fileType", currentFile.fileType)
                            bundle.putString("mimeType", currentFile.mimeType)
                            bundle.putString("assetId", currentFile.assetId)
                            bundle.putString("content", currentFile.serverUrl)

                            val intent = Intent(mActivity, AssetPreviewActivity::class.java)
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                x2 = event.x
                // Passing the threshold while moving slides the row at once and records it. The
                // later lift then sees a swiped row and skips the tap path.
                if (Math.abs(x2 - x1) > 10 && x1 > x2) {
                    v!!.translationX = -resources.getDimension(R.dimen._100dp)
                    previousSwipedView = v
                    return false
                }
            }
        }
        return true
    }

    override fun onClick(v: View?) {
        val clickId = v!!.id
        when (clickId) {
            // Deletes the file through the ViewModel by its local path, then reloads the course's
            // assets so the observer redraws the list.
            R.id.delFolders -> {
                val positionOfThiscurrentFile = v.getTag(R.id.folderName) as Int
                val currentFile: AssetFile = viewModel.files.value!![positionOfThiscurrentFile]
                val appDb = AppDatabase.getInstance(mActivity!!)
                viewModel.deleteAsset(appDb!!, currentFile.localFilePath!!)
                val courseName = requireArguments().getString("courseName")
                if (courseName != null) {
                    viewModel.getAssetsForCourse(appDb, courseName)
                }
            }
            R.id.txtCancel -> {
                // Asks for confirmation first. The row's position tag is read only when Yes is
                // pressed, and the ViewModel then cancels the download using the db field.
                AlertDialog.Builder(mActivity)
                    .setMessage(R.string.cancel_download)
                    .setPositiveButton(R.string.yes) { dialog, _ ->
                        Toast.makeText(mActivity, R.string.download_cancelled, Toast.LENGTH_LONG).show()
                        val positionOfThiscurrentFile = v.getTag(R.id.folderName) as Int
                        val currentFile: AssetFile = viewModel.files.value!![positionOfThiscurrentFile]
                        viewModel.cancelAsset(db!!, currentFile.localFilePath!!, currentFile)
                        dialog.dismiss()
                    }.setNegativeButton(R.string.no) { dialog, _ ->
                        dialog.dismiss()
                    }.show()
            }
        }
    }


    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
    }
}
