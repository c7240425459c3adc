package com.sap.litmos.features.messages

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sap.litmos.features.BaseFragment
import com.sap.litmos.features.ConnectionLiveData
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.release.StartActivity
import com.sap.litmos.utils.SharedPrefManager

class MessagesFragment : BaseFragment(), View.OnTouchListener, View.OnClickListener,
    AdapterView.OnItemClickListener,
    DialogCloseListener {
    private lateinit var viewModel: MessagesViewModel
    private var previousSwipedView: View? = null
    var x1: Float = 0.toFloat()
    var x2: Float = 0.toFloat()

    companion object {

        fun newInstance() = MessagesFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.messages_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (mActivity as MainActivity).unLockNavigationDrawer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(MessagesViewModel::class.java)

        // Runs on every connectivity change, so the message count is fetched again each time the
        // device comes back online. With no stored access token, the user is sent to StartActivity
        // and this activity is closed.
        ConnectionLiveData(requireActivity()).observe(viewLifecycleOwner, Observer { isOn ->
            if (isOn) {
                if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
                    viewModel.getMessageCount(
                        SharedPrefManager.getInstance(mActivity!!)
                            .getOrgId!!, SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
                    )
                } else {
                    val intent = Intent(mActivity, StartActivity::class.java)
                    startActivity(intent)
                    mActivity!!.finish()
                }
            } else {
                displayOfflineAlert()
            }
        })

        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)

        viewModel.messageCount.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                view!!.findViewById<TextView>(R.id.inbox_thread_count).text = it
                view!!.findViewById<TextView>(R.id.inbox_thread_count).visibility = View.VISIBLE
            }
        })

        // Each new folder list replaces the adapter rather than updating the existing one.
        viewModel.messageFolders.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                var messageAdapter = MessageAdapter(it, this, this)
                view!!.findViewById<RecyclerView>(R.id.foldersListview).setHasFixedSize(true)
                // use a linear layout manager
                var layoutManager = LinearLayoutManager(mActivity)
                view!!.findViewById<RecyclerView>(R.id.foldersListview).layoutManager =
                    layoutManager
                view!!.findViewById<RecyclerView>(R.id.foldersListview).adapter = messageAdapter
            }
        })

        view!!.findViewById<RelativeLayout>(R.id.relCreateMessage).setOnClickListener(
            Navigation.createNavigateOnClickListener(
                R.id.actionCreateMessage
            )
        )
        view!!.findViewById<RelativeLayout>(R.id.relInbox).setOnClickListener(
            Navigation.createNavigateOnClickListener(
                R.id.actionInbox
            )
        )

        // The folder dialog calls back into handleDialogClose, which reloads the folder list.
        view!!.findViewById<RelativeLayout>(R.id.relFolder).setOnClickListener {
            val ft = requireFragmentManager().beginTransaction()
            val addFolderFragment = AddFolderFragment()
            addFolderFragment.setDialogCloseListener(this)
            addFolderFragment.show(ft, "dialog")
        }

        view!!.findViewById<RelativeLayout>(R.id.relSent).setOnClickListener {
            var bundle = Bundle()
            bundle.putString("folderName", "Sent")
            Navigation.findNavController(it).navigate(R.id.actionSent, bundle)
        }
    }

    /**
     * Swipe-to-reveal for folder rows. x1 and x2 are shared by every row, so only one gesture is
     * tracked at a time. A horizontal move counts only past 10 px: from x1=200 to x2=185 is 15 px
     * leftward, so the row opens.
     */
    override fun onTouch(v: View?, ev: MotionEvent?): Boolean {
        when (ev!!.action) {
            MotionEvent.ACTION_DOWN -> {
                this.x1 = ev.x
                // when any view is open it should be closed automatically when any other view is swiped
                if (previousSwipedView != null) {
                    previousSwipedView!!.translationX = 0f
                    previousSwipedView = null
                    return false
                }
            }
            MotionEvent.ACTION_UP -> {
                // A row opened by ACTION_MOVE has already set previousSwipedView, so its release
                // is neither a second swipe nor a tap.
                if (previousSwipedView == null) {
                    x2 = ev.x
                    if (Math.abs(x2 - x1) > 10 && x1 > x2) {
                        // Shifts the row left by _100dp to expose the controls behind it.
                        // previousSwipedView remembers it so the next touch can reset it.
                        v!!.translationX = -1 * resources.getDimension(R.dimen._100dp)
                        previousSwipedView = v
                    } else if (Math.abs(x2 - x1) <= 10) {
                        // The adapter must tag each row with its index under R.id.folderName. The
                        // index reads the folder list as it is now.
                        val position = v!!.getTag(R.id.folderName) as Int
                        val data = viewModel.messageFolders.value!![position]
                        // treat as a click and open the folder
                        var bundle = Bundle()
                        bundle.putString("folderName", data.tagName)
                        // Opens a folder through the same action and "folderName" key as the Sent
                        // entry.
                        Navigation.findNavController(v).navigate(R.id.actionSent, bundle)
                    }
                }
            }
            // Leftward drags open the row and hand the event back. Any other move is consumed.
            MotionEvent.ACTION_MOVE -> {
                x2 = ev.x
                if (Math.abs(x2 - x1) > 10) {
                    if (x1 > x2) {
                        v!!.translationX = -1 * resources.getDimension(R.dimen._100dp)
                        previousSwipedView = v
                        return false
                    } else {
                        return true
                    }
                } else {
                    return true
                }
            }

        }
        return true
    }

    /**
     * Runs whenever the add-folder dialog closes, whatever its name. Folders are reloaded only
     * while online.
     */
    override fun handleDialogClose(dialogName: String) {
        val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
        if (!isOffline)
            viewModel.getMessageFolders(
                orgId!!,
                SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
            )
        else {
            displayOfflineAlert()
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.delFolders -> {
                // The delete button carries the same position tag as its row, resolved against the
                // current folder list.
                val position = v!!.getTag(R.id.folderName) as Int
                val data = viewModel.messageFolders.value!![position]
                val orgId =
                    SharedPrefManager.getInstance(mActivity!!).getOrgId
                if (!isOffline)
                    viewModel.deleteFolder(
                        orgId!!,
                        SharedPrefManager.getInstance(mActivity!!).getAccessToken!!, data.id.toString()
                    )
                else {
                    displayOfflineAlert()
                }
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

    }


}
