package com.milaro.mvvmtemplate.data

import com.google.gson.Gson
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.DownloadFile
import com.sap.litmos.data.local.STATUS_DOWNLOADED
import com.sap.litmos.data.local.STATUS_DOWNLOADING
import com.sap.litmos.data.model.GetMessageResponse
import com.sap.litmos.data.model.MessageReceipientResponse
import com.sap.litmos.data.model.MessageThreadResponse
import com.sap.litmos.data.model.OfflineModuleResponse
import com.sap.litmos.data.remote.NetworkServiceManager
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.LmsBackEnd
import stubs.server.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit

/** The data layer against the stand-in server, reached through the platform's own host names (lms.server). */
@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    private val org = "1001"
    private val server = StandInServer()
    private val backEnd = LmsBackEnd(server.url)
    private lateinit var db: AppDatabase
    private lateinit var dm: DataManager
    private val files get() = RuntimeEnvironment.getApplication().filesDir

    @Before
    fun setUp() {
        server.handlers += backEnd
        server.start()
        System.setProperty("lms.server", server.url)
        AppDatabase.destroyInstance()
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())!!
        dm = DataManager(NetworkServiceManager())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("lms.server")
        db.close()
        AppDatabase.destroyInstance()
    }

    private fun token(user: String, password: String) = dm.login(org, user, password).blockingFirst().accessToken

    @Test
    fun loginNeedsTheRightPassword() {
        assertNotNull(token("learner", "learn123"))
        val refused = dm.login(org, "learner", "learn124").blockingFirst()
        assertNull(refused.accessToken)
        assertEquals("Invalid username or password", refused.message)
    }

    @Test
    fun sentMessageArrivesInTheRecipientsInbox() {
        val instructor = token("instructor", "teach123")
        val found = dm.getMessageReceipients(org, instructor, "Lena").blockingFirst().body()!!.string()
        val learnerId = Gson().fromJson(found, Array<MessageReceipientResponse>::class.java).single().id
        assertEquals("Message sent successfully",
            dm.sendMessage(org, instructor, "Drill on Friday at ten.", "$learnerId,", "Fire drill").blockingFirst().message)

        val learner = token("learner", "learn123")
        val inbox = dm.getMessages(org, learner, 0, 20).blockingFirst().body()!!.string()
        val newest = Gson().fromJson(inbox, Array<GetMessageResponse>::class.java).first()
        assertEquals("Fire drill", newest.subject)
        val thread = dm.getMessageThread(org, learner, newest.id.toString()).blockingFirst().body()!!.string()
        assertEquals("Drill on Friday at ten.", Gson().fromJson(thread, MessageThreadResponse::class.java).messages.single().body)
    }

    @Test
    fun videoDownloadLandsOnDiskAndCompletesWithItsCaptions() {
        val token = token("learner", "learn123")
        val module = Gson().fromJson(dm.getDownloadUrl(org, token, "501", "301").blockingFirst().body()!!.string(),
            OfflineModuleResponse::class.java)
        val video = DownloadFile(null, module.title, "Safety Basics", moduleId = "501", courseId = "301",
            serverUrl = module.mediaUrl, localFilePath = File(files, "Intro video/Intro video.mp4").path)
        dm.downloadFile(org, token, video, db).subscribeOn(Schedulers.io()).blockingLast()
        val live = dm.getLiveDownloadFile(db, "501", "Safety Basics", module.title)
        assertEquals(100, live.blockingFirst().percentDownloaded)

        // what the screen's watcher does on seeing 100
        dm.getCaptionsUrl(org, token, "501", "301", video.localFilePath!!, video, db)
        assertEquals(STATUS_DOWNLOADED, live.filter { it.status == STATUS_DOWNLOADED }.timeout(10, TimeUnit.SECONDS).blockingFirst().status)
        assertArrayEquals(backEnd.media("501"), File(video.localFilePath!!).readBytes())
        assertTrue(File(files, "Intro video/English.vtt").readText().startsWith("WEBVTT"))
    }

    @Test
    fun partialDownloadResumesFromItsRange() {
        val token = token("learner", "learn123")
        val media = backEnd.media("501")
        val held = 100_000
        val path = File(files, "v/v.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(held)) }
        val row = DownloadFile(null, "v", "Safety Basics", media.size.toLong(), held.toLong(), STATUS_DOWNLOADING, 38,
            "501", "301", path.path, "${server.url}media/module/501")
        row.id = Single.fromCallable { db.daoAccess().insertAll(row)[0] }.subscribeOn(Schedulers.io()).blockingGet()

        dm.resumeDownloadFile(org, token, row, "bytes $held-${media.size}/${media.size}", db).subscribeOn(Schedulers.io()).blockingLast()
        val bytes = path.readBytes()
        assertArrayEquals("the part held is kept", ByteArray(held), bytes.copyOf(held))
        assertArrayEquals(media.copyOfRange(held, media.size), bytes.copyOfRange(held, bytes.size))
        val stored = Single.fromCallable { db.daoAccess().getFileOfId(row.id!!).single() }.subscribeOn(Schedulers.io()).blockingGet()
        assertEquals(100, stored.percentDownloaded)
        assertEquals(STATUS_DOWNLOADED, stored.status)
    }
}
