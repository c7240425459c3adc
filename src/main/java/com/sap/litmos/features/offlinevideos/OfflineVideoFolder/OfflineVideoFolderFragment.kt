/*
 * Shows the offline course folders from OfflineVideoFolderViewModel as a list, or an empty message
 * when there are none. onViewCreated asks the view model for the courses and observes its
 * LiveData. Each non-empty list that differs from the last one shown gets a new
 * OfflineFoldersAdapter, and the fragment itself is passed to that adapter. Row views carry their
 * list position under tag R.id.folderName, which onTouch and onClick use to index
 * viewModel.courses. A leftward drag slides a row left, a tap opens that course's videos, clicking
 * delFolders deletes the course, and at most one row stays slid at a time.
 */
package com.sap.litmos.features.offlinevideos.OfflineVideoFolder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnTouchListener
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
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R

import kotlin.math.abs

/**
 * TODO : After delete completes folder listview should be shown updated.
 * TODO : adapter no need to setup again and again at ui thread might cause performance issues.
 */
class OfflineVideoFolderFragment : BaseFragment(), OnTouchListener,
    OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Size of the list last bound to the adapter. Together with adapter.myDataset it decides
     * whether the adapter is rebuilt.
     */
    var courseSize: Int = 0

    companion object {
        fun newInstance() = OfflineVideoFolderFragment()
    }

    private lateinit var viewModel: OfflineVideoFolderViewModel
    /**
     * x1 is where the current gesture went down and x2 is the latest position. A leftward move of
     * more than 10 pixels counts as a swipe.
     */
    var x1: Float = 0f
    var x2: Float = 0f
    /**
     * Row currently slid left. The next ACTION_DOWN puts it back, so only one row is ever slid.
     */
    private var previousSwipedView: View? = null

    private var adapter: OfflineFoldersAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflating the layout into View
        return inflater.inflate(
            R.layout.offline_video_folder_fragment, container, false
        )
    }




    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (mActivity as MainActivity).unLockNavigationDrawer()
        // Any non-empty list has a size of at least 1, so it fails the check against 0 and builds
        // an adapter after this reset.
        this.courseSize = 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Initialize ViewModel
        viewModel = ViewModelProviders.of(this).get(OfflineVideoFolderViewModel::class.java)
        //Get the instance of db
        val db = AppDatabase.getInstance(mActivity!!)

        //Fetch courses from db
        viewModel.getCourses(db!!)
        /**
         * Observers
         */
        val coursesObserver = Observer<List<String>> { courses ->
            //Setup recycler view
            if (courses != null && courses.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.offlinefolderlistview).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_message_txt).visibility = View.GONE
                // The adapter is rebuilt only when the courses differ from the list last shown.
                if (courseSize != courses.size || adapter?.myDataset != courses) {
                    this.courseSize = courses.size
                    adapter = OfflineFoldersAdapter(
                        courses, this,
                        this
                    )

                    requireView().findViewById<RecyclerView>(R.id.offlinefolderlistview)
                        .setHasFixedSize(true)
                    val mLayoutManager = LinearLayoutManager(mActivity)
                    requireView().findViewById<RecyclerView>(R.id.offlinefolderlistview)
                        .layoutManager = mLayoutManager
                    requireView().findViewById<RecyclerView>(R.id.offlinefolderlistview).adapter = adapter
                }



            } else {
                requireView().findViewById<RecyclerView>(R.id.offlinefolderlistview).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.empty_message_txt).visibility =
                    View.VISIBLE
            }

        }
        // Using viewLifecycleOwner stops these observers when the view is destroyed and keeps them
        // from being added twice if the view is recreated.
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)


        // If courses already holds a value, LiveData delivers it to this observer once the view
        // lifecycle is active.
        viewModel.courses.observe(viewLifecycleOwner, coursesObserver)
    }


    override fun onTouch(v: View, event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // if finger is touching the screen
                x1 = event.x
                // A touch that lands while a row is slid only resets that row. It returns false
                // instead of starting a swipe or a tap.
                if (previousSwipedView != null) {
                    previousSwipedView!!.translationX = 0f
                    previousSwipedView = null
                    return false
                }
                // true will prevent the event to propagate further
            }
            MotionEvent.ACTION_MOVE -> {
                x2 = event.x
                // For example, a touch down at x=300 followed by a move to 285 gives a distance of
                // 15, which is more than 10, and 300 > 285, so the row slides left by _100dp.
                // Rightward moves are ignored.
                if (abs(x2 - x1) > 10) {
                    if (x1 > x2) {
                        v.translationX = -resources.getDimension(R.dimen._100dp)
                        previousSwipedView = v
                        return false
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // If a move has already slid a row, the release does nothing more.
                if (previousSwipedView == null) {

                    x2 = event.x
                    // This repeats the swipe test for a left flick whose move events never passed
                    // the threshold. Any other release counts as a tap.
                    if (abs(x2 - x1) > 10 && x1 > x2) {
                        v.translationX = -resources.getDimension(R.dimen._100dp);
                        previousSwipedView = v
                    } else {

                        val pos = v.getTag(R.id.folderName) as Int
                        // The !! assumes courses has loaded, and pos must fall within the current
                        // list.
                        val courseName = viewModel.courses.value!![pos]
                        val bundle = Bundle()
                        bundle.putString("courseName", courseName)
                        // The destination reads the course under the key "courseName".
                        Navigation.findNavController(v).navigate(R.id.actionvideo, bundle)
                    }
                }
            }
        }
        // Every path that did not return earlier consumes the event.
        return true
    }

    override fun onClick(v: View) {
        // Only the delete control is handled here.
        if (v.id == R.id.delFolders) {
            val pos = v.getTag(R.id.folderName) as Int
            val courseName = viewModel.courses.value!![pos]
            val db = AppDatabase.getInstance(mActivity!!)
            // The course is deleted and then the list is requested again. The observer rebuilds
            // the adapter only if the new list differs.
            viewModel.deleteCourse(db!!, courseName)
            viewModel.getCourses(db)
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

    }

}
