/*
 * Stores FileUploadCycle objects in the file_upload_cycle table with the columns fileId, status,
 * taskId, businessId, timeStamp and createTime, through the Room database given to the
 * constructor. Inserts use an INSERT OR REPLACE adapter, single deletes a shared compiled
 * statement and batch deletes an adapter that matches on fileId, each in its own transaction.
 * Reads bind arguments into a pooled query, find columns by name and rebuild entities with the
 * six-argument constructor. Cursors and statements are released in finally blocks so a failing
 * query does not hold pooled objects.
 */
package app.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import diagnostics.model.FileUploadCycle;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each method either runs statements inside a transaction or copies cursor rows into new
 * FileUploadCycle objects.
 */
@SuppressWarnings("unchecked")
public final class FileUploadCycleDaoImpl extends FileUploadCycleDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<FileUploadCycle> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<FileUploadCycle> deletionAdapter;

  private final SharedSQLiteStatement deleteStatement;

  public FileUploadCycleDaoImpl(final RoomDatabase database) {
    this.database = database;
    // Compiled once and reused by insert; a row whose key conflicts is replaced, not rejected.
    this.insertionAdapter = new EntityInsertionAdapter<FileUploadCycle>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `file_upload_cycle` (`fileId`,`status`,`taskId`,`businessId`,`timeStamp`,`createTime`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final FileUploadCycle value) {
        // Positions follow the column list: 1 fileId, 2 status, 3 taskId, 4 businessId, 5
        // timeStamp, 6 createTime. Absent strings are bound as NULL; status is widened from int
        // and always bound like the two long fields.
        if (value.fileId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.fileId);
        }
        statement.bindLong(2, value.status);
        if (value.taskId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.taskId);
        }
        if (value.businessId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.businessId);
        }
        statement.bindLong(5, value.timeStamp);
        statement.bindLong(6, value.createTime);
      }
    };
    // Used by deleteAll; only fileId is bound, so two cycles with the same fileId target the same
    // rows.
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<FileUploadCycle>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `file_upload_cycle` WHERE `fileId` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final FileUploadCycle value) {
        if (value.fileId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.fileId);
        }
      }
    };
    // One compiled DELETE shared by deleteByFileId calls through acquire and release.
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM file_upload_cycle WHERE fileId = ?";
        return query;
      }
    };
  }

  @Override
  public void deleteByFileId(final String fileId) {
    // Room's check that this blocking call is not made inside a suspending (coroutine)
    // transaction.
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = deleteStatement.acquire();
    if (fileId == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, fileId);
    }
    // A throw from executeUpdateDelete skips setTransactionSuccessful, so endTransaction rolls the
    // delete back.
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Returned to the pool after the transaction ends, on success and on failure alike.
      deleteStatement.release(stmt);
    }
  }

  @Override
  public void deleteAll(final List<FileUploadCycle> cycles) {
    // With an empty list no row is deleted and the transaction commits with no change.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Every cycle in the list whose fileId matches is removed. All rows go in one transaction.
      deletionAdapter.handleMultiple(cycles);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public FileUploadCycle getByFileId(final String fileId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM file_upload_cycle WHERE fileId = ?", 1);
    // A null fileId is bound as NULL, which fileId = NULL never matches, so the result is null.
    if (fileId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, fileId);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Looked up by name because SELECT * fixes no column order; a missing column makes the
      // lookup throw.
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final FileUploadCycle _result;
      // Only the first row is read; an empty cursor gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final int _tmpStatus;
        // Read with getInt to match the int field that insert binds as a long.
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpBusinessId;
        if (_cursor.isNull(_cursorIndexOfBusinessId)) {
          _tmpBusinessId = null;
        } else {
          _tmpBusinessId = _cursor.getString(_cursorIndexOfBusinessId);
        }
        final long _tmpTimeStamp;
        // timeStamp and createTime go straight into primitive longs, matching the bindLong writes.
        _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        // Arguments follow the constructor's order: fileId, status, taskId, businessId, timeStamp,
        // createTime.
        _result = new FileUploadCycle(_tmpFileId,_tmpStatus,_tmpTaskId,_tmpBusinessId,_tmpTimeStamp,_tmpCreateTime);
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
  public long insert(final FileUploadCycle cycle) {
    long _result;
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the SQLite row id of the written row; the write commits or rolls back as one
      // transaction.
      _result = insertionAdapter.insertAndReturnId(cycle);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return _result;
  }

  @Override
  public List<FileUploadCycle> getAll() {
    // Every row of the table, mapped the same way as getByFileId.
    final String _sql = "SELECT * FROM file_upload_cycle";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      // Sized to the row count so the list does not grow while rows are copied.
      final List<FileUploadCycle> _result = new ArrayList<FileUploadCycle>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileUploadCycle _item;
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpBusinessId;
        if (_cursor.isNull(_cursorIndexOfBusinessId)) {
          _tmpBusinessId = null;
        } else {
          _tmpBusinessId = _cursor.getString(_cursorIndexOfBusinessId);
        }
        final long _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item = new FileUploadCycle(_tmpFileId,_tmpStatus,_tmpTaskId,_tmpBusinessId,_tmpTimeStamp,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed since every column is a string or an integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
