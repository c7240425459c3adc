package com.sap.litmos.data.local

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DBDaoTest {

    /** Room refuses queries on the main thread, which is the test's thread under Robolectric. */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /** Each test gets the fresh database of its own Robolectric application. */
    @After
    fun tearDown() = AppDatabase.destroyInstance()

    @Test
    fun coursesAreListedAndDeletedWithTheirVideos() {
        val dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication())!!.daoAccess()
        offMain {
            dao.insertAll(
                DownloadFile(null, "a.mp4", "Safety", localFilePath = "/x/a.mp4"),
                DownloadFile(null, "b.mp4", "Safety", localFilePath = "/x/b.mp4"),
                DownloadFile(null, "c.mp4", "Onboarding", localFilePath = "/x/c.mp4"))
        }
        assertEquals(setOf("Safety", "Onboarding"), dao.getDistinctCourses().blockingFirst().toSet())

        assertEquals(2, offMain { dao.deleteCourse("Safety") })
        assertEquals(listOf("Onboarding"), dao.getDistinctCourses().blockingFirst())
        assertTrue(offMain { dao.getPathsCourse("Safety") }.isEmpty())
    }
}
