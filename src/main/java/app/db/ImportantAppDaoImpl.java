/*
 * Stores ImportantApp objects in the important_app table, keyed in every delete and lookup by
 * pkgNameAndVersion, through the Room database given to the constructor. Single-statement
 * operations each run in their own transaction. countAnrCrashes and clearExpired wrap the base
 * class's multi-step logic in one outer transaction, so the insert or delete they trigger nests
 * inside it and commits or rolls back with it. Reads create each ImportantApp with the no-argument
 * constructor and assign its public fields from columns found by name.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import diagnostics.model.ImportantApp;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each method either runs statements inside a transaction or fills new ImportantApp objects from
 * cursor rows.
 */
@SuppressWarnings("unchecked")
public final class ImportantAppDaoImpl extends ImportantAppDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<ImportantApp> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<ImportantApp> deletionAdapter;

  public ImportantAppDaoImpl(final RoomDatabase database) {
    this.database = database;
    // Binds in the order pkgNameAndVersion, endTime, startTime, pkgName, versionName, versionCode;
    // the longs are always bound, absent strings as NULL.
    this.insertionAdapter = new EntityInsertionAdapter<ImportantApp>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `important_app` (`pkgNameAndVersion`,`endTime`,`startTime`,`pkgName`,`versionName`,`versionCode`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ImportantApp value) {
        if (value.pkgNameAndVersion == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.pkgNameAndVersion);
        }
        statement.bindLong(2, value.endTime);
        statement.bindLong(3, value.startTime);
        if (value.pkgName == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.pkgName);
        }
        if (value.versionName == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.versionName);
        }
        statement.bindLong(6, value.versionCode);
      }
    };
    // Used by deleteAll; rows are matched by pkgNameAndVersion alone and the other fields of the
    // given objects are ignored.
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ImportantApp>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `important_app` WHERE `pkgNameAndVersion` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ImportantApp value) {
        if (value.pkgNameAndVersion == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.pkgNameAndVersion);
        }
      }
    };
  }

  @Override
  public long countAnrCrashes(final ImportantApp importantApp, final Context context) {
    long _result;
    // The base method inserts and then counts ANR records. The insert's own transaction nests
    // inside this one, so if the counting step throws, the insert is rolled back as well.
    database.beginTransaction();
    try {
      _result = super.countAnrCrashes(importantApp,context);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return _result;
  }

  @Override
  public boolean exists(final String pkgNameAndVersion) {
    // COUNT(*) > 0 yields exactly one row holding 1 or 0; the moveToFirst fallback covers only an
    // empty cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) > 0 FROM important_app WHERE pkgNameAndVersion =?", 1);
    // A null key is bound as NULL, which never equals any row, so the count is 0 and the result is
    // false.
    if (pkgNameAndVersion == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, pkgNameAndVersion);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        // For example, one stored row with this key makes the column 1 and the result true.
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clearExpired(final long endTime) {
    // getExpired and deleteAll run in one transaction, so the rows deleted are the rows just read.
    // deleteAll's own transaction nests inside this one.
    database.beginTransaction();
    try {
      super.clearExpired(endTime);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int deleteAll(final List<ImportantApp> importantApps) {
    int _total = 0;
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // handleMultiple runs the delete once per object and returns the summed count; three apps of
      // which two are stored give 2.
      _total +=deletionAdapter.handleMultiple(importantApps);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return _total;
  }

  @Override
  public long insert(final ImportantApp importantApp) {
    long _result;
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the SQLite row id of the written row; countAnrCrashes reads a negative value as a
      // failed insert and returns 0.
      _result = insertionAdapter.insertAndReturnId(importantApp);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return _result;
  }

  @Override
  public List<ImportantApp> getAll() {
    // Every row of the table, with the same field mapping as getExpired.
    final String _sql = "SELECT * FROM important_app";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfPkgNameAndVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgNameAndVersion");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
      final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "versionCode");
      final List<ImportantApp> _result = new ArrayList<ImportantApp>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImportantApp _item;
        // Filled field by field after the no-argument constructor instead of through a constructor
        // with arguments.
        _item = new ImportantApp();
        if (_cursor.isNull(_cursorIndexOfPkgNameAndVersion)) {
          _item.pkgNameAndVersion = null;
        } else {
          _item.pkgNameAndVersion = _cursor.getString(_cursorIndexOfPkgNameAndVersion);
        }
        // endTime, startTime and versionCode go straight into primitive longs.
        _item.endTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
        if (_cursor.isNull(_cursorIndexOfPkgName)) {
          _item.pkgName = null;
        } else {
          _item.pkgName = _cursor.getString(_cursorIndexOfPkgName);
        }
        if (_cursor.isNull(_cursorIndexOfVersionName)) {
          _item.versionName = null;
        } else {
          _item.versionName = _cursor.getString(_cursorIndexOfVersionName);
        }
        _item.versionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ImportantApp> getExpired(final long endTime) {
    // Inclusive bound: AnrRecordDao.clearOldRecords reaches this through clearExpired with the
    // current time in milliseconds, so with an argument of 1000 a row with endTime 1000 counts as
    // expired and one with 1001 stays.
    final String _sql = "SELECT * FROM important_app WHERE endTime <=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, endTime);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfPkgNameAndVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgNameAndVersion");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
      final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "versionCode");
      final List<ImportantApp> _result = new ArrayList<ImportantApp>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ImportantApp _item;
        _item = new ImportantApp();
        if (_cursor.isNull(_cursorIndexOfPkgNameAndVersion)) {
          _item.pkgNameAndVersion = null;
        } else {
          _item.pkgNameAndVersion = _cursor.getString(_cursorIndexOfPkgNameAndVersion);
        }
        _item.endTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
        if (_cursor.isNull(_cursorIndexOfPkgName)) {
          _item.pkgName = null;
        } else {
          _item.pkgName = _cursor.getString(_cursorIndexOfPkgName);
        }
        if (_cursor.isNull(_cursorIndexOfVersionName)) {
          _item.versionName = null;
        } else {
          _item.versionName = _cursor.getString(_cursorIndexOfVersionName);
        }
        _item.versionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed since every column is a string or a long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
