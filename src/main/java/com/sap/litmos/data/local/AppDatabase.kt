/*
 * Defines the app's Room database for the download, two-factor and video duration entities. It is
 * built lazily, shared through getInstance, and upgraded step by step from schema version 1 to 5
 * through explicit migrations. getInstance creates it under a lock on first use, and
 * destroyInstance closes it so the next getInstance call builds it again.
 */
package com.sap.litmos.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching Migration in addMigrations, because no destructive fallback is
 * configured and Room throws on open when a step is missing. The entity list must stay in step
 * with the tables the migrations create.
 */
@Database(entities = arrayOf(DownloadFile::class,DownloadScormFile::class,AssetFile::class,TwoFactorAuthSettingsFile::class,VideoDuration::class), version = 5)
abstract class AppDatabase : RoomDatabase() {

    abstract fun daoAccess(): DBDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Added TEXT columns are nullable, so rows that existed at version 1 get courseId
                // NULL in both tables.
                database.execSQL(
                    "ALTER TABLE scorm_download ADD COLUMN courseId TEXT")
                database.execSQL(
                    "ALTER TABLE video_duration ADD COLUMN courseId TEXT")
            }

        }
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite rejects adding a NOT NULL column without a non-null default, so DEFAULT 0
                // is what gives rows already in file_download a value.
                database.execSQL(
                    "ALTER TABLE file_download ADD COLUMN isCaptionsDownloaded INTEGER DEFAULT 0 NOT NULL")
            }

        }
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Room checks this table against the AssetFile entity after migrating, so column
                // names, types and nullability must match it exactly; for example, Boolean
                // isCancel maps to INTEGER.
                database.execSQL(
                    "CREATE TABLE `asset_download` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `fileName` TEXT, `courseName` TEXT, `totalLength` INTEGER, " +
                            "`downloadedLength` INTEGER, `status` TEXT, `percentDownloaded` INTEGER," +
                            " `assetId` TEXT, `localFilePath` TEXT, `serverUrl` TEXT, `fileType` TEXT, `mimeType` TEXT, `isCancel` INTEGER, `uniqueId` TEXT)"
                )
            }

        }
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE `two_factor_auth` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `domainName` TEXT, `currentUserName` TEXT, `message` TEXT, `isTwoFactorAuthRequired` INTEGER, " +
                            "`frequency` INTEGER,  `method` INTEGER, `googleAuthKey` TEXT, `frequencyExpireDate` TEXT)"
                )
            }

        }

        fun getInstance(context: Context): AppDatabase? {
            if (INSTANCE == null) {
                synchronized(AppDatabase::class) {
                    // Re-check under the lock so concurrent callers share one instance
                    if (INSTANCE == null) {
                        // applicationContext keeps the long-lived database from holding an
                        // Activity or other short-lived context.
                        INSTANCE = Room.databaseBuilder(context.applicationContext,
                            AppDatabase::class.java, "myDB.db")
                            .addMigrations(MIGRATION_1_2,MIGRATION_2_3,MIGRATION_3_4,MIGRATION_4_5)
                            .build()
                    }
                }
            }
            return INSTANCE
        }

        /**
         * Closes the database and drops the reference. The next getInstance call builds a new
         * database object.
         */
        fun destroyInstance() {
            INSTANCE?.close()
            INSTANCE = null
        }
    }

}
