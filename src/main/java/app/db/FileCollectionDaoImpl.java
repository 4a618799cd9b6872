/*
 * Stores CalLogEntity objects as rows of the file_collection table, writing the entity's key into
 * taskId and fileInfoListJson into fileList, through the Room database given to the constructor.
 * Writes go through a prebuilt insert adapter or a shared compiled delete statement, each inside
 * its own transaction. Reads bind their arguments into a pooled RoomSQLiteQuery, open a cursor,
 * find each column by name and rebuild entities with the two-argument constructor. Cursors and
 * statements are released in finally blocks, so pooled objects go back even when a query throws.
 * The two distribution queries select rows through a subquery on the task_info table.
 */
package app.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import diagnostics.model.CalLogEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each method either runs one statement in a transaction or copies cursor rows into new
 * CalLogEntity objects.
 */
@SuppressWarnings("unchecked")
public final class FileCollectionDaoImpl extends FileCollectionDao {
  /**
   * Source of transactions, cursors and the invalidation tracker that observeAll relies on.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter<CalLogEntity> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<CalLogEntity> deletionAdapter;

  private final SharedSQLiteStatement deleteStatement;

  public FileCollectionDaoImpl(final RoomDatabase database) {
    this.database = database;
    // Built once per DAO so the INSERT OR REPLACE statement is compiled and reused; a row whose
    // key conflicts is replaced instead of raising an error.
    this.insertionAdapter = new EntityInsertionAdapter<CalLogEntity>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `file_collection` (`taskId`,`fileList`) VALUES (?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final CalLogEntity value) {
        // Parameter positions follow the column list in the query: 1 is taskId and 2 is fileList.
        // A null field is bound as SQL NULL instead of being passed to bindString.
        if (value.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.key);
        }
        if (value.fileInfoListJson == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.fileInfoListJson);
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<CalLogEntity>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `file_collection` WHERE `taskId` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final CalLogEntity value) {
        if (value.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.key);
        }
      }
    };
    // One compiled DELETE shared by deleteByTaskId calls; acquire hands it out and release returns
    // it for the next call.
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM file_collection WHERE taskId = ?";
        return query;
      }
    };
  }

  @Override
  public void deleteByTaskId(final String taskId) {
    // Room's check that this blocking call is not made while a suspending (coroutine) transaction
    // is in progress.
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = deleteStatement.acquire();
    if (taskId == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, taskId);
    }
    // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction rolls
    // the delete back.
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Released after endTransaction in the same finally block, so the shared statement returns
      // to the pool on success and on failure.
      deleteStatement.release(stmt);
    }
  }

  @Override
  public CalLogEntity getByTaskId(final String taskId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM file_collection WHERE taskId = ?", 1);
    // A null taskId is bound as NULL; since taskId = NULL is never true in SQL, no row matches and
    // the method returns null.
    if (taskId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, taskId);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Columns are found by name because SELECT * fixes no column order; a missing column makes
      // the lookup throw.
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfFileList = CursorUtil.getColumnIndexOrThrow(_cursor, "fileList");
      final CalLogEntity _result;
      // Only the first row is read; an empty cursor gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpFileList;
        if (_cursor.isNull(_cursorIndexOfFileList)) {
          _tmpFileList = null;
        } else {
          _tmpFileList = _cursor.getString(_cursorIndexOfFileList);
        }
        _result = new CalLogEntity(_tmpTaskId,_tmpFileList);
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
  public long insert(final CalLogEntity calLogEntity) {
    long _result;
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // insertAndReturnId returns the SQLite row id of the written row; the whole insert commits
      // or rolls back as one transaction.
      _result = insertionAdapter.insertAndReturnId(calLogEntity);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return _result;
  }

  @Override
  public List<CalLogEntity> getDistribution2Collections() {
    // Only rows whose taskId appears in task_info with distributionType 2 are returned; a row
    // without a matching task_info entry, or with a null taskId, is left out.
    final String _sql = "SELECT * FROM file_collection WHERE taskId IN (SELECT taskId FROM task_info WHERE distributionType = 2)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfFileList = CursorUtil.getColumnIndexOrThrow(_cursor, "fileList");
      // Sized to the row count so the list does not grow while rows are copied.
      final List<CalLogEntity> _result = new ArrayList<CalLogEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CalLogEntity _item;
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpFileList;
        if (_cursor.isNull(_cursorIndexOfFileList)) {
          _tmpFileList = null;
        } else {
          _tmpFileList = _cursor.getString(_cursorIndexOfFileList);
        }
        _item = new CalLogEntity(_tmpTaskId,_tmpFileList);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CalLogEntity> getAll() {
    // Every row of the table, in the order SQLite returns them; each column is read with getString
    // directly.
    final String _sql = "SELECT * FROM file_collection";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfFileList = CursorUtil.getColumnIndexOrThrow(_cursor, "fileList");
      final List<CalLogEntity> _result = new ArrayList<CalLogEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new CalLogEntity(_cursor.getString(_cursorIndexOfTaskId), _cursor.getString(_cursorIndexOfFileList)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CalLogEntity> getDistribution1Collections() {
    // Same mapping as getDistribution2Collections with distributionType 1; a task with any other
    // type appears in neither list.
    final String _sql = "SELECT * FROM file_collection WHERE taskId IN (SELECT taskId FROM task_info WHERE distributionType = 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfFileList = CursorUtil.getColumnIndexOrThrow(_cursor, "fileList");
      final List<CalLogEntity> _result = new ArrayList<CalLogEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CalLogEntity _item;
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpFileList;
        if (_cursor.isNull(_cursorIndexOfFileList)) {
          _tmpFileList = null;
        } else {
          _tmpFileList = _cursor.getString(_cursorIndexOfFileList);
        }
        _item = new CalLogEntity(_tmpTaskId,_tmpFileList);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<CalLogEntity>> observeAll() {
    final String _sql = "SELECT * FROM file_collection";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData reruns the callable whenever the invalidation tracker sees a change to
    // file_collection, so observers get a new list after each insert or delete; false means the
    // query is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"file_collection"}, false, new Callable<List<CalLogEntity>>() {
      @Override
      public List<CalLogEntity> call() throws Exception {
        // Runs each time the LiveData recomputes, reusing the same bound statement for every run.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfFileList = CursorUtil.getColumnIndexOrThrow(_cursor, "fileList");
          final List<CalLogEntity> _result = new ArrayList<CalLogEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CalLogEntity _item;
            final String _tmpTaskId;
            if (_cursor.isNull(_cursorIndexOfTaskId)) {
              _tmpTaskId = null;
            } else {
              _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
            }
            final String _tmpFileList;
            if (_cursor.isNull(_cursorIndexOfFileList)) {
              _tmpFileList = null;
            } else {
              _tmpFileList = _cursor.getString(_cursorIndexOfFileList);
            }
            _item = new CalLogEntity(_tmpTaskId,_tmpFileList);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the statement must stay usable for later
          // reruns.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement goes back to the pool only when this callable is garbage collected, since
        // until then the LiveData may query again.
        _statement.release();
      }
    });
  }

  /**
   * No type converters are needed because both columns are plain strings.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
