/*
 * Runs the SQL for the recordings_info table and maps between its rows and RecordingInfo objects.
 * The constructor builds one statement holder for each write: insert, delete by id, update by id
 * and delete all. Each write method then runs its holder inside a transaction that commits only if
 * the statement did not throw. Reads bind their arguments into a pooled query, look up column
 * positions by name, and rebuild each record, turning 0/1 integers into booleans and stored
 * strings into File and HashMap values through RoomConverters. Each cursor and pooled query is
 * closed or released in a finally block.
 */
package com.syrovik.androidsdk.db.impl.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class IRoomRecordingInfoDao_Impl implements IRoomRecordingInfoDao {
  /**
   * The database that every statement and query here runs on; the adapters below are built on it
   * and share its transactions.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfRecordingInfo;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRecordingInfo;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfRecordingInfo;

  /**
   * A parameterless statement for deleteAll, acquired and released around each call so it can be
   * reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public IRoomRecordingInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecordingInfo = new EntityInsertionAdapter<RecordingInfo>(__db) {
      @Override
      public String createQuery() {
        // Placeholders follow the column list: 1 is the token, 2 to 5 are the four flags, 6 and 7
        // are file paths, 8 is the extra args and 9 is the id. OR REPLACE overwrites a row that
        // clashes on a uniqueness constraint instead of failing the insert, and nullif(?, 0)
        // stores NULL rather than 0 when the bound id is 0.
        return "INSERT OR REPLACE INTO `recordings_info`(`token`,`uploaded`,`verified`,`processed`,`failed`,`recording`,`coverShot`,`extraArgs`,`id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecordingInfo value) {
        // A null token is stored as SQL NULL rather than as a string.
        if (value.getToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getToken());
        }
        final int _tmp;
        // Flags are stored as integers, so true binds 1 and false binds 0; the readers below treat
        // any non-zero value as true.
        _tmp = value.isUploaded() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isVerified() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isProcessed() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isFailed() ? 1 : 0;
        stmt.bindLong(5, _tmp_3);
        // File columns hold the absolute path from fileToString, so a relative File is saved
        // resolved against the working directory, and a null File binds NULL.
        final String _tmp_4 = RoomConverters.fileToString(value.getRecording());
        if (_tmp_4 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_4);
        }
        final String _tmp_5 = RoomConverters.fileToString(value.getCoverShot());
        if (_tmp_5 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_5);
        }
        // Extra args are stored as the map's toString text, for example {a=1, b=2}, which
        // stringToMap parses back when the row is read.
        final String _tmp_6 = RoomConverters.mapToString(value.getExtraArgs());
        if (_tmp_6 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_6);
        }
        // An id of 0 becomes NULL through the nullif in the query above.
        stmt.bindLong(9, value.getId());
      }
    };
    this.__deletionAdapterOfRecordingInfo = new EntityDeletionOrUpdateAdapter<RecordingInfo>(__db) {
      @Override
      public String createQuery() {
        // Only the id selects the row: the record's other fields are ignored, and an id that
        // matches no row deletes nothing.
        return "DELETE FROM `recordings_info` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecordingInfo value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfRecordingInfo = new EntityDeletionOrUpdateAdapter<RecordingInfo>(__db) {
      @Override
      public String createQuery() {
        // There are ten placeholders: nine for SET, in the same column order as the insert, and a
        // tenth for WHERE. With OR REPLACE, if the new values clash with another row's uniqueness
        // constraint, that other row is removed and the update goes ahead.
        return "UPDATE OR REPLACE `recordings_info` SET `token` = ?,`uploaded` = ?,`verified` = ?,`processed` = ?,`failed` = ?,`recording` = ?,`coverShot` = ?,`extraArgs` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecordingInfo value) {
        if (value.getToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getToken());
        }
        final int _tmp;
        _tmp = value.isUploaded() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isVerified() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isProcessed() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isFailed() ? 1 : 0;
        stmt.bindLong(5, _tmp_3);
        final String _tmp_4 = RoomConverters.fileToString(value.getRecording());
        if (_tmp_4 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_4);
        }
        final String _tmp_5 = RoomConverters.fileToString(value.getCoverShot());
        if (_tmp_5 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_5);
        }
        final String _tmp_6 = RoomConverters.mapToString(value.getExtraArgs());
        if (_tmp_6 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_6);
        }
        // The same id fills both the SET placeholder and the WHERE placeholder, so an update never
        // moves a row to another id, and a record whose id matches no row changes nothing.
        stmt.bindLong(9, value.getId());
        stmt.bindLong(10, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row in the table is removed.
        final String _query = "DELETE FROM recordings_info";
        return _query;
      }
    };
  }

  @Override
  public void add(RecordingInfo info) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // rolls the write back; delete and update follow the same pattern.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecordingInfo.insert(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(RecordingInfo info) {
    __db.beginTransaction();
    try {
      // handle binds the id and executes; its affected-row count is discarded, so deleting a row
      // that is not there raises no error.
      __deletionAdapterOfRecordingInfo.handle(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(RecordingInfo info) {
    __db.beginTransaction();
    try {
      __updateAdapterOfRecordingInfo.handle(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released only after endTransaction,
    // inside the finally, so it returns to the shared holder even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public RecordingInfo get(String token) {
    // If several rows share a token, only the first row the query yields is read below.
    final String _sql = "SELECT * FROM recordings_info WHERE token = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null token binds NULL, and token = NULL matches no row in SQL, so get(null) returns null.
    if (token == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, token);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before any row is read; a missing column
      // makes getColumnIndexOrThrow throw, and the finally still closes the cursor.
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final int _cursorIndexOfUploaded = _cursor.getColumnIndexOrThrow("uploaded");
      final int _cursorIndexOfVerified = _cursor.getColumnIndexOrThrow("verified");
      final int _cursorIndexOfProcessed = _cursor.getColumnIndexOrThrow("processed");
      final int _cursorIndexOfFailed = _cursor.getColumnIndexOrThrow("failed");
      final int _cursorIndexOfRecording = _cursor.getColumnIndexOrThrow("recording");
      final int _cursorIndexOfCoverShot = _cursor.getColumnIndexOrThrow("coverShot");
      final int _cursorIndexOfExtraArgs = _cursor.getColumnIndexOrThrow("extraArgs");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final RecordingInfo _result;
      // With no matching row, moveToFirst is false and the method returns null, which
      // RecordingInfoDao's Maybe turns into an empty result.
      if(_cursor.moveToFirst()) {
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        final boolean _tmpUploaded;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUploaded);
        // Any non-zero stored value reads as true, so 1 gives true and 0 gives false.
        _tmpUploaded = _tmp != 0;
        final boolean _tmpVerified;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfVerified);
        _tmpVerified = _tmp_1 != 0;
        final boolean _tmpProcessed;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_2 != 0;
        final boolean _tmpFailed;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfFailed);
        _tmpFailed = _tmp_3 != 0;
        final File _tmpRecording;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfRecording);
        _tmpRecording = RoomConverters.stringToFile(_tmp_4);
        final File _tmpCoverShot;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfCoverShot);
        _tmpCoverShot = RoomConverters.stringToFile(_tmp_5);
        final HashMap<String, String> _tmpExtraArgs;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfExtraArgs);
        // A NULL or empty column comes back as a null map, while a map saved as {} comes back as
        // an empty map.
        _tmpExtraArgs = RoomConverters.stringToMap(_tmp_6);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result = new RecordingInfo(_tmpId,_tmpToken,_tmpUploaded,_tmpVerified,_tmpProcessed,_tmpFailed,_tmpRecording,_tmpCoverShot,_tmpExtraArgs);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether or not reading threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RecordingInfo getFirst() {
    // LIMIT 1 has no ORDER BY here, so which row counts as first is left to SQLite and is not
    // guaranteed to be the oldest row or the lowest id.
    final String _sql = "SELECT * FROM recordings_info LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final int _cursorIndexOfUploaded = _cursor.getColumnIndexOrThrow("uploaded");
      final int _cursorIndexOfVerified = _cursor.getColumnIndexOrThrow("verified");
      final int _cursorIndexOfProcessed = _cursor.getColumnIndexOrThrow("processed");
      final int _cursorIndexOfFailed = _cursor.getColumnIndexOrThrow("failed");
      final int _cursorIndexOfRecording = _cursor.getColumnIndexOrThrow("recording");
      final int _cursorIndexOfCoverShot = _cursor.getColumnIndexOrThrow("coverShot");
      final int _cursorIndexOfExtraArgs = _cursor.getColumnIndexOrThrow("extraArgs");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final RecordingInfo _result;
      // An empty table leaves moveToFirst false, so the method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        final boolean _tmpUploaded;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUploaded);
        _tmpUploaded = _tmp != 0;
        final boolean _tmpVerified;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfVerified);
        _tmpVerified = _tmp_1 != 0;
        final boolean _tmpProcessed;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_2 != 0;
        final boolean _tmpFailed;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfFailed);
        _tmpFailed = _tmp_3 != 0;
        final File _tmpRecording;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfRecording);
        _tmpRecording = RoomConverters.stringToFile(_tmp_4);
        final File _tmpCoverShot;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfCoverShot);
        _tmpCoverShot = RoomConverters.stringToFile(_tmp_5);
        final HashMap<String, String> _tmpExtraArgs;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfExtraArgs);
        _tmpExtraArgs = RoomConverters.stringToMap(_tmp_6);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result = new RecordingInfo(_tmpId,_tmpToken,_tmpUploaded,_tmpVerified,_tmpProcessed,_tmpFailed,_tmpRecording,_tmpCoverShot,_tmpExtraArgs);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RecordingInfo> getAll() {
    final String _sql = "SELECT * FROM recordings_info";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final int _cursorIndexOfUploaded = _cursor.getColumnIndexOrThrow("uploaded");
      final int _cursorIndexOfVerified = _cursor.getColumnIndexOrThrow("verified");
      final int _cursorIndexOfProcessed = _cursor.getColumnIndexOrThrow("processed");
      final int _cursorIndexOfFailed = _cursor.getColumnIndexOrThrow("failed");
      final int _cursorIndexOfRecording = _cursor.getColumnIndexOrThrow("recording");
      final int _cursorIndexOfCoverShot = _cursor.getColumnIndexOrThrow("coverShot");
      final int _cursorIndexOfExtraArgs = _cursor.getColumnIndexOrThrow("extraArgs");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      // The list is sized to the row count, and an empty table gives an empty list, never null.
      final List<RecordingInfo> _result = new ArrayList<RecordingInfo>(_cursor.getCount());
      // The cursor starts before the first row, so the first moveToNext lands on row one and the
      // loop stops after the last row.
      while(_cursor.moveToNext()) {
        final RecordingInfo _item;
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        final boolean _tmpUploaded;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUploaded);
        _tmpUploaded = _tmp != 0;
        final boolean _tmpVerified;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfVerified);
        _tmpVerified = _tmp_1 != 0;
        final boolean _tmpProcessed;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfProcessed);
        _tmpProcessed = _tmp_2 != 0;
        final boolean _tmpFailed;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfFailed);
        _tmpFailed = _tmp_3 != 0;
        final File _tmpRecording;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfRecording);
        _tmpRecording = RoomConverters.stringToFile(_tmp_4);
        final File _tmpCoverShot;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfCoverShot);
        _tmpCoverShot = RoomConverters.stringToFile(_tmp_5);
        final HashMap<String, String> _tmpExtraArgs;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfExtraArgs);
        _tmpExtraArgs = RoomConverters.stringToMap(_tmp_6);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item = new RecordingInfo(_tmpId,_tmpToken,_tmpUploaded,_tmpVerified,_tmpProcessed,_tmpFailed,_tmpRecording,_tmpCoverShot,_tmpExtraArgs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    // COUNT(id) counts rows whose id is not NULL and always yields one result row, so the 0
    // fallback is reached only if the cursor comes back empty.
    final String _sql = "SELECT COUNT(id) FROM recordings_info";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
