/*
 * Shows the downloaded videos for the course named in the "courseName" argument and lets the user
 * slide a row open, play a finished download, delete a file or cancel a download in progress. The
 * view model's files LiveData feeds the list, and every handler finds its row through the integer
 * position stored as the view tag under R.id.folderName, which it uses as an index into
 * files.value. The fragment passes itself to the adapter as its listener, so row touches arrive in
 * onTouch and button taps in onClick. A delete queries the course again, which replaces the list
 * and the view model's subscription.
 */
package com.sap.litmos.features.offlinevideos

import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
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
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.MediaPlayerActivity
import com.sap.litmos.release.R
import kotlin.math.abs

class OfflineVideosFragment : BaseFragment(), View.OnTouchListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private var adapter: OfflineAdapter? = null
    /**
     * The one row that is currently slid open, or null. Only one row is open at a time, and the
     * next ACTION_DOWN closes it.
     */
    private var previousSwipedView: View? = null
    private lateinit var viewModel: OfflineVideosViewModel
    /**
     * Set in onViewCreated; the touch and cancel handlers dereference it with !!, so they rely on
     * the view having been created.
     */
    var db: AppDatabase? = null
    /**
     * x1 is the x coordinate at ACTION_DOWN and x2 the latest one from a move or up event; a
     * leftward difference of more than 10 counts as a swipe.
     */
    var x1: Float = 0.toFloat()
    var x2: Float = 0.toFloat()

    companion object {
        // Sets no arguments, but onViewCreated calls requireArguments(), which throws if the
        // caller has not attached a Bundle.
        fun newInstance(): OfflineVideosFragment {
            return OfflineVideosFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.offline_video_folder_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (mActivity as MainActivity).unLockNavigationDrawer()
        // A view recreated from the back stack has a new list, which needs its own adapter.
        adapter = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the fragment rather than its view, so the loaded list survives the view being
        // rebuilt from the back stack.
        viewModel = ViewModelProviders.of(this).get(OfflineVideosViewModel::class.java)
        db = AppDatabase.getInstance(mActivity!!)
        val courseName = requireArguments().getString("courseName")
        // With no course name no query is started, and the list shows only what files already
        // holds.
        if (courseName != null) {
            viewModel.getVideosForCourse(db!!, courseName)
        }
        // Bound to viewLifecycleOwner so the observer is removed when the view is destroyed; a
        // null or empty list hides the RecyclerView and shows the empty message.
        viewModel.files.observe(viewLifecycleOwner, Observer { list ->
            if (list != null && list.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.offlinefolderlistview).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_message_txt).visibility = View.GONE
                // The adapter is built once per view. Later emissions replace its data so the RecyclerView
                // keeps its layout manager and scroll state.
                if (adapter == null) {
                    adapter = OfflineAdapter(list, this, this)
                    requireView().findViewById<RecyclerView>(R.id.offlinefolderlistview).setHasFixedSize(true)
                    val mLayoutManager = LinearLayoutManager(mActivity)
                    requireView().findViewById<RecyclerView>(R.id.offlinefolderlistview).layoutManager = mLayoutManager
                    requireView().findViewById<RecyclerView>(R.id.offlinefolderlistview).adapter = adapter
                } else {
                    adapter!!.setData(list)
                    adapter!!.notifyDataSetChanged()
                }
            } else {
                requireView().findViewById<RecyclerView>(R.id.offlinefolderlistview).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.empty_message_txt).visibility = View.VISIBLE
            }
        })
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)
    }

    // A left swipe slides the row open; a tap on a closed row plays the downloaded file.
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Closes any open row before the new gesture is handled.
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                x1 = event.x
                if (previousSwipedView != null) {
                    previousSwipedView!!.translationX = 0f
                    previousSwipedView = null
                    return false
                }
            }
            MotionEvent.ACTION_UP ->
                if (previousSwipedView == null) {
                    x2 = event.x
                    // Example: down at 300 and up at 250 differ by 50 and move left, so the row
                    // slides open; up at 305 or at 250 from a down at 240 is not a left swipe and
                    // plays the video.
                    if (abs(x2 - x1) > 10 && x1 > x2) {
                        v!!.translationX = -resources.getDimension(R.dimen._100dp)
                        previousSwipedView = v
                    } else {
                        val position = v!!.getTag(R.id.folderName) as Int
                        // The tag is a position in the current files list, so the adapter's rows
                        // must follow that list's order.
                        val file = viewModel.files.value!![position]
                        // Written on the background thread and read in onPostExecute on the main
                        // thread once the lookup has finished.
                        var time: Int? = 0
                        object : AsyncTask<Void, Int, Void>() {
                            override fun doInBackground(vararg voids: Void): Void? {
                                // Reads the saved playback position for this module and file so
                                // the player can resume there.
                                time = db!!.daoAccess().getCurrentPosition(file.moduleId!!, file.id as Long)
                                return null
                            }

                            override fun onPostExecute(result: Void?) {
                                // Files still below 100 percent are ignored, so tapping an
                                // unfinished download does nothing after the lookup.
                                if (file.percentDownloaded!! >= 100) {
                                    val mBundle = Bundle()
                                    mBundle.putString("videoUrl", file.localFilePath)
                                    mBundle.putString("identifier", file.fileName)
                                    mBundle.putString("moduleId", file.moduleId)
                                    // A null course id is sent as "0".
                                    mBundle.putString("courseId", file.courseId ?: "0")
                                    mBundle.putInt("currentPosition", time!!)
                                    mBundle.putLong("fileId", file.id as Long)
                                    val mIntent = Intent(requireActivity(), MediaPlayerActivity::class.java)
                                    mIntent.putExtras(mBundle)
                                    startActivity(mIntent)
                                }
                                super.onPostExecute(result)
                            }
                        }.execute()
                    }
                }
            MotionEvent.ACTION_MOVE -> {
                // A left drag of more than 10 opens the row during the move, so the later
                // ACTION_UP finds previousSwipedView set and does not start playback.
                x2 = event.x
                if (abs(x2 - x1) > 10) {
                    if (x1 > x2) {
                        v!!.translationX = -resources.getDimension(R.dimen._100dp)
                        previousSwipedView = v
                        return false
                    }
                }
            }
        }
        // Consumes every other event and every event that reaches this line.
        return true
    }

    override fun onClick(v: View?) {
        val position: Int
        when (v!!.id) {
            R.id.delFolders -> {
                position = v.getTag(R.id.folderName) as Int
                val file = viewModel.files.value!![position]
                val instance = AppDatabase.getInstance(mActivity!!)
                // The list is queried again after the delete; a new query disposes the view
                // model's previous subscription.
                viewModel.deleteVideo(instance!!, file.localFilePath!!)
                val courseName = requireArguments().getString("courseName")
                if (courseName != null) {
                    viewModel.getVideosForCourse(instance, courseName)
                }
            }
            R.id.txtCancel -> {
                AlertDialog.Builder(mActivity)
                        .setMessage(R.string.cancel_download)
                        .setPositiveButton(R.string.yes) { dialog, which ->
                            Toast.makeText(mActivity, R.string.download_cancelled, Toast.LENGTH_LONG).show()
                            // The row position is read when Yes is tapped, not when the dialog
                            // opens.
                            val pos = v.getTag(R.id.folderName) as Int
                            val file = viewModel.files.value!![pos]
                            viewModel.cancelVideo(db!!, file.localFilePath!!, file)
                            dialog.dismiss()
                        }
                        .setNegativeButton(R.string.no) { dialog, which -> dialog.dismiss() }
                        .show()
            }

        }
    }

    /**
     * Required by AdapterView.OnItemClickListener; rows are handled through onTouch instead.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }
}
