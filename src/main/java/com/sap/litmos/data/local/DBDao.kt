/*
 * Room data-access interface for the offline store: download rows for plain files, SCORM packages
 * and course assets, saved video play positions, and two-factor settings per domain and user.
 * Writers insert with replace-on-conflict or update and delete by primary key. Readers look rows
 * up by module, course and file name, by status, or by local path. Queries returning Flowable emit
 * again whenever their table changes, so a subscriber sees each update written through this
 * interface. Maybe lookups complete empty when no row matches.
 */
package com.sap.litmos.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable
import io.reactivex.Maybe

@Dao
interface DBDao {
    /**
     * When a new row's primary key already exists, the new row replaces the old one; the returned
     * list holds one row id per argument, in order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg file: DownloadFile) : List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertScorm(vararg file: DownloadScormFile) : List<Long>

    /**
     * The insertAll overloads differ only by vararg element type, so the argument's class picks
     * the table: VideoDuration here, AssetFile below.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg duration: VideoDuration) : List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg file: AssetFile) : List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTwoFactAuthSettings(vararg file: TwoFactorAuthSettingsFile) : List<Long>


    /**
     * Blocking read; Room rejects such calls on the main thread unless the database was built to
     * allow them.
     */
    @Query("select * from DownloadFile")
    fun getAll(): List<DownloadFile>

    /**
     * Returns a list even though id is the primary key: the list is empty when no row has that id,
     * otherwise it holds one row.
     */
    @Query("select * from DownloadFile where id = :id")
    fun getFileOfId(id: Long): List<DownloadFile>

    /**
     * The status constants are interpolated into an annotation argument, so they must be
     * compile-time constants. A row whose status or isCancel is null fails the comparison in SQL
     * and is left out, so a row with status null is never pending.
     */
    @Query("select * from DownloadFile where (status != '$STATUS_DOWNLOADED' and status != '$STATUS_DOWNLOADING') and isCancel != 1")
    fun getPendingDownloads(): List<DownloadFile>

    @Query("select * from DownloadScormFile")
    fun getRuntimeXmlSyncData(): List<DownloadScormFile>

    /**
     * Same rule as getPendingDownloads, but the in-progress state excluded here is
     * STATUS_DOWNLOADING_SCORM.
     */
    @Query("select * from DownloadScormFile where (status != '$STATUS_DOWNLOADED' and status != '$STATUS_DOWNLOADING_SCORM') and isCancel != 1")
    fun getPendingScormDownloads(): List<DownloadScormFile>

    /**
     * The saved play position of a video; VideoDuration rows are keyed by the file's id.
     */
    @Query("select videoCurrentPlayDuration from VideoDuration where moduleId = :moduleId and id = :id")
    fun getCurrentPosition(moduleId: String?, id: Long): Int

    /**
     * Deletes by the entity's primary key; an id that matches no row changes nothing.
     */
    @Delete
    fun delete(file: DownloadFile)

    /**
     * Rows are matched by primary key, and every column is overwritten from the object, including
     * status and progress.
     */
    @Update
    fun updateFiles(vararg file: DownloadFile)

    @Update
    fun updateScormFiles(vararg file: DownloadScormFile)

    // For Course - File references
    @Query("select * from DownloadFile where moduleId = :moduleId and courseName = :coursename and fileName = :filename")
    fun getFileDetails(moduleId: String?, coursename: String, filename: String) : DownloadFile

    /**
     * When several rows match, Room returns the first row the query yields.
     */
    @Query("select * from DownloadScormFile where moduleId = :moduleId and courseName = :coursename and fileName = :filename")
    fun getScormFileDetails(moduleId: String?, coursename: String, filename: String) : DownloadScormFile

    /**
     * Live form of getScormFileDetails; it emits nothing while no row matches.
     */
    @Query("select * from DownloadScormFile where moduleId = :moduleId and courseName = :coursename and fileName = :filename")
    fun getLiveScormFile(moduleId: String?, coursename: String, filename: String) : Flowable<DownloadScormFile>

