/*
 * Stores and reads NotificationEntity rows in NotificationTable through a RoomDatabase. insertAll
 * writes a batch with INSERT OR REPLACE, findPage reads a slice ordered newest-first by time,
 * deleteOldest removes a slice of rows from that same ordering, and deleteAll empties the table.
 * The constructor builds the insertion adapter and the pooled delete statements once, and the
 * methods reuse them on every call. Each public method calls assertNotSuspendingTransaction before
 * touching the database, and each write runs inside its own transaction that is ended in a finally
 * block.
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

import com.welderex.database.entities.NotificationEntity;

import java.util.ArrayList;
import java.util.List;

public final class NotificationDaoImpl implements PagedNotificationDao {
  /**
   * Every method asserts against this database and opens its transactions on it, and findPage also
   * queries it directly.
   */
  private final RoomDatabase __db;

  /**
   * Created once in the constructor and shared by every insertAll call.
   */
  private final EntityInsertionAdapter<NotificationEntity> __insertionAdapterOfNotificationEntity;

  /**
   * Pooled statement: each acquire must be paired with a release, which deleteOldest does in its
   * finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldest;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only builds the adapters and statements; no SQL runs until one of the methods is called.
   */
  public NotificationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationEntity = new EntityInsertionAdapter<NotificationEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholder k is bound to the k-th listed column, so adding or reordering a column means
        // changing both this list and bind below.
        return "INSERT OR REPLACE INTO `NotificationTable` (`Id`,`NotiReceiverUser`,`ContentImg`,`NotiSenderUser`,`Action`,`ExampleId`,`Count`,`ActUserName`,`ActUserImg`,`ActUid`,`ExampleUid`,`ExtraInfo`,`Seen`,`UqName`,`Time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationEntity value) {
        // Id is a nullable Long and bindLong takes a primitive, so null gets an explicit NULL;
        // unboxing it would throw a NullPointerException.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindLong(2, value.getReceiverUserId());
        // Strings that may be null are bound the same way for columns 3, 8, 9, 12 and 14.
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
        // SQLite has no boolean type, so seen is stored as 1 or 0, and findPage turns any nonzero
        // value back into true.
        _tmp = value.isSeen() ? 1 : 0;
        stmt.bindLong(13, _tmp);
        if (value.getUqName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUqName());
        }
        // time is read from the public field, not through getTime.
        stmt.bindLong(15, value.time);
      }
    };
    new EntityDeletionOrUpdateAdapter<NotificationEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `NotificationTable` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM NotificationTable WHERE Id IN (SELECT Id FROM NotificationTable ORDER BY time DESC  LIMIT ? OFFSET?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from NotificationTable";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from NotificationTable WHERE ExampleId = ?";
        return _query;
      }
    };
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // Because the delete runs inside a transaction, it is rolled back if executeUpdateDelete
    // throws, since setTransactionSuccessful is then skipped.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only when marked successful, and the statement goes back to the
      // pool even on failure.
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Orders rows by time newest first, skips position rows and deletes up to pageSize of the rest.
   * With position 40 and pageSize 20, this deletes the 41st through 60th newest rows. The table is
   * unchanged when position is at or past the row count.
   */
  @Override
  public void deleteOldest(int position, int pageSize) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldest.acquire();
    int _argIndex = 1;
    // LIMIT comes before OFFSET in the SQL, so pageSize goes to index 1 and position to index 2;
    // swapping them changes which rows are deleted.
    _stmt.bindLong(_argIndex, pageSize);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, position);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOldest.release(_stmt);
    }
  }

  /**
   * Inserts the whole list in one transaction, so if any row fails, none are kept. A row that
   * collides with a stored row on a unique key replaces it.
   */
  @Override
  public void insertAll(List<NotificationEntity> notificationEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotificationEntity.insert(notificationEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns at most limit rows, newest time first, after skipping offset rows. With limit 20,
   * offset 0 gives rows 1 to 20 and offset 20 gives rows 21 to 40. An offset past the end gives an
   * empty list.
   */
  @Override
  public List<NotificationEntity> findPage(int offset, int limit) {
    final String _sql = "select * from NotificationTable ORDER BY time DESC LIMIT ? OFFSET?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // As in deleteOldest, limit goes to index 1 and offset to index 2 to match the order of the
    // placeholders in the SQL.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if a listed column is absent from the result.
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
      // Sized to the row count, so the list does not grow while it is filled.
      final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NotificationEntity _item;
        _item = new NotificationEntity();
        final Long _tmpId;
        // Id is the only column checked for NULL, because it alone maps to a boxed type; the other
        // numeric columns are read straight into primitives.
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
        // Set through the public field, mirroring how bind reads it.
        _item.time = _tmpTime;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
