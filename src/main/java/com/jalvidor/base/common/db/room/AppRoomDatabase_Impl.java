package com.jalvidor.base.common.db.room;

import androidx.room.k;
import androidx.room.s;
import androidx.room.u_2;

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
  private volatile StudyStatusDao _studyStatusDao;

  private volatile StudyPlanStatusDao _studyPlanStatusDao;

  /**
   * Builds the open callback whose bodies below create, drop, open and check the two tables.
   */
  @Override
  protected androidx.f.a.d_2 b(androidx.room.d_2 configuration) {
    final u_2 _openCallback = new u_2(configuration, new u_2.a_2(1) {
      @Override
      public void b(androidx.f.a.c_2 _db) {
        // One row per (user_id, plan_id, item_id); every column is NOT NULL, so is_new must always
        // be set.
        _db.c("CREATE TABLE IF NOT EXISTS `study_status` (`user_id` INTEGER NOT NULL, `plan_id` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `plan_id`, `item_id`))");
        _db.c("CREATE TABLE IF NOT EXISTS `study_plan_status` (`user_id` INTEGER NOT NULL, `plan_id` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `plan_id`))");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash string passed to the u_2 constructor below; change
        // both together with the schema.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '41709b4e0b505134e30216f28a13e17e')");
      }

      @Override
      public void a(androidx.f.a.c_2 _db) {
        // Drops both tables, losing all stored status, then calls each entry in c.
        _db.c("DROP TABLE IF EXISTS `study_status`");
        _db.c("DROP TABLE IF EXISTS `study_plan_status`");
        if (AppRoomDatabase_Impl.this.c != null) {
          for (int _i = 0, _size = AppRoomDatabase_Impl.this.c.size(); _i < _size; _i++) {
            ((s.b_2) AppRoomDatabase_Impl.this.c.get(_i)).c(_db);
          }
        }
      }

      @Override
      protected void d(androidx.f.a.c_2 _db) {
        if (AppRoomDatabase_Impl.this.c != null) {
          for (int _i = 0, _size = AppRoomDatabase_Impl.this.c.size(); _i < _size; _i++) {
            ((s.b_2) AppRoomDatabase_Impl.this.c.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void c(androidx.f.a.c_2 _db) {
        // a is set before a(_db) and the callbacks run, so they see the open database.
        AppRoomDatabase_Impl.this.a = _db;
        AppRoomDatabase_Impl.this.a(_db);
        if (AppRoomDatabase_Impl.this.c != null) {
          for (int _i = 0, _size = AppRoomDatabase_Impl.this.c.size(); _i < _size; _i++) {
            ((s.b_2) AppRoomDatabase_Impl.this.c.get(_i)).b(_db);
          }
        }
      }

      @Override
      public void g(androidx.f.a.c_2 _db) {
        androidx.room.b.c_2.a(_db);
      }

      // Compares the expected schema with the tables found in _db and reports the first mismatch
      // as Expected and Found text; study_plan_status is not checked if study_status already
      // fails.
      @Override
      protected u_2.b_2 f(androidx.f.a.c_2 _db) {
        final HashMap<String, androidx.room.b.f.a_2> _columnsStudyStatus = new HashMap<String, androidx.room.b.f.a_2>(4);
        // The fourth argument follows PRIMARY KEY order: user_id 1, plan_id 2, item_id 3, and
        // is_new 0 since it is not in the key. Keep these in step with the CREATE statements.
        _columnsStudyStatus.put("user_id", new androidx.room.b.f.a_2("user_id", "INTEGER", true, 1, null, 1));
        _columnsStudyStatus.put("plan_id", new androidx.room.b.f.a_2("plan_id", "INTEGER", true, 2, null, 1));
        _columnsStudyStatus.put("item_id", new androidx.room.b.f.a_2("item_id", "INTEGER", true, 3, null, 1));
        _columnsStudyStatus.put("is_new", new androidx.room.b.f.a_2("is_new", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.b.f.b_2> _foreignKeysStudyStatus = new HashSet<androidx.room.b.f.b_2>(0);
        final HashSet<androidx.room.b.f.d_2> _indicesStudyStatus = new HashSet<androidx.room.b.f.d_2>(0);
        final androidx.room.b.f _infoStudyStatus = new androidx.room.b.f("study_status", _columnsStudyStatus, _foreignKeysStudyStatus, _indicesStudyStatus);
        final androidx.room.b.f _existingStudyStatus = androidx.room.b.f.a(_db, "study_status");
        if (! _infoStudyStatus.equals(_existingStudyStatus)) {
          return new u_2.b_2(false, "study_status(com.jalvidor.base.common.db.room.model.StudyStatusEntity).\n"
                  + " Expected:\n" + _infoStudyStatus + "\n"
                  + " Found:\n" + _existingStudyStatus);
        }
        final HashMap<String, androidx.room.b.f.a_2> _columnsStudyPlanStatus = new HashMap<String, androidx.room.b.f.a_2>(3);
        _columnsStudyPlanStatus.put("user_id", new androidx.room.b.f.a_2("user_id", "INTEGER", true, 1, null, 1));
        _columnsStudyPlanStatus.put("plan_id", new androidx.room.b.f.a_2("plan_id", "INTEGER", true, 2, null, 1));
        _columnsStudyPlanStatus.put("is_new", new androidx.room.b.f.a_2("is_new", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.b.f.b_2> _foreignKeysStudyPlanStatus = new HashSet<androidx.room.b.f.b_2>(0);
        final HashSet<androidx.room.b.f.d_2> _indicesStudyPlanStatus = new HashSet<androidx.room.b.f.d_2>(0);
        final androidx.room.b.f _infoStudyPlanStatus = new androidx.room.b.f("study_plan_status", _columnsStudyPlanStatus, _foreignKeysStudyPlanStatus, _indicesStudyPlanStatus);
        final androidx.room.b.f _existingStudyPlanStatus = androidx.room.b.f.a(_db, "study_plan_status");
        if (! _infoStudyPlanStatus.equals(_existingStudyPlanStatus)) {
          return new u_2.b_2(false, "study_plan_status(com.jalvidor.base.common.db.room.model.StudyPlanStatusEntity).\n"
                  + " Expected:\n" + _infoStudyPlanStatus + "\n"
                  + " Found:\n" + _existingStudyPlanStatus);
        }
        return new u_2.b_2(true, null);
      }

      @Override
      public void h(androidx.f.a.c_2 db) {

      }
    }, "41709b4e0b505134e30216f28a13e17e", "a1b09b8dd1a15f58f17ed1828962a2df");
    final androidx.f.a.d_2.b_2 _sqliteConfig = androidx.f.a.d_2.b_2.a(configuration.b).a(configuration.c).a(_openCallback).a();
    return configuration.a.b(_sqliteConfig);
  }

  @Override
  protected k c() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists every table by name; a new table must be added here as well as to the CREATE and check
    // code.
    return new k(this, _shadowTablesMap, _viewTables, "study_status","study_plan_status");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> d() {
    // One entry per DAO; a new DAO needs its own entry.
    Map<Class<?>, List<Class<?>>> map=new HashMap<>();
    map.put(StudyStatusDao.class,StudyStatusDaoImpl.getRequiredConverters());
    map.put(StudyPlanStatusDao.class,StudyPlanStatusDaoImpl.getRequiredConverters());
    return map;
  }

  @Override
  public Set<Class<? extends androidx.room.a.a_2>> e() {
    final HashSet<Class<? extends androidx.room.a.a_2>> _requiredAutoMigrationSpecs = new HashSet<Class<? extends androidx.room.a.a_2>>();
    return _requiredAutoMigrationSpecs;
  }

  @Override
  public List<androidx.room.a.b_2> a(
      Map<Class<? extends androidx.room.a.a_2>,androidx.room.a.a_2> autoMigrationSpecs) {
    return Arrays.asList(new androidx.room.a.b_2[0]);
  }

  @Override
  public StudyStatusDao studyStatusDao() {
    // Double-checked creation under this instance's lock; each DAO is built once per database
    // object.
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
