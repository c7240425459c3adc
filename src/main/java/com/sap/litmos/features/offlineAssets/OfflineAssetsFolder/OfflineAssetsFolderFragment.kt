/*
 * Lists the course names that have offline assets and lets the user open or delete them.
 * onViewCreated starts the database query through the view model and observes its LiveData. The
 * course list decides whether the list or the empty message is shown. Each row's touches go
 * through onTouch: a leftward drag slides the row aside, and a tap or rightward drag opens the
 * course. onClick on the delete control removes a course and queries again. Every handler reads
 * the row's Int tag under folderName and uses it as an index into the view model's current course
 * list.
 */
package com.sap.litmos.features.offlineAssets.OfflineAssetsFolder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager

import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.features.offlinevideos.OfflineFoldersAdapter
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R

import kotlinx.android.synthetic.main.offline_assets_folder_fragment.view.*

import kotlin.math.abs

class OfflineAssetsFolderFragment : BaseFragment(), View.OnTouchListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private lateinit var viewModel: OfflineAssetsFolderViewModel
    /**
     * x1 holds the x where the current gesture went down. x2 holds the latest or final x, compared
     * against x1 to tell a drag from a tap.
     */
    var x1: Float = 0.0f
    var x2: Float = 0.0f
    var courseSize: Int = 0
    /**
     * At most one row is slid open at a time. The next ACTION_DOWN anywhere slides it back and
     * clears this.
     */
    private var previousSwipedView: View? = null
    private var adapter: OfflineFoldersAdapter? = null

    companion object {
        fun newInstance() = OfflineAssetsFolderFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.offline_assets_folder_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (mActivity as MainActivity).unLockNavigationDrawer()
        // Resetting courseSize makes the size check in the courses observer treat the next
        // non-empty list of any size as new.
        courseSize = 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(OfflineAssetsFolderViewModel::class.java)
        // The query starts before the observers are attached. Its result still arrives, because
        // LiveData gives the latest value to an observer once it becomes active.
        viewModel.getAssetCourses(AppDatabase.getInstance(mActivity!!)!!)
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)
        // The adapter is rebuilt only when the courses differ from those it shows. An equal list
        // leaves the current adapter in place.
        viewModel.courses.observe(viewLifecycleOwner, Observer<List<String>?> {
            // A null or empty list hides the list view and shows the empty message instead.
            if (it != null && it.isNotEmpty()) {
                requireView().offlineassetlistview.visibility = View.VISIBLE
                requireView().empty_message_txt.visibility = View.GONE
                // For example, deleting one of three courses gives a list of size 2, which differs
                // from courseSize 3, so a new adapter and layout manager are set.
                if (courseSize != it.size || adapter?.myDataset != it) {
                    courseSize = it.size
                    adapter = OfflineFoldersAdapter(it, this, this)
                    requireView().offlineassetlistview.setHasFixedSize(true)
                    val layoutManager = LinearLayoutManager(mActivity)
                    requireView().offlineassetlistview.layoutManager = layoutManager
                    requireView().offlineassetlistview.adapter = adapter
                }
            } else {
                requireView().offlineassetlistview.visibility = View.GONE
                requireView().empty_message_txt.visibility = View.VISIBLE
            }
        })
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            // The start x is recorded first. If a row is already open, it is slid back and the
            // event is reported as unhandled, unlike the true returned at the end.
            MotionEvent.ACTION_DOWN -> {
                x1 = event.x
                if (previousSwipedView != null) {
                    previousSwipedView!!.translationX = 0f
                    previousSwipedView = null
                    return false
                }
            }

            MotionEvent.ACTION_MOVE -> {
                x2 = event.x
                // The threshold is 10 pixels. For example, down at 200 and move to 185 gives 15;
                // since x1 is greater than x2, the row slides left by the _100dp dimension.
                // Rightward moves do nothing here.
                if (abs(x2 - x1) > 10) {
                    if (x1 > x2) {
                        v!!.translationX = -resources.getDimension(R.dimen._100dp)
                        previousSwipedView = v
                        return false
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // If a row was opened during this gesture's move, UP does nothing. Otherwise, a
                // leftward drag over 10 opens the row, and a rightward drag or a tap navigates.
                if (previousSwipedView == null) {
                    x2 = event.x
                    if (abs(x2 - x1) > 10) {
                        if (x1 > x2) {
                            v!!.translationX = -resources.getDimension(R.dimen._100dp)
                            previousSwipedView = v
                        } else {
                            // The tag index is read against courses.value at the moment of the
                            // touch, so it assumes the list has not shrunk since the row was
                            // bound.
                            val courseIndex = v!!.getTag(R.id.folderName) as Int
                            val courseName = viewModel.courses.value!!.get(courseIndex)
                            val bundle = Bundle()
                            bundle.putString("courseName", courseName)
                            Navigation.findNavController(v).navigate(R.id.actionasset, bundle)
                        }
                    } else {
                        //tap code
                        val courseIndex = v!!.getTag(R.id.folderName) as Int
                        val courseName = viewModel.courses.value!!.get(courseIndex)
                        val bundle = Bundle()
                        bundle.putString("courseName", courseName)
                        Navigation.findNavController(v).navigate(R.id.actionasset, bundle)
                    }
                }
            }
        }
        // Every path that does not return false above reports the event as handled.
        return true
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // After the delete is forwarded, getAssetCourses disposes the running query and starts
            // a new one. Its result reaches the courses observer, which rebuilds the list or shows
            // the empty message.
            R.id.delFolders -> {
                val courseIndex = v.getTag(R.id.folderName) as Int
                val courseName = viewModel.courses.value!!.get(courseIndex)
                val db = AppDatabase.getInstance(mActivity!!)!!
                viewModel.deleteAssetCourse(db, courseName)
                viewModel.getAssetCourses(db)
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

    }
}
