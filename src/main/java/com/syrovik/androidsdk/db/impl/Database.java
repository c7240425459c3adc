/*
 * Builds one process-wide instance that wraps Room's recording-info DAO in RecordingInfoDao and
 * hands that same wrapper to every caller.
 */
package com.syrovik.androidsdk.db.impl;

import android.content.Context;

import com.syrovik.androidsdk.db.IDatabase;
import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.RoomDb;

/**
 * The SDK's database: Room's, with the Rx facade over its DAO.
 */
public class Database implements IDatabase {

    /**
     * It is volatile so that a thread reading it outside the lock sees a fully built instance.
     */
    private static volatile Database instance;

    private final IRecordingInfoDao recordingInfoDao;

    private Database(Context context) {
        recordingInfoDao = new RecordingInfoDao(RoomDb.getInstance(context).recordingInfoDao());
    }

    public static Database getInstance(Context context) {
        if (instance == null) {
            synchronized (Database.class) {
                if (instance == null) {
                    // Only the application context is kept, never an activity; the context
                    // argument is ignored once the instance exists.
                    instance = new Database(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public IRecordingInfoDao recordingInfoDao() {
        return recordingInfoDao;
    }
}
