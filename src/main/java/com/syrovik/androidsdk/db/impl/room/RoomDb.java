/*
 * Declares the Room database that holds the RecordingInfo table at schema version 1, and lazily
 * builds one process-wide instance whose file name includes the app's package name.
 */
package com.syrovik.androidsdk.db.impl.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

@Database(entities = {
        RecordingInfo.class
}, version = 1)
public abstract class RoomDb extends RoomDatabase {

    // The package name is appended, giving a name such as "syrovik_db_com.example.app".
    private static final String DB_NAME_PREFIX = "syrovik_db_";

    // Because the field is volatile, the double-checked lock below publishes a fully built
    // instance to every thread.
    private static volatile RoomDb INSTANCE;

    public abstract IRoomRecordingInfoDao recordingInfoDao();

    public static RoomDb getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (RoomDb.class) {
                if (INSTANCE == null) {
                    // Only the first caller's context is used, and it is converted to the
                    // application context before the build.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            RoomDb.class, DB_NAME_PREFIX+ context.getPackageName()
                    ).build();
                }
            }
        }
        return INSTANCE;
    }
}
