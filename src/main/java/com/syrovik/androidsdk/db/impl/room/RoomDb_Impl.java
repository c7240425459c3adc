/*
 * Builds the queue database's SQLite open helper by hand, in the form Room generates. On first
 * open it creates recordings_info and Room's master table, which holds the identity hash. On every
 * open it checks the live table against the expected columns and starts the invalidation tracker.
 * The single DAO is created lazily and shared, and clearAllTables empties the table and reclaims
 * its space.
 */
package com.syrovik.androidsdk.db.impl.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written by hand in the form Room generates (Room's processor never sees the SDK's sources): the
 * recordings_info table, its schema check and the DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDb_Impl extends RoomDb {
  // Written into room_master_table when the tables are created; RoomOpenHelper compares the stored
  // value with this one on every later open.
  private static final String IDENTITY_HASH = "5b0c1e0b6f2d4c47a2c1e9d8f7a6b5c4";

  // Volatile, so the unlocked read in recordingInfoDao sees a DAO fully built by another thread.
  private volatile IRoomRecordingInfoDao _iRoomRecordingInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 1; the same hash is passed as both the identity and the legacy hash.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // The column types and NOT NULL flags here must agree with the TableInfo built in
        // onValidateSchema, or every open fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `recordings_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `token` TEXT, `uploaded` INTEGER NOT NULL, `verified` INTEGER NOT NULL, `processed` INTEGER NOT NULL, `failed` INTEGER NOT NULL, `recording` TEXT, `coverShot` TEXT, `extraArgs` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room reads the hash back from the single row with this fixed id.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `recordings_info`");
        // Callbacks learn that the table was dropped; the list is null when none were registered.
        final List<? extends Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List<? extends Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is set first, so the tracker setup and the callbacks that follow can use the
        // open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(9);
        // The arguments are name, type, not-null, position in the primary key (1 for id, 0
        // otherwise), default value and origin; the not-null columns are exactly the primitive
        // fields.
        _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("verified", new TableInfo.Column("verified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("processed", new TableInfo.Column("processed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("failed", new TableInfo.Column("failed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("recording", new TableInfo.Column("recording", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("coverShot", new TableInfo.Column("coverShot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("extraArgs", new TableInfo.Column("extraArgs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected, so an index added to the live table would fail
        // the comparison.
        final TableInfo _info = new TableInfo("recordings_info", _columns,
                new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(db, "recordings_info");
        // Any difference in columns, foreign keys or indices gives an invalid result carrying both
        // descriptions, and RoomOpenHelper then throws instead of opening.
        if (!_info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "recordings_info(com.syrovik.androidsdk.db.impl.room.models.RecordingInfo).\n"
                  + " Expected:\n" + _info + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file is named by config.name; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so recordings_info is the only observed table.
    return new InvalidationTracker(this, new HashMap<String, String>(0),
            new HashMap<String, Set<String>>(0), "recordings_info");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If setTransactionSuccessful is not reached, endTransaction in the finally block rolls the
      // delete back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `recordings_info`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint moves the committed delete into the main file before VACUUM rebuilds
      // it and frees the pages.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped while the caller still holds
      // one open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    return new HashMap<Class<?>, List<Class<?>>>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public IRoomRecordingInfoDao recordingInfoDao() {
    // Once the DAO exists, the fast path returns without locking; the second check inside the lock
    // keeps two threads from each building one.
    if (_iRoomRecordingInfoDao != null) {
      return _iRoomRecordingInfoDao;
    } else {
      synchronized(this) {
        if(_iRoomRecordingInfoDao == null) {
          _iRoomRecordingInfoDao = new IRoomRecordingInfoDao_Impl(this);
        }
        return _iRoomRecordingInfoDao;
      }
    }
  }
}
