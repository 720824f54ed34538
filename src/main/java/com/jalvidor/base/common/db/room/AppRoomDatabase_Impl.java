/*
 * Concrete database class that Room.databaseBuilder instantiates, finding it by the
 * AppRoomDatabase class name plus "_Impl". createOpenHelper wraps a RoomOpenHelper delegate for
 * schema version 1 that creates, drops, validates and opens the two status tables, and hands it to
 * the configured SQLite open-helper factory. Room calls the delegate's callbacks when the file is
 * opened. Both tables are registered with the invalidation tracker, and each DAO is built on first
 * request and cached in a volatile field, so callers share one DAO per database.
 */
package com.jalvidor.base.common.db.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.jalvidor.base.common.db.room.dao.StudyPlanStatusDao;
import com.jalvidor.base.common.db.room.dao.StudyPlanStatusDaoImpl;
import com.jalvidor.base.common.db.room.dao.StudyStatusDao;
import com.jalvidor.base.common.db.room.dao.StudyStatusDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppRoomDatabase_Impl extends AppRoomDatabase {
  /**
   * Cached DAO. It is volatile so that the unlocked read in studyStatusDao sees a fully
   * constructed instance.
   */
  private volatile StudyStatusDao _studyStatusDao;

  private volatile StudyPlanStatusDao _studyPlanStatusDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The Delegate gets version 1. The two trailing strings are the identity hash and legacy hash
    // that RoomOpenHelper compares with the hash stored in the file on open. On a mismatch Room
    // refuses to open the database.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Composite primary key: there is one row per (user_id, plan_id, item_id). Writing the
        // same triple again collides with the existing row, so the DAO's conflict strategy decides
        // the result.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `study_status` (`user_id` INTEGER NOT NULL, `plan_id` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `plan_id`, `item_id`))");
        // Same shape without item_id, so there is one row per user and plan.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `study_plan_status` (`user_id` INTEGER NOT NULL, `plan_id` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `plan_id`))");
        // Room's own bookkeeping table. onValidateSchema does not check it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash string passed to the RoomOpenHelper constructor below; change
        // both together with the schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '41709b4e0b505134e30216f28a13e17e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops both tables, losing all stored status, then calls each entry in mCallbacks.
        _db.execSQL("DROP TABLE IF EXISTS `study_status`");
        _db.execSQL("DROP TABLE IF EXISTS `study_plan_status`");
        // mCallbacks is null-checked because no RoomDatabase.Callback may have been registered on
        // the builder.
        if (AppRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AppRoomDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      // Runs only when the file is first created, after createAllTables. It only forwards the
      // event to the registered callbacks.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (AppRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AppRoomDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before internalInitInvalidationTracker(_db) and the callbacks run, so
        // they see the open database.
        AppRoomDatabase_Impl.this.mDatabase = _db;
        // This starts change tracking of study_status and study_plan_status on this connection, so
        // observers of those tables are notified when they are written.
        AppRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AppRoomDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      // Room runs this before any migration steps.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Builds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds in the file. The first mismatch returns a failed result whose message shows both the
      // expected and the found schema.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsStudyStatus = new HashMap<String, TableInfo.Column>(4);
        // The fourth argument is the column's position in the primary key. user_id is 1, plan_id
        // is 2 and item_id is 3, so is_new, at 0, is not part of the key. The third argument makes
        // the column NOT NULL.
        _columnsStudyStatus.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 1, null, 1));
        _columnsStudyStatus.put("plan_id", new TableInfo.Column("plan_id", "INTEGER", true, 2, null, 1));
        _columnsStudyStatus.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 3, null, 1));
        _columnsStudyStatus.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0, null, 1));
        // Neither foreign keys nor indices are expected on study_status.
        final HashSet<TableInfo.ForeignKey> _foreignKeysStudyStatus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStudyStatus = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStudyStatus = new TableInfo("study_status", _columnsStudyStatus, _foreignKeysStudyStatus, _indicesStudyStatus);
        final TableInfo _existingStudyStatus = TableInfo.read(_db, "study_status");
        if (! _infoStudyStatus.equals(_existingStudyStatus)) {
          return new RoomOpenHelper.ValidationResult(false, "study_status(com.jalvidor.base.common.db.room.model.StudyStatusEntity).\n"
                  + " Expected:\n" + _infoStudyStatus + "\n"
                  + " Found:\n" + _existingStudyStatus);
        }
        // Reached only when study_status matched, so a failure message names only the first table
        // that differs.
        final HashMap<String, TableInfo.Column> _columnsStudyPlanStatus = new HashMap<String, TableInfo.Column>(3);
        _columnsStudyPlanStatus.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 1, null, 1));
        _columnsStudyPlanStatus.put("plan_id", new TableInfo.Column("plan_id", "INTEGER", true, 2, null, 1));
        _columnsStudyPlanStatus.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStudyPlanStatus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStudyPlanStatus = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStudyPlanStatus = new TableInfo("study_plan_status", _columnsStudyPlanStatus, _foreignKeysStudyPlanStatus, _indicesStudyPlanStatus);
        final TableInfo _existingStudyPlanStatus = TableInfo.read(_db, "study_plan_status");
        if (! _infoStudyPlanStatus.equals(_existingStudyPlanStatus)) {
          return new RoomOpenHelper.ValidationResult(false, "study_plan_status(com.jalvidor.base.common.db.room.model.StudyPlanStatusEntity).\n"
                  + " Expected:\n" + _infoStudyPlanStatus + "\n"
                  + " Found:\n" + _existingStudyPlanStatus);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {

      }
    }, "41709b4e0b505134e30216f28a13e17e", "a1b09b8dd1a15f58f17ed1828962a2df");
    // The file name comes from configuration.name, which is "dx-room.db" through the builder.
    // Open, create and upgrade events are routed to _openCallback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables and no views, so only the two named tables are
    // observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "study_status","study_plan_status");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports. Room uses this
    // map to check that those converters were supplied to the builder.
    Map<Class<?>, List<Class<?>>> map=new HashMap<>();
    map.put(StudyStatusDao.class,StudyStatusDaoImpl.getRequiredConverters());
    map.put(StudyPlanStatusDao.class,StudyPlanStatusDaoImpl.getRequiredConverters());
    return map;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migrations, and so no specs. This matches the empty list returned by
    // getAutoMigrations.
    final HashSet<Class<? extends AutoMigrationSpec>> _requiredAutoMigrationSpecs = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _requiredAutoMigrationSpecs;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>,AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList(new Migration[0]);
  }

  /**
   * The fast path returns the cached DAO without locking. Otherwise it locks this database and
   * checks again, so that concurrent first calls create a single StudyStatusDaoImpl.
   */
  @Override
  public StudyStatusDao studyStatusDao() {
    if (_studyStatusDao != null) {
      return _studyStatusDao;
    } else {
      synchronized(this) {
        if(_studyStatusDao == null) {
          _studyStatusDao = new StudyStatusDaoImpl(this);
        }
        return _studyStatusDao;
      }
    }
  }

  /**
   * Same lazy creation for the plan-status DAO. It locks on the same object as studyStatusDao, so
   * the two first creations run one after the other.
   */
  @Override
  public StudyPlanStatusDao studyPlanStatusDao() {
    if (_studyPlanStatusDao != null) {
      return _studyPlanStatusDao;
    } else {
      synchronized(this) {
        if(_studyPlanStatusDao == null) {
          _studyPlanStatusDao = new StudyPlanStatusDaoImpl(this);
        }
        return _studyPlanStatusDao;
      }
    }
  }
}
