/*
 * Concrete Room database behind AppDatabase. createOpenHelper sets up a version 1 delegate that
 * creates, drops and validates the three tables and records the identity hash in
 * room_master_table. Each DAO accessor creates its DAO once, on first call, and returns that same
 * instance afterwards. clearAllTables empties every table in one transaction and then compacts the
 * file. The invalidation tracker watches the same three table names, so observers re-query after
 * writes.
 */
package com.welderex.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.welderex.database.dao.AssetsDao;
import com.welderex.database.dao.AssetsDaoImpl;
import com.welderex.database.dao.FollowerNotificationDao;
import com.welderex.database.dao.FollowerNotificationDaoImpl;
import com.welderex.database.dao.NotificationDaoImpl;
import com.welderex.database.dao.PagedNotificationDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so the unlocked first read in the accessor sees a fully built DAO. The field stays
   * null until the DAO is first requested.
   */
  private volatile PagedNotificationDao _pagedNotificationDao;

  private volatile FollowerNotificationDao _followerNotificationDao;

  private volatile AssetsDao _assetsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate's argument 1 is the schema version. The first hash passed after the delegate is
    // the same value createAllTables writes into room_master_table, and Room compares it with the
    // stored one when the file is opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes a repeat run harmless. Id is the primary key, the NOT NULL columns
        // reject nulls, and the TEXT columns accept null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `NotificationTable` (`Id` INTEGER NOT NULL, `NotiReceiverUser` INTEGER NOT NULL, `ContentImg` TEXT, `NotiSenderUser` INTEGER NOT NULL, `Action` INTEGER NOT NULL, `ExampleId` INTEGER NOT NULL, `Count` INTEGER NOT NULL, `ActUserName` TEXT, `ActUserImg` TEXT, `ActUid` INTEGER NOT NULL, `ExampleUid` INTEGER NOT NULL, `ExtraInfo` TEXT, `Seen` INTEGER NOT NULL, `UqName` TEXT, `Time` INTEGER NOT NULL, PRIMARY KEY(`Id`))");
        // Repeats NotificationTable's columns and adds Hashtag and FollowIdentifier. Any change to
        // a column here must be matched in onValidateSchema, or opening the file fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FollowerNotificationTable` (`Id` INTEGER NOT NULL, `NotiReceiverUser` INTEGER NOT NULL, `ContentImg` TEXT, `NotiSenderUser` INTEGER NOT NULL, `Action` INTEGER NOT NULL, `ExampleId` INTEGER NOT NULL, `Count` INTEGER NOT NULL, `ActUserName` TEXT, `ActUserImg` TEXT, `ActUid` INTEGER NOT NULL, `ExampleUid` INTEGER NOT NULL, `ExtraInfo` TEXT, `Seen` INTEGER NOT NULL, `UqName` TEXT, `Time` INTEGER NOT NULL, `Hashtag` TEXT, `FollowIdentifier` INTEGER NOT NULL, PRIMARY KEY(`Id`))");
        // Keyed by AssetUrl text, so each URL can have only one row. An insert for an existing URL
        // conflicts on the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AssetsData` (`IsDownloadComplete` INTEGER NOT NULL, `DownloadFilePath` TEXT, `AssetUrl` TEXT NOT NULL, `FileLength` INTEGER NOT NULL, `DownloadLength` INTEGER NOT NULL, PRIMARY KEY(`AssetUrl`))");
        // This table holds the schema identity hash under one fixed row id. INSERT OR REPLACE
        // keeps it to a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6c0b942347fe4a0ed5d9751b8ab86dbe')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // After the three tables are dropped, every registered callback is told of the destructive
        // migration. mCallbacks is null when no callbacks were added.
        _db.execSQL("DROP TABLE IF EXISTS `NotificationTable`");
        _db.execSQL("DROP TABLE IF EXISTS `FollowerNotificationTable`");
        _db.execSQL("DROP TABLE IF EXISTS `AssetsData`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a brand-new file and passes the event on to each
        // registered callback.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored, and the invalidation tracker is set up, before the
        // callbacks run, so a callback that queries or observes already sees a working database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Intentionally does nothing before a migration.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Validation builds the expected TableInfo for each table and compares it with what
        // TableInfo.read finds in the file. In each Column, the fourth argument is the column's
        // position in the primary key: 1 for Id and 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsNotificationTable = new HashMap<String, TableInfo.Column>(15);
        _columnsNotificationTable.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, 1));
        _columnsNotificationTable.put("NotiReceiverUser", new TableInfo.Column("NotiReceiverUser", "INTEGER", true, 0, null, 1));
        _columnsNotificationTable.put("ContentImg", new TableInfo.Column("ContentImg", "TEXT", false, 0, null, 1));
        _columnsNotificationTable.put("NotiSenderUser", new TableInfo.Column("NotiSenderUser", "INTEGER", true, 0, null, 1));
        _columnsNotificationTable.put("Action", new TableInfo.Column("Action", "INTEGER", true, 0, null, 1));
        _columnsNotificationTable.put("ExampleId", new TableInfo.Column("ExampleId", "INTEGER", true, 0, null, 1));
        _columnsNotificationTable.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0, null, 1));
        _columnsNotificationTable.put("ActUserName", new TableInfo.Column("ActUserName", "TEXT", false, 0, null, 1));
        _columnsNotificationTable.put("ActUserImg", new TableInfo.Column("ActUserImg", "TEXT", false, 0, null, 1));
        _columnsNotificationTable.put("ActUid", new TableInfo.Column("ActUid", "INTEGER", true, 0, null, 1));
        _columnsNotificationTable.put("ExampleUid", new TableInfo.Column("ExampleUid", "INTEGER", true, 0, null, 1));
        _columnsNotificationTable.put("ExtraInfo", new TableInfo.Column("ExtraInfo", "TEXT", false, 0, null, 1));
        _columnsNotificationTable.put("Seen", new TableInfo.Column("Seen", "INTEGER", true, 0, null, 1));
        _columnsNotificationTable.put("UqName", new TableInfo.Column("UqName", "TEXT", false, 0, null, 1));
        _columnsNotificationTable.put("Time", new TableInfo.Column("Time", "INTEGER", true, 0, null, 1));
        // No foreign keys or indices are expected, so an extra index in the file makes equals
        // fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotificationTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotificationTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotificationTable = new TableInfo("NotificationTable", _columnsNotificationTable, _foreignKeysNotificationTable, _indicesNotificationTable);
        final TableInfo _existingNotificationTable = TableInfo.read(_db, "NotificationTable");
        // The first mismatch returns false right away, with the expected and found descriptions,
        // and the later tables are not checked. Room then refuses to open the database.
        if (!_infoNotificationTable.equals(_existingNotificationTable)) {
          return new RoomOpenHelper.ValidationResult(false, "NotificationTable(com.welderex.database.tables.NotificationStoreDto).\n"
                  + " Expected:\n" + _infoNotificationTable + "\n"
                  + " Found:\n" + _existingNotificationTable);
        }
        // Capacity 17 covers the 15 shared columns plus Hashtag and FollowIdentifier.
        final HashMap<String, TableInfo.Column> _columnsFollowerNotificationTable = new HashMap<String, TableInfo.Column>(17);
        _columnsFollowerNotificationTable.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, 1));
        _columnsFollowerNotificationTable.put("NotiReceiverUser", new TableInfo.Column("NotiReceiverUser", "INTEGER", true, 0, null, 1));
        _columnsFollowerNotificationTable.put("ContentImg", new TableInfo.Column("ContentImg", "TEXT", false, 0, null, 1));
        _columnsFollowerNotificationTable.put("NotiSenderUser", new TableInfo.Column("NotiSenderUser", "INTEGER", true, 0, null, 1));
        _columnsFollowerNotificationTable.put("Action", new TableInfo.Column("Action", "INTEGER", true, 0, null, 1));
        _columnsFollowerNotificationTable.put("ExampleId", new TableInfo.Column("ExampleId", "INTEGER", true, 0, null, 1));
        _columnsFollowerNotificationTable.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0, null, 1));
        _columnsFollowerNotificationTable.put("ActUserName", new TableInfo.Column("ActUserName", "TEXT", false, 0, null, 1));
        _columnsFollowerNotificationTable.put("ActUserImg", new TableInfo.Column("ActUserImg", "TEXT", false, 0, null, 1));
        _columnsFollowerNotificationTable.put("ActUid", new TableInfo.Column("ActUid", "INTEGER", true, 0, null, 1));
        _columnsFollowerNotificationTable.put("ExampleUid", new TableInfo.Column("ExampleUid", "INTEGER", true, 0, null, 1));
        _columnsFollowerNotificationTable.put("ExtraInfo", new TableInfo.Column("ExtraInfo", "TEXT", false, 0, null, 1));
        _columnsFollowerNotificationTable.put("Seen", new TableInfo.Column("Seen", "INTEGER", true, 0, null, 1));
        _columnsFollowerNotificationTable.put("UqName", new TableInfo.Column("UqName", "TEXT", false, 0, null, 1));
        _columnsFollowerNotificationTable.put("Time", new TableInfo.Column("Time", "INTEGER", true, 0, null, 1));
        _columnsFollowerNotificationTable.put("Hashtag", new TableInfo.Column("Hashtag", "TEXT", false, 0, null, 1));
        _columnsFollowerNotificationTable.put("FollowIdentifier", new TableInfo.Column("FollowIdentifier", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFollowerNotificationTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFollowerNotificationTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFollowerNotificationTable = new TableInfo("FollowerNotificationTable", _columnsFollowerNotificationTable, _foreignKeysFollowerNotificationTable, _indicesFollowerNotificationTable);
        final TableInfo _existingFollowerNotificationTable = TableInfo.read(_db, "FollowerNotificationTable");
        if (!_infoFollowerNotificationTable.equals(_existingFollowerNotificationTable)) {
          return new RoomOpenHelper.ValidationResult(false, "FollowerNotificationTable(com.welderex.database.tables.FollowerNotificationStoreDto).\n"
                  + " Expected:\n" + _infoFollowerNotificationTable + "\n"
                  + " Found:\n" + _existingFollowerNotificationTable);
        }
        // AssetUrl is the only NOT NULL TEXT column and holds primary key position 1, matching its
        // CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsAssetsData = new HashMap<String, TableInfo.Column>(5);
        _columnsAssetsData.put("IsDownloadComplete", new TableInfo.Column("IsDownloadComplete", "INTEGER", true, 0, null, 1));
        _columnsAssetsData.put("DownloadFilePath", new TableInfo.Column("DownloadFilePath", "TEXT", false, 0, null, 1));
        _columnsAssetsData.put("AssetUrl", new TableInfo.Column("AssetUrl", "TEXT", true, 1, null, 1));
        _columnsAssetsData.put("FileLength", new TableInfo.Column("FileLength", "INTEGER", true, 0, null, 1));
        _columnsAssetsData.put("DownloadLength", new TableInfo.Column("DownloadLength", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssetsData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssetsData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssetsData = new TableInfo("AssetsData", _columnsAssetsData, _foreignKeysAssetsData, _indicesAssetsData);
        final TableInfo _existingAssetsData = TableInfo.read(_db, "AssetsData");
        if (!_infoAssetsData.equals(_existingAssetsData)) {
          return new RoomOpenHelper.ValidationResult(false, "AssetsData(com.welderex.database.tables.AssetsTable).\n"
                  + " Expected:\n" + _infoAssetsData + "\n"
                  + " Found:\n" + _existingAssetsData);
        }
        // Reached only when all three tables match their expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6c0b942347fe4a0ed5d9751b8ab86dbe", "3cb4a40aa9216386cf3335e34fac2437");
    // Passes the database name and the callback above to whatever SQLite helper factory the
    // configuration carries. That factory's helper then calls the delegate on create, open and
    // migration.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because deleting and vacuuming can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `NotificationTable`");
      _db.execSQL("DELETE FROM `FollowerNotificationTable`");
      _db.execSQL("DELETE FROM `AssetsData`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a delete throws. When setTransactionSuccessful was not reached, the
      // transaction rolls back.
      super.endTransaction();
      // The full checkpoint copies write-ahead-log pages into the main file before VACUUM. The
      // returned cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction from
      // the caller is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views are registered, so only the three listed table names trigger
    // invalidation.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "NotificationTable","FollowerNotificationTable","AssetsData");
  }

  @Override
  public FollowerNotificationDao followerNotificationDao() {
    // Double-checked locking. The fast path reads the volatile field without locking, and the
    // re-check inside the lock keeps two threads from each creating a DAO.
    if (_followerNotificationDao != null) {
      return _followerNotificationDao;
    } else {
      synchronized(this) {
        if(_followerNotificationDao == null) {
          _followerNotificationDao = new FollowerNotificationDaoImpl(this);
        }
        return _followerNotificationDao;
      }
    }
  }

  @Override
  public AssetsDao assetDao() {
    // Same lazy, lock-guarded creation as the other accessors. The sessionDao, deviceSessionDao
    // and cachedMediaDao aliases also end up with this instance.
    if (_assetsDao != null) {
      return _assetsDao;
    } else {
      synchronized(this) {
        if(_assetsDao == null) {
          _assetsDao = new AssetsDaoImpl(this);
        }
        return _assetsDao;
      }
    }
  }

  @Override
  public PagedNotificationDao notificationDao() {
    // Same double-checked pattern. The PagedNotificationDao type is backed by NotificationDaoImpl.
    if (_pagedNotificationDao != null) {
      return _pagedNotificationDao;
    } else {
      synchronized(this) {
        if(_pagedNotificationDao == null) {
          _pagedNotificationDao = new NotificationDaoImpl(this);
        }
        return _pagedNotificationDao;
      }
    }
  }
}