    @Query("select * from DownloadFile where moduleId = :moduleId and courseName = :coursename and fileName = :filename")
    fun getLiveDownloadFile(moduleId: String?, coursename: String, filename: String) : Flowable<DownloadFile>

    /**
     * Emits the whole course list again on any change to DownloadFile, including changes to other
     * courses.
     */
    @Query("select * from DownloadFile where courseName = :coursename")
    fun getFilesForCourse(coursename: String?) : Flowable<List<DownloadFile>>

    /**
     * In SQLite, LIKE ignores ASCII case, so '.MP4' also matches; any video row of the course
     * counts, whatever its status.
     */
    @Query("select * from DownloadFile where courseName = :coursename and (fileName LIKE \'%.mp4\' or fileName LIKE \'%.avi\' or fileName LIKE \'%.flv\' or fileName LIKE \'%.mov\' or fileName LIKE \'%.wmv\')")
    fun getIsVideoDownloaded(coursename: String?) : List<DownloadFile>

    /**
     * Videos whose download is in the given state (the resume on reconnect asks for those still downloading), told by
     * their file's extension: the row's fileName is the module's title.
     */
    @Query("select * from DownloadFile where status = :status and (localFilePath LIKE \'%.mp4\' or localFilePath LIKE \'%.avi\' or localFilePath LIKE \'%.flv\' or localFilePath LIKE \'%.mov\' or localFilePath LIKE \'%.wmv\')")
    fun getVideosWithStatus(status: String?) : List<DownloadFile>

    /**
     * Room stores Boolean as an integer, hence the comparison with 1.
     */
    @Query("select * from DownloadFile where isCaptionsDownloaded = 1")
    fun getIsCaptionsDownloaded() : List<DownloadFile>

    @Query("select * from DownloadScormFile where courseName = :coursename")
    fun getScormFilesForCourse(coursename: String?) : Flowable<List<DownloadScormFile>>

    @Query("select * from DownloadFile where fileName = :filename")
    fun getFilesForFileName(filename: String?) : List<DownloadFile>

    @Query("select * from DownloadScormFile where fileName = :filename")
    fun getScormFilesForFileName(filename: String?) : List<DownloadScormFile>

    /**
     * Returns the number of rows deleted; a null path matches nothing, since = NULL is never true
     * in SQL.
     */
    @Query("delete from DownloadFile where localFilePath = :localFilePath")
    fun deleteFile(localFilePath: String?) : Int

    @Query("delete from DownloadFile where localFilePath = :localFilePath")
    fun deleteFileRef(localFilePath: String?) : Int

    /**
     * With limit 1, the Maybe emits the first match or completes empty when there is none, which
     * lets callers tell downloaded from not.
     */
    @Query("select * from DownloadFile where moduleId = :moduleId and courseName = :coursename and fileName = :filename limit 1")
    fun isFileDownloaded(moduleId: String?, coursename: String, filename: String) : Maybe<DownloadFile?>

    @Query("select * from DownloadScormFile where moduleId = :moduleId and courseName = :coursename and fileName = :filename limit 1")
    fun isScormFileDownloaded(moduleId: String?, coursename: String, filename: String) : Maybe<DownloadScormFile?>

    @Query("delete from DownloadScormFile where localFilePath = :localFilePath")
    fun deleteScormFile(localFilePath: String?) : Int

    /**
     * Deletes by primary key, so it returns 0 or 1.
     */
    @Query("delete from DownloadFile where id = :id")
    fun deleteFileRefAfterSync(id: Long) : Int

    @Delete
    fun delete(file: DownloadScormFile)

    /**
     * Removes only DownloadFile rows; the course's SCORM and asset rows are removed by
     * deleteScormCourse and deleteAssetCourse.
     */
    @Query("delete from DownloadFile where courseName = :coursename")
    fun deleteCourse(coursename: String?) : Int

