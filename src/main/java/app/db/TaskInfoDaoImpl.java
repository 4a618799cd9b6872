/*
 * Stores and reads CalFileEntity rows in the task_info table through Room, across eight columns:
 * taskData, taskId, businessId, dataType, distributionType, taskExpiredTime, timeMillis and state.
 * Writes use four helpers made once in the constructor: insert-or-replace, delete by taskId,
 * full-row update by taskId, and a reusable delete-by-id statement. Each write runs in its own
 * transaction. Reads bind any argument to a pooled query, map rows by column name through the
 * six-argument CalFileEntity constructor plus two field assignments, and release cursor and query
 * in finally. getAllTasksLive instead keeps its query and re-runs it whenever task_info changes.
 */
package app.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import diagnostics.model.CalFileEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class TaskInfoDaoImpl extends TaskInfoDao {
    /**
     * Room database that every adapter, statement and query in this class is bound to.
     */
    private final RoomDatabase database;
    /**
     * INSERT OR REPLACE adapter: a task that clashes with an existing row on a uniqueness
     * constraint replaces that row instead of throwing.
     */
    private final EntityInsertionAdapter<CalFileEntity> insertionAdapter;
    /**
     * Deletes by the entity's taskId alone; the entity's other fields are ignored for matching.
     */
    private final EntityDeletionOrUpdateAdapter<CalFileEntity> deletionAdapter;
    /**
     * Rewrites all eight columns of the row whose taskId equals the entity's taskId.
     */
    private final EntityDeletionOrUpdateAdapter<CalFileEntity> updateAdapter;
    /**
     * Compiled DELETE by taskId that is shared across calls, so each acquire must be paired with a
     * release.
     */
    private final SharedSQLiteStatement deleteByIdStatement;

    public TaskInfoDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<CalFileEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `task_info` (`taskData`,`taskId`,`businessId`,`dataType`,`distributionType`,`taskExpiredTime`,`timeMillis`,`state`) VALUES (?,?,?,?,?,?,?,?)";
            }

            // Bind indices follow the INSERT column list: 1 taskData, 2 taskId, 3 to 8 businessId,
            // dataType, distributionType, taskExpiredTime, timeMillis and state. Only the two
            // strings have a null case and are bound as NULL.
            @Override
            public void bind(SupportSQLiteStatement statement, CalFileEntity value) {
                if (value.taskData == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.taskData);
                }
                if (value.taskId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.taskId);
                }
                statement.bindLong(3, value.businessId);
                statement.bindLong(4, value.dataType);
                statement.bindLong(5, value.distributionType);
                statement.bindLong(6, value.taskExpiredTime);
                statement.bindLong(7, value.timeMillis);
                statement.bindLong(8, value.state);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<CalFileEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `task_info` WHERE `taskId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CalFileEntity value) {
                if (value.taskId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.taskId);
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<CalFileEntity>(__db) {
            @Override
            public String createQuery() {
                // The bind indices 1 to 8 follow the SET columns, and 9 is the taskId of the WHERE.
                return "UPDATE OR ABORT `task_info` SET `taskData` = ?,`taskId` = ?,`businessId` = ?,`dataType` = ?,`distributionType` = ?,`taskExpiredTime` = ?,`timeMillis` = ?,`state` = ? WHERE `taskId` = ?";
            }

            // Binds the new values to 1 to 8 and the same taskId again to 9. The row is found by
            // its taskId and the key is written back unchanged, so this adapter cannot move a row
            // to a different taskId.
            @Override
            public void bind(SupportSQLiteStatement statement, CalFileEntity value) {
                if (value.taskData == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.taskData);
                }
                if (value.taskId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.taskId);
                }
                statement.bindLong(3, value.businessId);
                statement.bindLong(4, value.dataType);
                statement.bindLong(5, value.distributionType);
                statement.bindLong(6, value.taskExpiredTime);
                statement.bindLong(7, value.timeMillis);
                statement.bindLong(8, value.state);
                // A null taskId binds NULL to the WHERE, which matches no row, so the update
                // changes nothing and counts 0.
                if (value.taskId == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.taskId);
                }
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM task_info WHERE taskId = ?";
            }
        };
    }

    /**
     * Wraps the inherited read-then-delete in one transaction, so the rows getExpiredTasks finds
     * are the rows deleteTasks removes. A failure part-way rolls back every deletion. The
     * transaction that deleteTasks opens is nested inside this one, and nothing commits until this
     * outer endTransaction runs after setTransactionSuccessful.
     */
    @Override
    public void deleteExpired(long currentTime) {
        this.database.beginTransaction();
        try {
            super.deleteExpired(currentTime);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns how many rows matched the taskId and were rewritten, 0 when no row has it. With OR
     * ABORT, a constraint violation throws; because that happens before setTransactionSuccessful,
     * the table is left unchanged.
     */
    @Override
    public int updateTask(CalFileEntity info) {
        // Required before any blocking query or write on this database; it throws when called
        // inside a suspending Room transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            int total = 0 + this.updateAdapter.handle(info);
            this.database.setTransactionSuccessful();
            return total;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Removes rows by a bare taskId through the shared statement. The row count from
     * executeUpdateDelete is dropped, so callers cannot tell whether a row existed.
     */
    @Override
    public void deleteTaskById(String taskId) {
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction begins. It is released in
        // finally even if the delete throws, so the shared statement is never left checked out.
        SupportSQLiteStatement stmt = this.deleteByIdStatement.acquire();
        if (taskId == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, taskId);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByIdStatement.release(stmt);
        }
    }

    /**
     * Deletes each entity by its taskId in one transaction, so a failure on a later element also
     * undoes the earlier deletions. An empty list commits a transaction that changes nothing.
     */
    @Override
    public void deleteTasks(List<CalFileEntity> tasks) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handleMultiple(tasks);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the task with this taskId, or null when no row matches. A null taskId binds NULL,
     * which never matches, so it also gives null. Only the first row the cursor yields is read.
     */
    @Override
    public CalFileEntity getTaskById(String taskId) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM task_info WHERE taskId = ?", 1);
        if (taskId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, taskId);
        }
        this.database.assertNotSuspendingTransaction();
        // false means the cursor is not copied and null means no cancellation signal; the cursor
        // stays open until the finally block closes it.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Columns are looked up by name, so the mapping holds whatever column order SELECT *
            // returns. A missing column throws IllegalArgumentException.
            int _cursorIndexOfTaskData = CursorUtil.getColumnIndexOrThrow(_cursor, "taskData");
            int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
            int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
            int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
            int _cursorIndexOfDistributionType = CursorUtil.getColumnIndexOrThrow(_cursor, "distributionType");
            int _cursorIndexOfTaskExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "taskExpiredTime");
            int _cursorIndexOfTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMillis");
            int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            // Stays null when moveToFirst finds no row, which is how the no-match case reaches the
            // caller.
            CalFileEntity _result = null;
            if (_cursor.moveToFirst()) {
                String _tmpTaskData;
                if (_cursor.isNull(_cursorIndexOfTaskData)) {
                    _tmpTaskData = null;
                } else {
                    _tmpTaskData = _cursor.getString(_cursorIndexOfTaskData);
                }
                String _tmpTaskId;
                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                    _tmpTaskId = null;
                } else {
                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                }
                int _tmpBusinessId = _cursor.getInt(_cursorIndexOfBusinessId);
                int _tmpDataType = _cursor.getInt(_cursorIndexOfDataType);
                int _tmpDistributionType = _cursor.getInt(_cursorIndexOfDistributionType);
                // The constructor takes taskId first and taskData third, an order that differs
                // from the table's columns, so each argument here is matched by name. timeMillis
                // and state are not constructor parameters, so they are assigned from the row
                // afterwards, replacing whatever the constructor left in them.
                _result = new CalFileEntity(_tmpTaskId, _tmpBusinessId, _tmpTaskData, _tmpDataType, _tmpDistributionType, _cursor.getLong(_cursorIndexOfTaskExpiredTime));
                _result.timeMillis = _cursor.getLong(_cursorIndexOfTimeMillis);
                _result.state = _cursor.getInt(_cursorIndexOfState);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the SQLite row id of the newly written row. Under REPLACE a clashing row is removed
     * first, so the id belongs to the new row.
     */
    @Override
    public long insertTask(CalFileEntity info) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            long insert = this.insertionAdapter.insertAndReturnId(info);
            this.database.setTransactionSuccessful();
            return insert;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the rows with dataType 0 and distributionType 1, in no stated order; when nothing
     * matches, the result is an empty list.
     */
    @Override
    public List<CalFileEntity> getBroadcastTasks() {
        // The query has no placeholders, so it is acquired with an argument count of 0 and nothing
        // is bound.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM task_info WHERE dataType = 0 AND distributionType = 1", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfTaskData = CursorUtil.getColumnIndexOrThrow(_cursor, "taskData");
            int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
            int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
            int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
            int _cursorIndexOfDistributionType = CursorUtil.getColumnIndexOrThrow(_cursor, "distributionType");
            int _cursorIndexOfTaskExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "taskExpiredTime");
            int _cursorIndexOfTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMillis");
            int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            // i holds the same timeMillis index and is what the loop reads timeMillis through.
            int i = _cursorIndexOfTimeMillis;
            List<CalFileEntity> _result = new ArrayList<>(_cursor.getCount());
            // Each row is mapped as in getTaskById: NULL strings become null, the three int
            // columns are read with getInt, and timeMillis and state are assigned after
            // construction.
            while (_cursor.moveToNext()) {
                String _tmpTaskData;
                if (_cursor.isNull(_cursorIndexOfTaskData)) {
                    _tmpTaskData = null;
                } else {
                    _tmpTaskData = _cursor.getString(_cursorIndexOfTaskData);
                }
                String _tmpTaskId;
                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                    _tmpTaskId = null;
                } else {
                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                }
                int _tmpBusinessId = _cursor.getInt(_cursorIndexOfBusinessId);
                int _tmpDataType = _cursor.getInt(_cursorIndexOfDataType);
                int _tmpDistributionType = _cursor.getInt(_cursorIndexOfDistributionType);
                CalFileEntity _item = new CalFileEntity(_tmpTaskId, _tmpBusinessId, _tmpTaskData, _tmpDataType, _tmpDistributionType, _cursor.getLong(_cursorIndexOfTaskExpiredTime));
                _item.timeMillis = _cursor.getLong(i);
                _item.state = _cursor.getInt(_cursorIndexOfState);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same as getBroadcastTasks, except that distributionType must be 2. For rows with (dataType,
     * distributionType) of (0,1), (0,2) and (1,2), only (0,2) is returned.
     */
    @Override
    public List<CalFileEntity> getDistributedTasks() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM task_info WHERE dataType = 0 AND distributionType = 2", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfTaskData = CursorUtil.getColumnIndexOrThrow(_cursor, "taskData");
            int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
            int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
            int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
            int _cursorIndexOfDistributionType = CursorUtil.getColumnIndexOrThrow(_cursor, "distributionType");
            int _cursorIndexOfTaskExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "taskExpiredTime");
            int _cursorIndexOfTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMillis");
            int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            int i = _cursorIndexOfTimeMillis;
            List<CalFileEntity> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                String _tmpTaskData;
                if (_cursor.isNull(_cursorIndexOfTaskData)) {
                    _tmpTaskData = null;
                } else {
                    _tmpTaskData = _cursor.getString(_cursorIndexOfTaskData);
                }
                String _tmpTaskId;
                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                    _tmpTaskId = null;
                } else {
                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                }
                int _tmpBusinessId = _cursor.getInt(_cursorIndexOfBusinessId);
                int _tmpDataType = _cursor.getInt(_cursorIndexOfDataType);
                int _tmpDistributionType = _cursor.getInt(_cursorIndexOfDistributionType);
                CalFileEntity _item = new CalFileEntity(_tmpTaskId, _tmpBusinessId, _tmpTaskData, _tmpDataType, _tmpDistributionType, _cursor.getLong(_cursorIndexOfTaskExpiredTime));
                _item.timeMillis = _cursor.getLong(i);
                _item.state = _cursor.getInt(_cursorIndexOfState);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Keeps every row with dataType 1, whatever its distributionType. For the rows (0,1), (0,2)
     * and (1,2), only (1,2) comes back. Rows with dataType 0 are split between the two queries
     * above, and rows with any other value in either column are returned by none of the three.
     */
    @Override
    public List<CalFileEntity> getDataTasks() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM task_info WHERE dataType = 1", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfTaskData = CursorUtil.getColumnIndexOrThrow(_cursor, "taskData");
            int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
            int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
            int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
            int _cursorIndexOfDistributionType = CursorUtil.getColumnIndexOrThrow(_cursor, "distributionType");
            int _cursorIndexOfTaskExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "taskExpiredTime");
            int _cursorIndexOfTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMillis");
            int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            int i = _cursorIndexOfTimeMillis;
            List<CalFileEntity> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                String _tmpTaskData;
                if (_cursor.isNull(_cursorIndexOfTaskData)) {
                    _tmpTaskData = null;
                } else {
                    _tmpTaskData = _cursor.getString(_cursorIndexOfTaskData);
                }
                String _tmpTaskId;
                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                    _tmpTaskId = null;
                } else {
                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                }
                int _tmpBusinessId = _cursor.getInt(_cursorIndexOfBusinessId);
                int _tmpDataType = _cursor.getInt(_cursorIndexOfDataType);
                int _tmpDistributionType = _cursor.getInt(_cursorIndexOfDistributionType);
                CalFileEntity _item = new CalFileEntity(_tmpTaskId, _tmpBusinessId, _tmpTaskData, _tmpDataType, _tmpDistributionType, _cursor.getLong(_cursorIndexOfTaskExpiredTime));
                _item.timeMillis = _cursor.getLong(i);
                _item.state = _cursor.getInt(_cursorIndexOfState);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns a LiveData that runs the query when it is observed and again each time Room's
     * invalidation tracker reports a change to task_info. The result lists all tasks in ascending
     * timeMillis. The false argument means each run is not wrapped in a transaction.
     */
    @Override
    public LiveData<List<CalFileEntity>> getAllTasksLive() {
        // The pooled query is acquired once and reused by every run of the callable, so it is not
        // released at the end of a run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM task_info ORDER BY timeMillis ASC", 0);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"task_info"}, false, new Callable<List<CalFileEntity>>() {
            @Override
            public List<CalFileEntity> call() {
                // A fresh cursor is opened on each run and closed in finally, while the shared
                // query stays ready for the next run.
                Cursor _cursor = DBUtil.query(TaskInfoDaoImpl.this.database, _statement, false, null);
                try {
                    int _cursorIndexOfTaskData = CursorUtil.getColumnIndexOrThrow(_cursor, "taskData");
                    int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
                    int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
                    int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
                    int _cursorIndexOfDistributionType = CursorUtil.getColumnIndexOrThrow(_cursor, "distributionType");
                    int _cursorIndexOfTaskExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "taskExpiredTime");
                    int _cursorIndexOfTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMillis");
                    int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    int i = _cursorIndexOfTimeMillis;
                    List<CalFileEntity> _result = new ArrayList<>(_cursor.getCount());
                    // Rows are mapped as in getTaskById; an empty table gives an empty list for
                    // observers, not null.
                    while (_cursor.moveToNext()) {
                        String _tmpTaskData;
                        if (_cursor.isNull(_cursorIndexOfTaskData)) {
                            _tmpTaskData = null;
                        } else {
                            _tmpTaskData = _cursor.getString(_cursorIndexOfTaskData);
                        }
                        String _tmpTaskId;
                        if (_cursor.isNull(_cursorIndexOfTaskId)) {
                            _tmpTaskId = null;
                        } else {
                            _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                        }
                        int _tmpBusinessId = _cursor.getInt(_cursorIndexOfBusinessId);
                        int _tmpDataType = _cursor.getInt(_cursorIndexOfDataType);
                        int _tmpDistributionType = _cursor.getInt(_cursorIndexOfDistributionType);
                        CalFileEntity _item = new CalFileEntity(_tmpTaskId, _tmpBusinessId, _tmpTaskData, _tmpDataType, _tmpDistributionType, _cursor.getLong(_cursorIndexOfTaskExpiredTime));
                        _item.timeMillis = _cursor.getLong(i);
                        _item.state = _cursor.getInt(_cursorIndexOfState);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Returns the shared query to the pool only when the garbage collector finalizes this
            // callable, the point after which no further runs can use it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns the tasks whose taskExpiredTime is strictly less than currentTime, in no stated
     * order. With currentTime 1000, a task expiring at 999 is returned and one expiring at exactly
     * 1000 is not. Both values are compared as plain integers, so they must share a time unit.
     */
    @Override
    public List<CalFileEntity> getExpiredTasks(long currentTime) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM task_info WHERE taskExpiredTime < ?", 1);
        // currentTime is a primitive long, so no null branch is needed before binding.
        _statement.bindLong(1, currentTime);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfTaskData = CursorUtil.getColumnIndexOrThrow(_cursor, "taskData");
            int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
            int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
            int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
            int _cursorIndexOfDistributionType = CursorUtil.getColumnIndexOrThrow(_cursor, "distributionType");
            int _cursorIndexOfTaskExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "taskExpiredTime");
            int _cursorIndexOfTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMillis");
            int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            int i = _cursorIndexOfTimeMillis;
            List<CalFileEntity> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                String _tmpTaskData;
                if (_cursor.isNull(_cursorIndexOfTaskData)) {
                    _tmpTaskData = null;
                } else {
                    _tmpTaskData = _cursor.getString(_cursorIndexOfTaskData);
                }
                String _tmpTaskId;
                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                    _tmpTaskId = null;
                } else {
                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                }
                int _tmpBusinessId = _cursor.getInt(_cursorIndexOfBusinessId);
                int _tmpDataType = _cursor.getInt(_cursorIndexOfDataType);
                int _tmpDistributionType = _cursor.getInt(_cursorIndexOfDistributionType);
                CalFileEntity _item = new CalFileEntity(_tmpTaskId, _tmpBusinessId, _tmpTaskData, _tmpDataType, _tmpDistributionType, _cursor.getLong(_cursorIndexOfTaskExpiredTime));
                _item.timeMillis = _cursor.getLong(i);
                _item.state = _cursor.getInt(_cursorIndexOfState);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * No type converters are required, because every column is read and written as a String, int
     * or long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
