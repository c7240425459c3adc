/*
 * Lists the names of downloaded offline SCORM courses from the local database and lets the user
 * shift a row aside, open a course or delete one. onViewCreated gets the view model, asks it to
 * load courses and then observes its LiveData. The course list observer rebuilds the adapter and
 * passes this fragment to it. The touch handling shares x1, x2 and previousSwipedView across
 * events, so only the most recently shifted row is tracked. Opening and deleting both read a row's
 * folderName tag as an index into viewModel.scormCourse.
 */
package com.sap.litmos.features.offlinescorm.OfflineScormFolder

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.features.offlinevideos.OfflineFoldersAdapter
import com.sap.litmos.features.offlinevideos.OfflineVideoFolder.OfflineScormFolderViewModel
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R

class OfflineScormFolderFragment() : BaseFragment(), View.OnTouchListener,
    View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * x1 holds the x position of ACTION_DOWN, and x2 holds the latest MOVE or UP position. Their
     * difference decides between a swipe and a tap.
     */
    var x1 = 0f
    var x2 = 0f
    /**
     * Holds the one row currently shifted left, or null. The next ACTION_DOWN on any row slides it
     * back.
     */
    private var previousSwipedView: View? = null

    private lateinit var viewModel: OfflineScormFolderViewModel

    companion object {
        fun newInstance() = OfflineScormFolderFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.offline_scorm_folder_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (mActivity as MainActivity).unLockNavigationDrawer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(OfflineScormFolderViewModel::class.java)
        val appDatabase = AppDatabase.getInstance(mActivity!!)
        // Loading starts before the observers are attached. The result arrives through
        // scormCourse, which is observed at the end of this method.
        viewModel.getScormCourses(appDatabase!!)

        // A null or empty list hides the RecyclerView and shows the empty message. Any other list
        // builds a new adapter and layout manager on every emission.
        val courseListObserver = Observer<List<String>> { data ->
            if (data != null && !data.isEmpty()) {
                this@OfflineScormFolderFragment.view!!.findViewById<RecyclerView>(R.id.offlinescormlistview).visibility =
                    View.VISIBLE
                this@OfflineScormFolderFragment.view!!.findViewById<TextView>(R.id.empty_message_txt).visibility = View.GONE
                val courseAdapter =
                    OfflineFoldersAdapter(data, this, this)
                this@OfflineScormFolderFragment.view!!.findViewById<RecyclerView>(R.id.offlinescormlistview)
                    .setHasFixedSize(true)
                val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(
                    mActivity
                )
                this@OfflineScormFolderFragment.view!!.findViewById<RecyclerView>(R.id.offlinescormlistview)
                    .setLayoutManager(mLayoutManager)
                this@OfflineScormFolderFragment.view!!.findViewById<RecyclerView>(R.id.offlinescormlistview)
                    .setAdapter(courseAdapter)
            } else {
                this@OfflineScormFolderFragment.view!!.findViewById<RecyclerView>(R.id.offlinescormlistview).visibility = View.GONE
                this@OfflineScormFolderFragment.view!!.findViewById<TextView>(R.id.empty_message_txt).visibility = View.VISIBLE
            }
        }

        viewModel.isLoading.observe(viewLifecycleOwner, this.loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, this.navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, this.errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, this.errorCodeObserver)
        viewModel.fileDownloaded.observe(viewLifecycleOwner, this.downloadCompleteObserver)
        viewModel.scormCourse.observe(viewLifecycleOwner, courseListObserver)
    }

    // A leftward drag shifts the row aside; a tap on an unshifted row opens the course.
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // An event of null throws here.
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                x1 = event.x
                // If a row is already shifted, this press only slides that row back and returns
                // false, so the press neither swipes nor opens a course.
                previousSwipedView?.let {
                    it.translationX = 0f
                    previousSwipedView = null
                    return false
                }
            }

            MotionEvent.ACTION_UP -> {
                if (previousSwipedView == null) {
                    x2 = event.x
                    val deltaX = x2 - x1
                    // For example, a press at x=200 released at x=150 gives deltaX -50, which is
                    // beyond 10 and leftward, so the row shifts by the _100dp dimension. A release
                    // at x=205 gives deltaX 5 and counts as a tap.
                    if (Math.abs(deltaX) > 10 && x1 > x2) {
                        v!!.translationX = -resources.getDimension(R.dimen._100dp)
                        previousSwipedView = v
                    } else {
                        // The folderName tag must be an Int that is a valid index into the current
                        // scormCourse list. The name at that index is sent as "courseName" to the
                        // actionscorm destination.
                        val courseIndex = v!!.getTag(R.id.folderName) as Int
                        val courseName = viewModel.scormCourse.value!![courseIndex]
                        val bundle = Bundle()
                        bundle.putString("courseName",courseName)
                        Navigation.findNavController(v)
                            .navigate(R.id.actionscorm, bundle)
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                x2 = event.x
                val deltaX = x2 - x1
                // A leftward drag of more than 10 shifts the row during the move itself. The UP
                // that follows then finds previousSwipedView set and does nothing.
                if (Math.abs(deltaX) > 10) {
                    if (x1 > x2) {
                        v!!.translationX = -resources.getDimension(R.dimen._100dp)
                        previousSwipedView = v
                        return false
                    }
                }
            }
        }
        return true
    }


    override fun onClick(v: View?) {

        // Only the delFolders view deletes a course. The course name is read on the main thread,
        // before the background work starts.
        if (v!!.id == R.id.delFolders){
            val courseIndex = v.getTag(R.id.folderName) as Int
            val fileName = viewModel.scormCourse.value!![courseIndex]


            val appDatabase = AppDatabase.getInstance(mActivity!!)
            // The delete call runs in an AsyncTask's doInBackground, so it stays off the main
            // thread. An empty name skips the deletion.
            object : AsyncTask<Void?, Int?, Void?>() {
                override fun doInBackground(vararg params: Void?): Void? {
                    if (!TextUtils.isEmpty(fileName)) {
                        viewModel.deleteScormCourse(appDatabase!!, fileName)
                    }
                    return null
                }
            }.execute()
        }

    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }
}