    /**
     * DISTINCT keeps a single null entry for all rows that have no course name.
     */
    @Query("select DISTINCT courseName from DownloadFile")
    fun getDistinctCourses() : Flowable<List<String?>>

    @Query("select localFilePath from DownloadFile where courseName = :coursename")
    fun getPathsCourse(coursename: String?) : List<String?>


    // For Course Assets files and references
    @Query("select * from asset_download where assetId = :assetId and courseName = :coursename and fileName = :filename")
    fun getAssetFileDetails(assetId : String, coursename: String, filename: String) : AssetFile?

    @Query("select * from asset_download where assetId = :assetId and courseName = :coursename and fileName = :filename")
    fun getLiveAssetFile(assetId : String, coursename: String, filename: String) : Flowable<AssetFile>

    /**
     * Filters by assetId alone, not by course, plus the video extension.
     */
    @Query("select * from asset_download where assetId = :assetId and (fileName LIKE \'%.mp4\' or fileName LIKE \'%.avi\' or fileName LIKE \'%.flv\' or fileName LIKE \'%.mov\' or fileName LIKE \'%.wmv\')")
    fun getIsAssetDownloaded(assetId: String?) : List<AssetFile>

    /** Video assets whose download is in the given state. */
    @Query("select * from asset_download where status = :status and (fileName LIKE \'%.mp4\' or fileName LIKE \'%.avi\' or fileName LIKE \'%.flv\' or fileName LIKE \'%.mov\' or fileName LIKE \'%.wmv\')")
    fun getAssetsWithStatus(status: String?) : List<AssetFile>

    @Query("select * from asset_download where courseName = :coursename")
    fun getAssetFilesForCourse(coursename: String?) : Flowable<List<AssetFile>>

    @Query("delete from asset_download where localFilePath = :localFilePath")
    fun deleteAssetFile(localFilePath: String?) : Int

    @Query("delete from asset_download where courseName = :coursename")
    fun deleteAssetCourse(coursename: String?) : Int

    /**
     * Completes empty when no asset row matches all three keys.
     */
    @Query("select * from asset_download where assetId = :assetId and courseName = :coursename and fileName = :filename limit 1")
    fun isAssetFileDownloaded(assetId: String, coursename: String, filename: String) : Maybe<AssetFile?>

    @Query("select * from asset_download where assetId = :assetId limit 1")
    fun getAssetFileByAssetId(assetId: String) : AssetFile?

    @Query("select * from DownloadScormFile where scormId = :scormId limit 1")
    fun getScormFileByScormId(scormId: String) : DownloadScormFile?

    @Update
    fun updateAssetFiles(vararg file: AssetFile)

    @Query("select DISTINCT courseName from asset_download")
    fun getDistinctAssetCourses() : Flowable<List<String?>>

    @Query("select DISTINCT courseName from DownloadScormFile")
    fun getDistinctScormCourses() : Flowable<List<String?>>

    @Query("select localFilePath from asset_download where courseName = :coursename")
    fun getPathsAssetCourse(coursename: String?) : List<String?>

    @Query("delete from DownloadScormFile where courseName = :coursename")
    fun deleteScormCourse(coursename: String?) : Int

    @Query("select localFilePath from DownloadScormFile where courseName = :coursename")
    fun getPathsScormCourse(coursename: String?) : List<String?>

    /**
     * A null domain or user name matches no row, since = NULL is never true, so the result is
     * null.
     */
    @Query("select * from TwoFactorAuthSettingsFile where domainName = :domainName and currentUserName = :currentUserName")
    fun getTwoFactAuthSettings(domainName: String?, currentUserName: String?) : TwoFactorAuthSettingsFile?

    @Query("select * from VideoDuration")
    fun getOfflineVideoDurations(): List<VideoDuration>
}
