/*
 * Maps DeviceSession objects to and from AssetsData rows through Room. insert writes all five
 * columns with one insertion adapter, updateFileLength rewrites one column through a shared
 * prepared statement, and findByUrl reads back at most one row. Each of the three methods first
 * runs Room's suspending-transaction check. Each statement or query a method acquires is handed
 * back in a finally block.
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

import com.welderex.database.entities.DeviceSession;

/**
 * Reads and writes the AssetsData table. Every write runs between beginTransaction() and
 * endTransaction(), and setTransactionSuccessful() is reached only when the write returned
 * without throwing.
 */
public final class AssetsDaoImpl implements AssetsDao {
  private final RoomDatabase __db;

  /**
   * Inserts one DeviceSession with INSERT OR REPLACE, so a row that clashes on a uniqueness
   * constraint replaces the stored row instead of raising an error.
   */
  private final EntityInsertionAdapter<DeviceSession> __insertionAdapterOfDeviceSession;

  /**
   * The compiled UPDATE of FileLength keyed by AssetUrl. updateFileLength acquires and releases it
   * on each call, so the same statement is reused.
   */
  private final SharedSQLiteStatement __updateStatement;

  public AssetsDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceSession = new EntityInsertionAdapter<DeviceSession>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AssetsData` (`IsDownloadComplete`,`DownloadFilePath`,`AssetUrl`,`FileLength`,`DownloadLength`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceSession value) {
        // Placeholders follow the column list: isIdFlag to IsDownloadComplete,
        // getDeviceFingerprint to DownloadFilePath, getAuthUser to AssetUrl, getFileLimit to
        // FileLength and getDownloadLimit to DownloadLength. findByUrl reads the columns back into
        // the matching setters, so each value survives a round trip.
        final int _tmp;
        // Stored as 1 or 0; findByUrl treats any nonzero value as true.
        _tmp = value.isIdFlag() ? 1 : 0;
        stmt.bindLong(1, (long) _tmp);
        // Null strings are bound as SQL NULL rather than passed to bindString.
        if (value.getDeviceFingerprint() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceFingerprint());
        }
        if (value.getAuthUser() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAuthUser());
        }
        stmt.bindLong(4, value.getFileLimit());
        stmt.bindLong(5, value.getDownloadLimit());
      }
    };
    // The next three statements are built but not used by any method.
    new EntityDeletionOrUpdateAdapter<DeviceSession>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AssetsData` WHERE `AssetUrl` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceSession value) {
        if (value.getAuthUser() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAuthUser());
        }
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from AssetsData";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from AssetsData WHERE AssetUrl = ?";
        return _query;
      }
    };
    this.__updateStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Update AssetsData SET FileLength = ? WHERE AssetUrl = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final DeviceSession assetsData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceSession.insert(assetsData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateFileLength(final long fileLength, final String assetsUrl) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, fileLength);
    _argIndex = 2;
    // A null URL binds NULL, and `AssetUrl = NULL` is never true, so no row changes.
    if (assetsUrl == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, assetsUrl);
    }
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so a URL with no row updates nothing and reports no
      // error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, after endTransaction(), so the shared statement goes back even when the update throws.
      __updateStatement.release(_stmt);
    }
  }

  @Override
  public DeviceSession findByUrl(final String assetUrl) {
    final String _sql = "select * from AssetsData WHERE AssetUrl = ?";
    // Takes a pooled query with one argument slot; it is released in finally once the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (assetUrl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, assetUrl);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up by name before any row is read; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfIsDownloadComplete = CursorUtil.getColumnIndexOrThrow(_cursor, "IsDownloadComplete");
      final int _cursorIndexOfDownloadFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "DownloadFilePath");
      final int _cursorIndexOfAssetUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "AssetUrl");
      final int _cursorIndexOfFileLength = CursorUtil.getColumnIndexOrThrow(_cursor, "FileLength");
      final int _cursorIndexOfDownloadLength = CursorUtil.getColumnIndexOrThrow(_cursor, "DownloadLength");
      final DeviceSession _result;
      // Only the first matching row becomes a DeviceSession. With no match the method returns
      // null, which is also the result for a null URL.
      if(_cursor.moveToFirst()) {
        _result = new DeviceSession();
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadComplete);
        _result.setIdFlag(_tmp != 0);
        final String _tmpDownloadFilePath;
        _tmpDownloadFilePath = _cursor.getString(_cursorIndexOfDownloadFilePath);
        _result.setDeviceFingerprint(_tmpDownloadFilePath);
        final String _tmpAssetUrl;
        _tmpAssetUrl = _cursor.getString(_cursorIndexOfAssetUrl);
        _result.setAuthUser(_tmpAssetUrl);
        final long _tmpFileLength;
        _tmpFileLength = _cursor.getLong(_cursorIndexOfFileLength);
        _result.setFileLimit(_tmpFileLength);
        final long _tmpDownloadLength;
        _tmpDownloadLength = _cursor.getLong(_cursorIndexOfDownloadLength);
        _result.setDownloadLimit(_tmpDownloadLength);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
