/*
 * Plays a local video file in the JW Player view, adds caption tracks from the .vtt files in the
 * same folder, and records how far the user watched. onCreate reads the path, ids and start
 * position from intent extras, then prepareVideo sets up the player. onResume seeks to the start
 * position when a shared-preference flag says the video was closed before; otherwise it plays.
 * Pressing Back outside fullscreen sets that flag and stores duration and position as a
 * VideoDuration through the view model. When the device is online and an access token exists, it
 * also passes those values to getVideoCurrentPlayPosition before finishing.
 */
package com.sap.litmos.release

import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.longtailvideo.jwplayer.configuration.CaptionsConfig
import com.longtailvideo.jwplayer.configuration.PlayerConfig
import com.longtailvideo.jwplayer.media.captions.Caption
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.VideoDuration
import com.sap.litmos.features.ConnectivityHelper
import com.sap.litmos.features.offlinevideos.OfflineVideosViewModel
import com.sap.litmos.utils.SharedPrefManager
import kotlinx.android.synthetic.main.mediaplayer.*
import java.io.File

class MediaPlayerActivity : AppCompatActivity() {
    private var videoUrl: String? = null
    private var identifier: String? = null
    private var moduleId: String? = null
    private var courseId: String? = null
    /**
     * Start offset taken from the intent; it is used only by the seek in onResume and is never
     * updated from the player.
     */
    private var currentPosition = 0
    private var viewModel: OfflineVideosViewModel? = null
    var videoDuration: VideoDuration? = null
    var db: AppDatabase? = null
    var context: MediaPlayerActivity? = null
    /**
     * While false, each Back press writes a VideoDuration row before the activity closes.
     */
    private var isVideoFinished = false
    /**
     * Copied into each VideoDuration this activity writes.
     */
    private var isSynced = false
    /**
     * Becomes the id of the stored VideoDuration row.
     */
    private var fileId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        setContentView(R.layout.mediaplayer)
        context = this
        // Without extras, no fields are read and prepareVideo is not called, so the player is
        // never set up.
        if (intent.extras == null) return
        videoUrl = intent.extras!!.getString("videoUrl")
        identifier = intent.extras?.getString("identifier")
        moduleId = intent.extras?.getString("moduleId")
        courseId = intent.extras?.getString("courseId")
        // getInt yields 0 when the key is absent, so playback then starts from the beginning.
        currentPosition = intent.extras?.getInt("currentPosition")!!
        fileId = intent.extras?.getLong("fileId")
        viewModel = ViewModelProviders.of(this).get(OfflineVideosViewModel::class.java)
        // Both save paths need this database, and they call db!!.
        db = AppDatabase.getInstance(context!!)
        prepareVideo()
    }

    override fun onStart() {
        super.onStart()
        jwplayer.onStart()
    }

    override fun onResume() {
        super.onResume()

        // if the access token is gone while connected to the network, close the player
        if (SharedPrefManager.getInstance(this@MediaPlayerActivity).getAccessToken == null &&
            ConnectivityHelper.isConnectedToNetwork(this@MediaPlayerActivity)
        ) finish()
        // If the video was closed before, seek to the saved position and continue playing from there
        val isVideoClosed =
            SharedPrefManager.getInstance(this@MediaPlayerActivity).isVideoClosed()!!
        if (isVideoClosed) {
            jwplayer.onResume()
            // The seek target is the position that came with the intent, not the last position
            // played in this session.
            jwplayer.seek(currentPosition)
            // Clearing the flag makes later resumes play rather than seek.
            SharedPrefManager.getInstance(this@MediaPlayerActivity)
                .saveVideoClosedStatus(false)
        } else {
            jwplayer.onResume()
            jwplayer.play()
        }
    }

    override fun onPause() {
        super.onPause()
        jwplayer.onPause()
    }

    override fun onStop() {
        super.onStop()
        jwplayer.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        jwplayer.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onRestart() {
        super.onRestart()
    }

    private fun prepareVideo() {
        KeepScreenOnHandler(jwplayer, window)
        val captionList= ArrayList<Caption>()

        // videoUrl is a plain file path, and the folder is everything before its last slash; for
        // example, "/data/v/clip.mp4" gives indexSlash 7 and folder "/data/v".
        val indexSlash = videoUrl!!.lastIndexOf('/')
        val folderPath=videoUrl!!.substring(0,indexSlash)
        var directory = File(folderPath)
        // listFiles returns null when the path is not a readable directory, and then the video
        // plays with no captions.
        val files: Array<File>? = directory.listFiles()
        if (files!=null && files.isNotEmpty()) {

            // add every .vtt file next to the video as a caption track
            for (file in files) {
                // Spaces in the caption path become %20, so "/a b/en.vtt" becomes "/a%20b/en.vtt";
                // the .vtt test below uses the unescaped path.
                val captionPath=file.path.replace(Regex("[\\u0020]"),"%20")
                if (file.path.contains(".vtt")){
                    // The label is the file name up to its first dot, cut at the video's slash
                    // index because both files share the folder; for example,
                    // "/data/v/English.vtt" gives "English". Every caption is marked as default.
                    val caption = Caption.Builder()
                        .file(captionPath)
                        .label(file.path.substring(indexSlash+1).split(".")[0])
                        .isdefault(true)
                        .build()
                    captionList.add(caption)
                }
            }
        }


            val videoFile = PlaylistItem.Builder().file(Uri.parse("file://" + videoUrl).toString()).tracks(captionList).build()

            val captionsConfig =
                CaptionsConfig.Builder().fontFamily("nunito-sans").fontSize(6).fontOpacity(100).color("#FFFFFF")
                    .edgeStyle("raised").windowColor("#000000")
                    .windowOpacity(50).backgroundColor("#000000").backgroundOpacity(100).build()
            val playlist = ArrayList<PlaylistItem>()
            playlist.add(videoFile)
            // With autostart set, playback begins as soon as setup completes.
            val playerConfig = PlayerConfig.Builder().playlist(playlist).captionsConfig(captionsConfig).autostart(true).build()
            jwplayer.setup(playerConfig)


    }

    /**
     * Builds a new record from the player's current duration and position, truncated to Int, and
     * stores it through the view model.
     */
    private fun insertVideoCurrentPlayDuration() {
        videoDuration = VideoDuration()
        videoDuration?.moduleId = moduleId
        if (videoDuration != null) videoDuration?.videoTotalDuration =
            jwplayer.duration.toInt()
        if (videoDuration != null) videoDuration?.videoCurrentPlayDuration =
            jwplayer.position.toInt()
        if (videoDuration != null) videoDuration?.isSynced = isSynced
        if (videoDuration != null) videoDuration?.courseId = courseId
        if (videoDuration != null) videoDuration?.id = fileId

        // This relies on onCreate having set viewModel and db.
        viewModel!!.insertVideoDuration(db!!, videoDuration!!)

    }

    /**
     * Saves locally first, then reuses the same record's fields for the network call when a token
     * exists.
     */
    private fun executeAsyncTaskWithAPICall() {
        if (!isVideoFinished) {
            insertVideoCurrentPlayDuration()
        }
        if (SharedPrefManager.getInstance(this@MediaPlayerActivity).getAccessToken != null) {
            val orgId = SharedPrefManager.getInstance(this@MediaPlayerActivity).getOrgId
            val accessToken =
                SharedPrefManager.getInstance(this@MediaPlayerActivity).getAccessToken
            val moduleId = videoDuration?.moduleId
            // A missing course id is sent as "0".
            val courseId = videoDuration?.courseId ?: "0"
            val videoCurrentPlayDuration = videoDuration?.videoCurrentPlayDuration
            val videoTotalDuration = videoDuration?.videoTotalDuration
            viewModel!!.getVideoCurrentPlayPosition(
                orgId!!, accessToken!!,
                moduleId!!,
                courseId,
                videoCurrentPlayDuration!!,
                videoTotalDuration!!,
                videoDuration!!, db!!
            )
        }
    }

    /**
     * Offline path: only the local record is written.
     */
    private fun executeAsyncTask() {
        if (!isVideoFinished) {
            insertVideoCurrentPlayDuration()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // A press of Back is handled once, on its key-down; its key-up goes on to super alone.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // In fullscreen, the first Back press only leaves fullscreen and returns without
            // calling super, so the activity stays open.
            if(jwplayer.fullscreen){
                jwplayer.setFullscreen(false, true)
                return false
            }else{
                // mark the video as closed so playback resumes from the saved position
                SharedPrefManager.getInstance(this@MediaPlayerActivity).saveVideoClosedStatus(true)
                // Connectivity decides whether the position is also sent over the network.
                if (context?.let { ConnectivityHelper.isConnectedToNetwork(it) }!!){
                    executeAsyncTaskWithAPICall()
                }else{
                    executeAsyncTask()
                }
                // The activity finishes after saving, and the event still falls through to super
                // below.
                context!!.finish()
            }
        }
        // Other keys, and Back key-ups, go to the default handling.
        return super.dispatchKeyEvent(event)
    }

}
