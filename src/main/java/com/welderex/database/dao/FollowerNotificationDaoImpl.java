/*
 * Stores NotificationModel objects in FollowerNotificationTable through Room and reads them back.
 * The constructor defines the write statements once: an OR REPLACE and an OR FAIL insertion
 * adapter, a delete adapter and an update adapter keyed on Id, and shared statements for bulk
 * deletes; the public methods only bind arguments and run them. The insert, update and read paths
 * use one 17-column order and the same type conversions, so a model written here reads back with
 * equal field values. The two reads take a pooled query, map each row by column name, and close
 * the cursor and release the query in finally.
 */
package com.welderex.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welderex.database.entities.NotificationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes FollowerNotificationTable. Each write runs between beginTransaction() and
 * endTransaction(); setTransactionSuccessful() is reached only when the statement returned
 * without throwing, and the exception then propagates to the caller.
 */
public final class FollowerNotificationDaoImpl implements FollowerNotificationDao {
  /**
   * Shared by every adapter and statement below; its beginTransaction and endTransaction pair
   * wraps each write.
   */
  private final RoomDatabase __db;

  /**
   * Used by insertAll. OR REPLACE means a row that clashes on a uniqueness constraint replaces the
   * stored row instead of failing.
   */
  private final EntityInsertionAdapter<NotificationModel> __insertionAdapterOfNotificationModel;

  /**
   * Used by insert. OR FAIL makes a clash raise a constraint exception, so endTransaction rolls
   * the write back and the caller sees the error.
   */
  private final EntityInsertionAdapter<NotificationModel> __insertionAdapterOfNotificationModel_1;

  /**
   * Used by delete; only the model's Id is bound, and all other fields are ignored.
   */
  private final EntityDeletionOrUpdateAdapter<NotificationModel> __deletionAdapterOfNotificationModel;

  /**
   * Used by update. It rewrites all 17 columns of the row whose Id equals the model's Id, and
   * UPDATE OR REPLACE removes any other row whose unique values the new ones would clash with.
   */
  private final EntityDeletionOrUpdateAdapter<NotificationModel> __updateAdapterOfNotificationModel;

