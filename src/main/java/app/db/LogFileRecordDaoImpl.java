/*
 * Stores and reads AnrRecord rows in the log_file_record table through Room. Each record's four
 * string fields and its timestamp map to the columns fileId, filePath, logType, pkgNameAndVersion
 * and timeStampMillis. Writes use three helpers built once in the constructor: an
 * insert-or-replace adapter, a delete-by-fileId adapter for whole records, and a reusable
 * delete-by-fileId statement for a bare key. Each write runs in its own transaction that commits
 * only when the statement returns normally. Reads bind any argument to a pooled query, map the
 * cursor by column name, and release both cursor and query in finally.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import diagnostics.model.AnrRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class LogFileRecordDaoImpl extends AnrRecordDao {
    /**
     * The Room database that every adapter, statement and query here is bound to; its transaction
     * calls bracket every write in this class.
     */
    private final RoomDatabase database;
    /**
     * Writes a whole record with INSERT OR REPLACE. A row that clashes with the new one on a
     * uniqueness constraint is removed and replaced instead of failing the insert.
     */
    private final EntityInsertionAdapter<AnrRecord> insertionAdapter;
    /**
     * Deletes rows by the given record's fileId alone; the record's other fields play no part in
     * matching.
     */
    private final EntityDeletionOrUpdateAdapter<AnrRecord> deletionAdapter;
    /**
     * A compiled DELETE by fileId that is reused across calls, so each user must acquire it, bind
     * it, and release it afterwards.
     */
    private final SharedSQLiteStatement deleteByIdStatement;

    public LogFileRecordDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<AnrRecord>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `log_file_record` (`fileId`,`filePath`,`logType`,`pkgNameAndVersion`,`timeStampMillis`) VALUES (?,?,?,?,?)";
            }

            // Bind indices follow the INSERT column list: 1 fileId, 2 filePath, 3 logType, 4
            // pkgNameAndVersion, 5 timeStampMillis. Null strings are bound with bindNull because
            // bindString does not accept null.
            @Override
            public void bind(SupportSQLiteStatement statement, AnrRecord value) {
                if (value.fileId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.fileId);
                }
                if (value.filePath == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.filePath);
                }
                if (value.logType == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.logType);
                }
                if (value.pkgNameAndVersion == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.pkgNameAndVersion);
                }
                // timeStampMillis is a primitive long, so it has no null case and is always bound
                // as an integer.
                statement.bindLong(5, value.timeStampMillis);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<AnrRecord>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `log_file_record` WHERE `fileId` = ?";
            }

            // Only fileId is bound. A null fileId binds NULL, and because fileId = NULL is never
            // true in SQL, such a delete removes nothing and counts 0.
            @Override
            public void bind(SupportSQLiteStatement statement, AnrRecord value) {
                if (value.fileId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.fileId);
                }
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM log_file_record WHERE fileId = ?";
            }
        };
    }

    /**
     * Runs the inherited clearOldRecords as one transaction, so the database calls it makes commit
     * together or, if any throws, none of them does. setTransactionSuccessful is reached only when
     * super returns normally; endTransaction in finally then commits or rolls back.
     */
    @Override
    public void clearOldRecords(Context context) {
        this.database.beginTransaction();
        try {
            super.clearOldRecords(context);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns how many rows matched the record's fileId and were removed, 0 when none did.
     */
    @Override
    public int delete(AnrRecord anrRecord) {
        // Required before any blocking query or write on this database; it throws when called
        // inside a suspending Room transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            int total = 0 + this.deletionAdapter.handle(anrRecord);
            this.database.setTransactionSuccessful();
            return total;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Deletes by a bare fileId string through the shared statement instead of an entity adapter,
     * and returns the affected row count.
     */
    @Override
    public int deleteByKey(String fileId) {
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction starts. The release in
        // finally hands it back even when the delete throws, so the next caller can reuse it.
        SupportSQLiteStatement stmt = this.deleteByIdStatement.acquire();
        if (fileId == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, fileId);
        }
        this.database.beginTransaction();
        try {
            // executeUpdateDelete gives the number of rows changed; for example, two rows sharing
            // the fileId give 2, and no matching row gives 0.
            int executeUpdateDelete = stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return executeUpdateDelete;
        } finally {
            this.database.endTransaction();
            this.deleteByIdStatement.release(stmt);
        }
    }

    /**
     * Deletes each listed record by its fileId inside one transaction, so a failure on any element
     * also rolls back the deletions already done for earlier ones. The per-row counts are not
     * returned.
     */
    @Override
    public void deleteAll(List<AnrRecord> records) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {

            this.deletionAdapter.handleMultiple(records);

            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the SQLite row id of the newly written row from insertAndReturnId. Under REPLACE the
     * clashing row is removed first, so the id belongs to the new row.
     */
    @Override
    public long insert(AnrRecord record) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            long insert = this.insertionAdapter.insertAndReturnId(record);
            this.database.setTransactionSuccessful();
            return insert;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns every record with the oldest timeStampMillis first; stored timestamps 300, 100 and
     * 200 come back as 100, 200, 300. An empty table gives an empty list, not null.
     */
    @Override
    public List<AnrRecord> getAll() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM log_file_record ORDER BY timeStampMillis ASC", 0);
        this.database.assertNotSuspendingTransaction();
        // false means the cursor is not copied and null means no cancellation signal. The cursor
        // stays open until the finally block closes it, after which the pooled query is released.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Columns are looked up by name, so the mapping does not depend on the column order of
            // SELECT *. A missing column throws IllegalArgumentException.
            int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
            int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            int _cursorIndexOfLogType = CursorUtil.getColumnIndexOrThrow(_cursor, "logType");
            int _cursorIndexOfPkgNameAndVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgNameAndVersion");
            int _cursorIndexOfTimeStampMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStampMillis");
            // getCount only presizes the list; the loop still adds one item per row.
            List<AnrRecord> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                AnrRecord _item = new AnrRecord();
                // Each string column is checked with isNull first, so a NULL cell becomes a null
                // field.
                if (_cursor.isNull(_cursorIndexOfFileId)) {
                    _item.fileId = null;
                } else {
                    _item.fileId = _cursor.getString(_cursorIndexOfFileId);
                }
                if (_cursor.isNull(_cursorIndexOfFilePath)) {
                    _item.filePath = null;
                } else {
                    _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
                }
                if (_cursor.isNull(_cursorIndexOfLogType)) {
                    _item.logType = null;
                } else {
                    _item.logType = _cursor.getString(_cursorIndexOfLogType);
                }
                if (_cursor.isNull(_cursorIndexOfPkgNameAndVersion)) {
                    _item.pkgNameAndVersion = null;
                } else {
                    _item.pkgNameAndVersion = _cursor.getString(_cursorIndexOfPkgNameAndVersion);
                }
                _item.timeStampMillis = _cursor.getLong(_cursorIndexOfTimeStampMillis);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the record with this fileId, or null when no row matches. If several rows match,
     * only the first one the cursor yields is returned.
     */
    @Override
    public AnrRecord getByKey(String fileId) {
        AnrRecord anrRecord;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM log_file_record WHERE fileId =?", 1);
        // A null key binds NULL, and fileId = NULL never matches, so a null key always yields a
        // null result.
        if (fileId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, fileId);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
            int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            int _cursorIndexOfLogType = CursorUtil.getColumnIndexOrThrow(_cursor, "logType");
            int _cursorIndexOfPkgNameAndVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgNameAndVersion");
            int _cursorIndexOfTimeStampMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStampMillis");
            if (_cursor.moveToFirst()) {
                AnrRecord _result = new AnrRecord();
                if (_cursor.isNull(_cursorIndexOfFileId)) {
                    _result.fileId = null;
                } else {
                    _result.fileId = _cursor.getString(_cursorIndexOfFileId);
                }
                if (_cursor.isNull(_cursorIndexOfFilePath)) {
                    _result.filePath = null;
                } else {
                    _result.filePath = _cursor.getString(_cursorIndexOfFilePath);
                }
                if (_cursor.isNull(_cursorIndexOfLogType)) {
                    _result.logType = null;
                } else {
                    _result.logType = _cursor.getString(_cursorIndexOfLogType);
                }
                if (_cursor.isNull(_cursorIndexOfPkgNameAndVersion)) {
                    _result.pkgNameAndVersion = null;
                } else {
                    _result.pkgNameAndVersion = _cursor.getString(_cursorIndexOfPkgNameAndVersion);
                }
                _result.timeStampMillis = _cursor.getLong(_cursorIndexOfTimeStampMillis);
                anrRecord = _result;
            } else {
                anrRecord = null;
            }
            return anrRecord;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns all records whose logType equals the argument, in no stated order because the query
     * has no ORDER BY. When nothing matches, the result is an empty list. A null argument binds
     * NULL, which matches no row, so it also gives an empty list rather than the rows whose
     * logType is NULL.
     */
    @Override
    public List<AnrRecord> getAllByLogType(String logType) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM log_file_record WHERE logType =?", 1);
        if (logType == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, logType);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
            int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            int _cursorIndexOfLogType = CursorUtil.getColumnIndexOrThrow(_cursor, "logType");
            int _cursorIndexOfPkgNameAndVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgNameAndVersion");
            int _cursorIndexOfTimeStampMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStampMillis");
            List<AnrRecord> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                AnrRecord _item = new AnrRecord();
                if (_cursor.isNull(_cursorIndexOfFileId)) {
                    _item.fileId = null;
                } else {
                    _item.fileId = _cursor.getString(_cursorIndexOfFileId);
                }
                if (_cursor.isNull(_cursorIndexOfFilePath)) {
                    _item.filePath = null;
                } else {
                    _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
                }
                if (_cursor.isNull(_cursorIndexOfLogType)) {
                    _item.logType = null;
                } else {
                    _item.logType = _cursor.getString(_cursorIndexOfLogType);
                }
                if (_cursor.isNull(_cursorIndexOfPkgNameAndVersion)) {
                    _item.pkgNameAndVersion = null;
                } else {
                    _item.pkgNameAndVersion = _cursor.getString(_cursorIndexOfPkgNameAndVersion);
                }
                _item.timeStampMillis = _cursor.getLong(_cursorIndexOfTimeStampMillis);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * No type converters are needed, because every mapped field is read and written as a String or
     * a long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
