/*
 * Implements JalmeNixDatabase for Room at schema version 5. It creates each DAO implementation
 * lazily, once per database object, and all DAO getters lock on the same object. createOpenHelper
 * wires a delegate that builds, drops and checks the five tables. When a database is opened, it is
 * created fresh or migrated, then validated table by table, and only then stored and announced to
 * callbacks. clearAllTables empties every table in one transaction and then checkpoints and
 * compacts the file.
 */
package com.oplus.jalmenix.model.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.db.AnrRecordDao;
import app.db.FileCollectionDao;
import app.db.FileCollectionDaoImpl;
import app.db.FileUploadCycleDao;
import app.db.FileUploadCycleDaoImpl;
import app.db.ImportantAppDao;
import app.db.ImportantAppDaoImpl;
import app.db.LogFileRecordDaoImpl;
import app.db.TaskInfoDao;
import app.db.TaskInfoDaoImpl;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete JalmeNixDatabase. The CREATE statements, the column checks in onValidateSchema and the
 * migrations in JalmeNixDatabase must all describe the same five tables, or opening the database
 * fails validation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class JalmeNixDatabase_Impl extends JalmeNixDatabase {
  // The DAO fields are volatile so that a DAO assigned under the lock is seen whole by the
  // unlocked first read in its getter.
  private volatile ImportantAppDao importantAppDao;

  private volatile FileCollectionDao fileCollectionDao;

  private volatile AnrRecordDao logFileDao;

  private volatile FileUploadCycleDao fileUploadCycleDao;

  private volatile TaskInfoDao taskDao;

  @Override
  public AnrRecordDao logFileDao() {
    // The unlocked check serves the common case; the second check under the lock stops two first
    // callers from creating two LogFileRecordDaoImpl objects.
    if (logFileDao != null) {
      return logFileDao;
    } else {
      synchronized(this) {
        if(logFileDao == null) {
          logFileDao = new LogFileRecordDaoImpl(this);
        }
        return logFileDao;
      }
    }
  }

  // Uses the same lazy, once-only creation as the other getters, locking on this database object.
  @Override
  public FileUploadCycleDao fileUploadCycleDao() {
    if (fileUploadCycleDao != null) {
      return fileUploadCycleDao;
    } else {
      synchronized(this) {
        if(fileUploadCycleDao == null) {
          fileUploadCycleDao = new FileUploadCycleDaoImpl(this);
        }
        return fileUploadCycleDao;
      }
    }
  }

  // Any thread that calls before the first creation blocks briefly on the shared lock; later calls
  // read the field without locking.
  @Override
  public FileCollectionDao fileCollectionDao() {
    if (fileCollectionDao != null) {
      return fileCollectionDao;
    } else {
      synchronized(this) {
        if(fileCollectionDao == null) {
          fileCollectionDao = new FileCollectionDaoImpl(this);
        }
        return fileCollectionDao;
      }
    }
  }

  // The ImportantAppDaoImpl is bound to this database object, so a second database instance would
  // get its own DAO.
  @Override
  public ImportantAppDao importantAppDao() {
    if (importantAppDao != null) {
      return importantAppDao;
    } else {
      synchronized(this) {
        if(importantAppDao == null) {
          importantAppDao = new ImportantAppDaoImpl(this);
        }
        return importantAppDao;
      }
    }
  }

  // RemoteTaskWorker uses this getter to purge expired tasks, and all its runs share one
  // TaskInfoDaoImpl.
  @Override
  public TaskInfoDao taskDao() {
    if (taskDao != null) {
      return taskDao;
    } else {
      synchronized(this) {
        if(taskDao == null) {
          taskDao = new TaskInfoDaoImpl(this);
        }
        return taskDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker watches these five table names, which must match the names in the CREATE and
    // DROP statements for change notifications to reach observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "log_file_record","important_app","file_collection","task_info","file_upload_cycle");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 5 is the schema version. A database stored at a lower version goes through the registered
    // migrations, or is destroyed and recreated when none connect it.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Schema for a fresh install. Column order may differ from what the migrations produce,
        // but names, types, nullability and primary keys must match what onValidateSchema expects.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `log_file_record` (`fileId` TEXT NOT NULL, `filePath` TEXT NOT NULL, `logType` TEXT NOT NULL, `pkgNameAndVersion` TEXT, `timeStampMillis` INTEGER NOT NULL, PRIMARY KEY(`fileId`))");
        // important_app has no migration step, so this CREATE is its only definition, and it must
        // match the column checks in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `important_app` (`pkgNameAndVersion` TEXT NOT NULL, `endTime` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `pkgName` TEXT, `versionName` TEXT, `versionCode` INTEGER NOT NULL, PRIMARY KEY(`pkgNameAndVersion`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `file_collection` (`taskId` TEXT NOT NULL, `fileList` TEXT, PRIMARY KEY(`taskId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task_info` (`taskData` TEXT NOT NULL, `taskId` TEXT NOT NULL, `businessId` INTEGER NOT NULL, `dataType` INTEGER NOT NULL, `distributionType` INTEGER NOT NULL, `taskExpiredTime` INTEGER NOT NULL, `timeMillis` INTEGER NOT NULL, `state` INTEGER NOT NULL, PRIMARY KEY(`taskId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `file_upload_cycle` (`fileId` TEXT NOT NULL, `status` INTEGER NOT NULL, `taskId` TEXT, `businessId` TEXT NOT NULL, `timeStamp` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, PRIMARY KEY(`fileId`))");
        // room_master_table holds one row with id 42. INSERT OR REPLACE keeps it a single row that
        // carries the identity hash.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash is the same string as the first hash passed after this delegate, and the
        // open helper compares the two to detect a schema mismatch.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'efb02e913df853288c69576f6bb984fd')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Every table is dropped before the callbacks in mCallbacks are told. Adding a table means
        // adding its drop here too.
        _db.execSQL("DROP TABLE IF EXISTS `log_file_record`");
        _db.execSQL("DROP TABLE IF EXISTS `important_app`");
        _db.execSQL("DROP TABLE IF EXISTS `file_collection`");
        _db.execSQL("DROP TABLE IF EXISTS `task_info`");
        _db.execSQL("DROP TABLE IF EXISTS `file_upload_cycle`");
        // mCallbacks is null when the builder registered no callbacks, so it is checked before the
        // loop.
        if (JalmeNixDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = JalmeNixDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            JalmeNixDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks learn of a fresh database only after createAllTables has run, so the tables
        // already exist when they are called.
        if (JalmeNixDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = JalmeNixDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            JalmeNixDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored in mDatabase before the callbacks run, so they already see the open
        // database.
        JalmeNixDatabase_Impl.this.mDatabase = _db;
        // The invalidation tracker is set up on this handle before any callback can query and
        // trigger change tracking.
        JalmeNixDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (JalmeNixDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = JalmeNixDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            JalmeNixDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Nothing runs after migrations; validation follows through onValidateSchema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Any Room FTS sync triggers are removed before the manual migrations run, so dropping or
        // rebuilding tables does not leave them attached.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The Column arguments are name, type, NOT NULL, primary-key position (1 marks the key, 0
        // none), expected default and origin. A null expected default means a stored DEFAULT such
        // as 'anr_crash' is not counted as a difference.
        final HashMap<String, TableInfo.Column> _columnsLogFileRecord = new HashMap<String, TableInfo.Column>(5);
        _columnsLogFileRecord.put("fileId", new TableInfo.Column("fileId", "TEXT", true, 1, null, 1));
        _columnsLogFileRecord.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, 1));
        _columnsLogFileRecord.put("logType", new TableInfo.Column("logType", "TEXT", true, 0, null, 1));
        _columnsLogFileRecord.put("pkgNameAndVersion", new TableInfo.Column("pkgNameAndVersion", "TEXT", false, 0, null, 1));
        _columnsLogFileRecord.put("timeStampMillis", new TableInfo.Column("timeStampMillis", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogFileRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogFileRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogFileRecord = new TableInfo("log_file_record", _columnsLogFileRecord, _foreignKeysLogFileRecord, _indicesLogFileRecord);
        // TableInfo.read reads the table as it exists on disk, and that is compared with the
        // expected description built above.
        final TableInfo _existingLogFileRecord = TableInfo.read(_db, "log_file_record");
        // Validation stops at the first mismatching table, and the message shows the expected and
        // found shapes; the tables after it are not checked.
        if (!_infoLogFileRecord.equals(_existingLogFileRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "log_file_record(com.oplus.jalmenix.entity.LogFileEntity).\n"
                  + " Expected:\n" + _infoLogFileRecord + "\n"
                  + " Found:\n" + _existingLogFileRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsImportantApp = new HashMap<String, TableInfo.Column>(6);
        _columnsImportantApp.put("pkgNameAndVersion", new TableInfo.Column("pkgNameAndVersion", "TEXT", true, 1, null, 1));
        _columnsImportantApp.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0, null, 1));
        _columnsImportantApp.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, 1));
        _columnsImportantApp.put("pkgName", new TableInfo.Column("pkgName", "TEXT", false, 0, null, 1));
        _columnsImportantApp.put("versionName", new TableInfo.Column("versionName", "TEXT", false, 0, null, 1));
        _columnsImportantApp.put("versionCode", new TableInfo.Column("versionCode", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImportantApp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImportantApp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoImportantApp = new TableInfo("important_app", _columnsImportantApp, _foreignKeysImportantApp, _indicesImportantApp);
        final TableInfo _existingImportantApp = TableInfo.read(_db, "important_app");
        if (!_infoImportantApp.equals(_existingImportantApp)) {
          return new RoomOpenHelper.ValidationResult(false, "important_app(com.oplus.jalmenix.entity.ImportantAppEntity).\n"
                  + " Expected:\n" + _infoImportantApp + "\n"
                  + " Found:\n" + _existingImportantApp);
        }
        // These columns match the file_collection built by migration 3→4: nullable fileList and
        // taskId as primary key.
        final HashMap<String, TableInfo.Column> _columnsFileCollection = new HashMap<String, TableInfo.Column>(2);
        _columnsFileCollection.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 1, null, 1));
        _columnsFileCollection.put("fileList", new TableInfo.Column("fileList", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFileCollection = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFileCollection = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFileCollection = new TableInfo("file_collection", _columnsFileCollection, _foreignKeysFileCollection, _indicesFileCollection);
        final TableInfo _existingFileCollection = TableInfo.read(_db, "file_collection");
        if (!_infoFileCollection.equals(_existingFileCollection)) {
          return new RoomOpenHelper.ValidationResult(false, "file_collection(com.oplus.jalmenix.entity.FileCollectionEntity).\n"
                  + " Expected:\n" + _infoFileCollection + "\n"
                  + " Found:\n" + _existingFileCollection);
        }
        // The migration's "state INTEGER NOT NULL DEFAULT 0" passes because only the NOT NULL flag
        // and the type are checked, not the default.
        final HashMap<String, TableInfo.Column> _columnsTaskInfo = new HashMap<String, TableInfo.Column>(8);
        _columnsTaskInfo.put("taskData", new TableInfo.Column("taskData", "TEXT", true, 0, null, 1));
        _columnsTaskInfo.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 1, null, 1));
        _columnsTaskInfo.put("businessId", new TableInfo.Column("businessId", "INTEGER", true, 0, null, 1));
        _columnsTaskInfo.put("dataType", new TableInfo.Column("dataType", "INTEGER", true, 0, null, 1));
        _columnsTaskInfo.put("distributionType", new TableInfo.Column("distributionType", "INTEGER", true, 0, null, 1));
        _columnsTaskInfo.put("taskExpiredTime", new TableInfo.Column("taskExpiredTime", "INTEGER", true, 0, null, 1));
        _columnsTaskInfo.put("timeMillis", new TableInfo.Column("timeMillis", "INTEGER", true, 0, null, 1));
        _columnsTaskInfo.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTaskInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTaskInfo = new TableInfo("task_info", _columnsTaskInfo, _foreignKeysTaskInfo, _indicesTaskInfo);
        final TableInfo _existingTaskInfo = TableInfo.read(_db, "task_info");
        if (!_infoTaskInfo.equals(_existingTaskInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "task_info(com.oplus.jalmenix.entity.TaskEntity).\n"
                  + " Expected:\n" + _infoTaskInfo + "\n"
                  + " Found:\n" + _existingTaskInfo);
        }
        // taskId is nullable here, matching "taskId TEXT" in migration 4→5; marking it NOT NULL in
        // only one place would fail validation.
        final HashMap<String, TableInfo.Column> _columnsFileUploadCycle = new HashMap<String, TableInfo.Column>(6);
        _columnsFileUploadCycle.put("fileId", new TableInfo.Column("fileId", "TEXT", true, 1, null, 1));
        _columnsFileUploadCycle.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsFileUploadCycle.put("taskId", new TableInfo.Column("taskId", "TEXT", false, 0, null, 1));
        _columnsFileUploadCycle.put("businessId", new TableInfo.Column("businessId", "TEXT", true, 0, null, 1));
        _columnsFileUploadCycle.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, 1));
        _columnsFileUploadCycle.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFileUploadCycle = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFileUploadCycle = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFileUploadCycle = new TableInfo("file_upload_cycle", _columnsFileUploadCycle, _foreignKeysFileUploadCycle, _indicesFileUploadCycle);
        final TableInfo _existingFileUploadCycle = TableInfo.read(_db, "file_upload_cycle");
        if (!_infoFileUploadCycle.equals(_existingFileUploadCycle)) {
          return new RoomOpenHelper.ValidationResult(false, "file_upload_cycle(com.oplus.jalmenix.entity.FileUploadCycleEntity).\n"
                  + " Expected:\n" + _infoFileUploadCycle + "\n"
                  + " Found:\n" + _existingFileUploadCycle);
        }
        // All five tables matched, so the open continues to onOpen.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "efb02e913df853288c69576f6bb984fd", "856a3e799b416a8b00c532175887eab1");
    // The file name comes from the Room configuration, which getInstance sets to
    // "db_crash_box.db".
    final SupportSQLiteOpenHelper.Configuration _sqliteBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The open helper comes from the configured factory, so the delegate above runs whenever that
    // helper first opens the file.
    return configuration.sqliteOpenHelperFactory.create(_sqliteBuilder);
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The five DELETEs share one transaction, so either all tables are emptied or none are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `log_file_record`");
      _db.execSQL("DELETE FROM `important_app`");
      _db.execSQL("DELETE FROM `file_collection`");
      _db.execSQL("DELETE FROM `task_info`");
      _db.execSQL("DELETE FROM `file_upload_cycle`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs in finally, even after a failed delete, and writes the WAL back into
      // the main file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO interface is mapped to the converter classes its implementation asks for, keyed by
    // interface rather than implementation.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AnrRecordDao.class, LogFileRecordDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ImportantAppDao.class, ImportantAppDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(FileCollectionDao.class, FileCollectionDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(FileUploadCycleDao.class, FileUploadCycleDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(TaskInfoDao.class, TaskInfoDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // The list is empty, so every upgrade relies on the manual migrations registered in
  // JalmeNixDatabase.
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are needed, because getAutoMigrations returns none.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }
}