  /**
   * Reused by each deleteOldest call; placeholder 1 is LIMIT and placeholder 2 is OFFSET.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldest;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * The write statements are defined here once per DAO instance; the two read queries are acquired
   * per call instead.
   */
  public FollowerNotificationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationModel = new EntityInsertionAdapter<NotificationModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `FollowerNotificationTable` (`Id`,`NotiReceiverUser`,`ContentImg`,`NotiSenderUser`,`Action`,`ExampleId`,`Count`,`ActUserName`,`ActUserImg`,`ActUid`,`ExampleUid`,`ExtraInfo`,`Seen`,`UqName`,`Time`,`Hashtag`,`FollowIdentifier`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholders follow the column list in createQuery: the Long Id and every String become
      // SQL NULL when null, and int and long getters are bound as integers. The order must stay
      // matched to findById and findPage, which read by column name into the same setters.
      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationModel value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindLong(2, value.getReceiverUserId());
        if (value.getContentImg() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContentImg());
        }
        stmt.bindLong(4, value.getSenderUserId());
        stmt.bindLong(5, value.getAction());
        stmt.bindLong(6, value.getExampleId());
        stmt.bindLong(7, value.getCount());
        if (value.getActUserName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getActUserName());
        }
        if (value.getActUserImg() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getActUserImg());
        }
        stmt.bindLong(10, value.getActUid());
        stmt.bindLong(11, value.getExampleUid());
        if (value.getExtraInfo() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getExtraInfo());
        }
        final int _tmp;
        // Seen is stored as 1 or 0; the readers turn any nonzero value back into true.
        _tmp = value.isSeen() ? 1 : 0;
        stmt.bindLong(13, (long) _tmp);
        if (value.getUqName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUqName());
        }
        // Time is read from the public time field, not a getter, and the readers write it back to
        // that field.
        stmt.bindLong(15, value.time);
        if (value.getHashTag() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getHashTag());
        }
        stmt.bindLong(17, value.getFollowIdentifier());
      }
    };
    this.__insertionAdapterOfNotificationModel_1 = new EntityInsertionAdapter<NotificationModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR FAIL INTO `FollowerNotificationTable` (`Id`,`NotiReceiverUser`,`ContentImg`,`NotiSenderUser`,`Action`,`ExampleId`,`Count`,`ActUserName`,`ActUserImg`,`ActUid`,`ExampleUid`,`ExtraInfo`,`Seen`,`UqName`,`Time`,`Hashtag`,`FollowIdentifier`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds exactly like the OR REPLACE adapter above. A change to one column needs the same
      // change here, in the update adapter and in the readers.
      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationModel value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindLong(2, value.getReceiverUserId());
        if (value.getContentImg() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContentImg());
        }
        stmt.bindLong(4, value.getSenderUserId());
        stmt.bindLong(5, value.getAction());
        stmt.bindLong(6, value.getExampleId());
        stmt.bindLong(7, value.getCount());
        if (value.getActUserName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getActUserName());
        }
        if (value.getActUserImg() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getActUserImg());
        }
        stmt.bindLong(10, value.getActUid());
        stmt.bindLong(11, value.getExampleUid());
        if (value.getExtraInfo() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getExtraInfo());
        }
        final int _tmp;
        _tmp = value.isSeen() ? 1 : 0;
        stmt.bindLong(13, (long) _tmp);
        if (value.getUqName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUqName());
        }
        stmt.bindLong(15, value.time);
        if (value.getHashTag() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getHashTag());
        }
        stmt.bindLong(17, value.getFollowIdentifier());
      }
    };
    this.__deletionAdapterOfNotificationModel = new EntityDeletionOrUpdateAdapter<NotificationModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `FollowerNotificationTable` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationModel value) {
        // A null Id binds NULL, and `Id = NULL` matches no row, so deleting a model without an Id
        // removes nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfNotificationModel = new EntityDeletionOrUpdateAdapter<NotificationModel>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `FollowerNotificationTable` SET `Id` = ?,`NotiReceiverUser` = ?,`ContentImg` = ?,`NotiSenderUser` = ?,`Action` = ?,`ExampleId` = ?,`Count` = ?,`ActUserName` = ?,`ActUserImg` = ?,`ActUid` = ?,`ExampleUid` = ?,`ExtraInfo` = ?,`Seen` = ?,`UqName` = ?,`Time` = ?,`Hashtag` = ?,`FollowIdentifier` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationModel value) {
        // Placeholders 1 to 17 fill the SET list in the same order and with the same conversions
        // as the inserts; placeholder 18 is the WHERE key.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindLong(2, value.getReceiverUserId());
        if (value.getContentImg() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContentImg());
        }
        stmt.bindLong(4, value.getSenderUserId());
        stmt.bindLong(5, value.getAction());
        stmt.bindLong(6, value.getExampleId());
        stmt.bindLong(7, value.getCount());
        if (value.getActUserName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getActUserName());
        }
        if (value.getActUserImg() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getActUserImg());
        }
        stmt.bindLong(10, value.getActUid());
        stmt.bindLong(11, value.getExampleUid());
        if (value.getExtraInfo() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getExtraInfo());
        }
        final int _tmp;
        _tmp = value.isSeen() ? 1 : 0;
        stmt.bindLong(13, (long) _tmp);
        if (value.getUqName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUqName());
        }
        stmt.bindLong(15, value.time);
        if (value.getHashTag() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getHashTag());
        }
        stmt.bindLong(17, value.getFollowIdentifier());
        // The WHERE key comes from the same getter as the SET value for Id, so the row keeps its
        // Id. A null Id matches no row and nothing is updated.
        if (value.getId() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Ranks all rows by time, newest first, skips OFFSET rows and deletes the next LIMIT of
        // them. With off 50 and cnt 100, the 50 newest stay, ranks 51 to 150 go, and any older
        // rows remain. Rows with equal time have no fixed relative order, so which of them fall
        // inside the window is not defined.
        final String _query = "DELETE FROM FollowerNotificationTable WHERE Id IN (SELECT Id FROM FollowerNotificationTable ORDER BY time DESC  LIMIT ? OFFSET?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from FollowerNotificationTable";
        return _query;
      }
    };
    // Built but not used by any method.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from FollowerNotificationTable WHERE ExampleId = ?";
        return _query;
      }
    };
  }

  /**
   * An empty list inserts nothing, and the empty transaction still commits.
   */
  @Override
  public void insertAll(final List<NotificationModel> notifications) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written inside one transaction; setTransactionSuccessful() is reached only when no row
      // threw.
      __insertionAdapterOfNotificationModel.insert(notifications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final NotificationModel notification) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With OR FAIL an existing Id makes this throw, so setTransactionSuccessful is skipped and
      // the stored row stays as it was.
      __insertionAdapterOfNotificationModel_1.insert(notification);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final NotificationModel notification) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the model's Id and runs the delete; with no matching row nothing changes and
      // no error is raised.
      __deletionAdapterOfNotificationModel.handle(notification);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final NotificationModel notification) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the 18-placeholder update for this one model; a model whose Id matches no row changes
      // nothing.
      __updateAdapterOfNotificationModel.handle(notification);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteOldest(final int off, final int cnt) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction opens and released after it ends, so
    // each call reuses the same compiled DELETE.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldest.acquire();
    int _argIndex = 1;
    // Arguments are bound in SQL order, not parameter order: cnt fills LIMIT first and off fills
    // OFFSET second. In SQLite a negative LIMIT means no upper bound, so a cnt of -1 deletes every
    // row after the first off.
    _stmt.bindLong(_argIndex, cnt);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, off);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, after endTransaction(), so the shared statement is returned even when the delete throws.
      __preparedStmtOfDeleteOldest.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // All rows are removed inside one transaction, so on failure endTransaction leaves the table
    // as it was.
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
  public NotificationModel findById(final Long notificationId) {
    // The lower-case id matches the Id column because SQLite compares column names without regard
    // to case.
    final String _sql = "select * from FollowerNotificationTable  WHERE id = ?";
    // A pooled query with one argument slot; it is released in finally after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (notificationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, notificationId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All 17 column indices are resolved by name once before any row is read; a missing column
      // throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfReceiverUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "NotiReceiverUser");
      final int _cursorIndexOfContentImg = CursorUtil.getColumnIndexOrThrow(_cursor, "ContentImg");
      final int _cursorIndexOfSenderUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "NotiSenderUser");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "Action");
      final int _cursorIndexOfExampleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ExampleId");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
      final int _cursorIndexOfActUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "ActUserName");
      final int _cursorIndexOfActUserImg = CursorUtil.getColumnIndexOrThrow(_cursor, "ActUserImg");
      final int _cursorIndexOfActUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ActUid");
      final int _cursorIndexOfExampleUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ExampleUid");
      final int _cursorIndexOfExtraInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtraInfo");
      final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "Seen");
      final int _cursorIndexOfUqName = CursorUtil.getColumnIndexOrThrow(_cursor, "UqName");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "Time");
      final int _cursorIndexOfHashtag = CursorUtil.getColumnIndexOrThrow(_cursor, "Hashtag");
      final int _cursorIndexOfFollowIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "FollowIdentifier");
      final NotificationModel _result;
      // Only the first matching row is mapped; with none the result is null.
      if(_cursor.moveToFirst()) {
        _result = new NotificationModel();
        final Long _tmpId;
        // Id is checked with isNull so a NULL column gives a null Long rather than 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final int _tmpReceiverUserId;
        _tmpReceiverUserId = _cursor.getInt(_cursorIndexOfReceiverUserId);
        _result.setReceiverUserId(_tmpReceiverUserId);
        final String _tmpContentImg;
        _tmpContentImg = _cursor.getString(_cursorIndexOfContentImg);
        _result.setContentImg(_tmpContentImg);
        final int _tmpSenderUserId;
        _tmpSenderUserId = _cursor.getInt(_cursorIndexOfSenderUserId);
        _result.setSenderUserId(_tmpSenderUserId);
        final int _tmpAction;
        _tmpAction = _cursor.getInt(_cursorIndexOfAction);
        _result.setAction(_tmpAction);
        final int _tmpExampleId;
        _tmpExampleId = _cursor.getInt(_cursorIndexOfExampleId);
        _result.setExampleId(_tmpExampleId);
        final long _tmpCount;
        // Count is read as a long, unlike the int columns around it.
        _tmpCount = _cursor.getLong(_cursorIndexOfCount);
        _result.setCount(_tmpCount);
        final String _tmpActUserName;
        _tmpActUserName = _cursor.getString(_cursorIndexOfActUserName);
        _result.setActUserName(_tmpActUserName);
        final String _tmpActUserImg;
        _tmpActUserImg = _cursor.getString(_cursorIndexOfActUserImg);
        _result.setActUserImg(_tmpActUserImg);
        final int _tmpActUid;
        _tmpActUid = _cursor.getInt(_cursorIndexOfActUid);
        _result.setActUid(_tmpActUid);
        final int _tmpExampleUid;
        _tmpExampleUid = _cursor.getInt(_cursorIndexOfExampleUid);
        _result.setExampleUid(_tmpExampleUid);
        final String _tmpExtraInfo;
        _tmpExtraInfo = _cursor.getString(_cursorIndexOfExtraInfo);
        _result.setExtraInfo(_tmpExtraInfo);
        final boolean _tmpSeen;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSeen);
        // Any nonzero stored value maps to true, matching the 1 or 0 the adapters write.
        _tmpSeen = _tmp != 0;
        _result.setSeen(_tmpSeen);
        final String _tmpUqName;
        _tmpUqName = _cursor.getString(_cursorIndexOfUqName);
        _result.setUqName(_tmpUqName);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        // Written straight to the public time field, mirroring how the adapters read it.
        _result.time = _tmpTime;
        final String _tmpHashTag;
        _tmpHashTag = _cursor.getString(_cursorIndexOfHashtag);
        _result.setHashTag(_tmpHashTag);
        final int _tmpFollowIdentifier;
        _tmpFollowIdentifier = _cursor.getInt(_cursorIndexOfFollowIdentifier);
        _result.setFollowIdentifier(_tmpFollowIdentifier);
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
  public List<NotificationModel> findPage(final int off, final int cnt) {
    // Returns one page in time order, newest first. With off 20 and cnt 10 it gives the 21st to
    // 30th newest rows, or fewer when the table runs out.
    final String _sql = "select * from FollowerNotificationTable ORDER BY time DESC LIMIT ? OFFSET?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // cnt is bound first because LIMIT comes before OFFSET in the SQL text.
    _statement.bindLong(_argIndex, cnt);
    _argIndex = 2;
    _statement.bindLong(_argIndex, off);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfReceiverUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "NotiReceiverUser");
      final int _cursorIndexOfContentImg = CursorUtil.getColumnIndexOrThrow(_cursor, "ContentImg");
      final int _cursorIndexOfSenderUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "NotiSenderUser");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "Action");
      final int _cursorIndexOfExampleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ExampleId");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
      final int _cursorIndexOfActUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "ActUserName");
      final int _cursorIndexOfActUserImg = CursorUtil.getColumnIndexOrThrow(_cursor, "ActUserImg");
      final int _cursorIndexOfActUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ActUid");
      final int _cursorIndexOfExampleUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ExampleUid");
      final int _cursorIndexOfExtraInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtraInfo");
      final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "Seen");
      final int _cursorIndexOfUqName = CursorUtil.getColumnIndexOrThrow(_cursor, "UqName");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "Time");
      final int _cursorIndexOfHashtag = CursorUtil.getColumnIndexOrThrow(_cursor, "Hashtag");
      final int _cursorIndexOfFollowIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "FollowIdentifier");
      // Sized from the row count; an empty or past-the-end page returns an empty list, never null.
      final List<NotificationModel> _result = new ArrayList<NotificationModel>(_cursor.getCount());
      // moveToNext starts before the first row and visits each row once, so the list keeps the
      // query's time DESC order.
      while(_cursor.moveToNext()) {
        final NotificationModel _item;
        _item = new NotificationModel();
        final Long _tmpId;
        // Same null handling for Id as in findById; the other columns are read with the same
        // conversions.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final int _tmpReceiverUserId;
        _tmpReceiverUserId = _cursor.getInt(_cursorIndexOfReceiverUserId);
        _item.setReceiverUserId(_tmpReceiverUserId);
        final String _tmpContentImg;
        _tmpContentImg = _cursor.getString(_cursorIndexOfContentImg);
        _item.setContentImg(_tmpContentImg);
        final int _tmpSenderUserId;
        _tmpSenderUserId = _cursor.getInt(_cursorIndexOfSenderUserId);
        _item.setSenderUserId(_tmpSenderUserId);
        final int _tmpAction;
        _tmpAction = _cursor.getInt(_cursorIndexOfAction);
        _item.setAction(_tmpAction);
        final int _tmpExampleId;
        _tmpExampleId = _cursor.getInt(_cursorIndexOfExampleId);
        _item.setExampleId(_tmpExampleId);
        final long _tmpCount;
        _tmpCount = _cursor.getLong(_cursorIndexOfCount);
        _item.setCount(_tmpCount);
        final String _tmpActUserName;
        _tmpActUserName = _cursor.getString(_cursorIndexOfActUserName);
        _item.setActUserName(_tmpActUserName);
        final String _tmpActUserImg;
        _tmpActUserImg = _cursor.getString(_cursorIndexOfActUserImg);
        _item.setActUserImg(_tmpActUserImg);
        final int _tmpActUid;
        _tmpActUid = _cursor.getInt(_cursorIndexOfActUid);
        _item.setActUid(_tmpActUid);
        final int _tmpExampleUid;
        _tmpExampleUid = _cursor.getInt(_cursorIndexOfExampleUid);
        _item.setExampleUid(_tmpExampleUid);
        final String _tmpExtraInfo;
        _tmpExtraInfo = _cursor.getString(_cursorIndexOfExtraInfo);
        _item.setExtraInfo(_tmpExtraInfo);
        final boolean _tmpSeen;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSeen);
        _tmpSeen = _tmp != 0;
        _item.setSeen(_tmpSeen);
        final String _tmpUqName;
        _tmpUqName = _cursor.getString(_cursorIndexOfUqName);
        _item.setUqName(_tmpUqName);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.time = _tmpTime;
        final String _tmpHashTag;
        _tmpHashTag = _cursor.getString(_cursorIndexOfHashtag);
        _item.setHashTag(_tmpHashTag);
        final int _tmpFollowIdentifier;
        _tmpFollowIdentifier = _cursor.getInt(_cursorIndexOfFollowIdentifier);
        _item.setFollowIdentifier(_tmpFollowIdentifier);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs whether mapping succeeded or threw, so neither the cursor nor the pooled query is
      // left open.
      _cursor.close();
      _statement.release();
    }
  }
}
