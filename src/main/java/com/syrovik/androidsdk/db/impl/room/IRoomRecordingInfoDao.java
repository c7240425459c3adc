/*
 * Declares the queries on the recordings_info table through which queued recordings are stored,
 * changed, looked up by token, listed and counted.
 */
package com.syrovik.androidsdk.db.impl.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import java.util.List;

/**
 * Room DAO of the upload queue. Its implementation, IRoomRecordingInfoDao_Impl, is kept in the
 * sources as Room generated it.
 */
@Dao
public interface IRoomRecordingInfoDao {

    /**
     * With REPLACE, a row whose id already exists is overwritten; an entity with id 0 gets a fresh
     * id from AUTOINCREMENT.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(RecordingInfo info);

    @Delete
    void delete(RecordingInfo info);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(RecordingInfo info);

    @Query("DELETE FROM recordings_info")
    void deleteAll();

    @Query("SELECT * FROM recordings_info WHERE token = :token")
    RecordingInfo get(String token);

    /**
     * There is no ORDER BY, so SQLite decides which row comes first.
     */
    @Query("SELECT * FROM recordings_info LIMIT 1")
    RecordingInfo getFirst();

    @Query("SELECT * FROM recordings_info")
    List<RecordingInfo> getAll();

    /**
     * id is NOT NULL, so this counts every row.
     */
    @Query("SELECT COUNT(id) FROM recordings_info")
    int count();
}
