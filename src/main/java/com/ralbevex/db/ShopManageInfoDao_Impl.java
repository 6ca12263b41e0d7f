/*
 * Implements the shop management DAO against the shared database. The constructor prepares an
 * insertion adapter whose INSERT OR REPLACE statement writes all seven columns. insert runs that
 * adapter inside a transaction. getShopManageInfo runs a pooled one-argument query and maps at
 * most the first row back into a ShopManageInfo, always closing the cursor and releasing the query
 * afterward.
 */
package com.ralbevex.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.ralbevex.bean.ShopManageInfo;

@SuppressWarnings("unchecked")
public class ShopManageInfoDao_Impl implements ShopManageInfoDao {
  private final RoomDatabase __db;

  /**
   * Reused for every insert; it binds an entity's fields into the statement built from
   * createQuery.
   */
  private final EntityInsertionAdapter __insertionAdapterOfShopManageInfo;

  public ShopManageInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopManageInfo = new EntityInsertionAdapter<ShopManageInfo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `shop_manage_info_table`(`pid`,`balance`,`withdraw`,`turnoverNow`,`turnoverYes`,`countNow`,`countYes`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopManageInfo value) {
        // Parameter positions follow the column order in createQuery: 1 is pid and 7 is countYes.
        // pid is an int widened to a long, so 15 binds as 15L. Each string field that is null is
        // stored as SQL NULL.
        stmt.bindLong(1, value.getPid());
        if (value.getBalance() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBalance());
        }
        if (value.getWithdraw() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getWithdraw());
        }
        if (value.getTurnoverNow() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTurnoverNow());
        }
        if (value.getTurnoverYes() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTurnoverYes());
        }
        if (value.getCountNow() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCountNow());
        }
        if (value.getCountYes() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCountYes());
        }
      }
    };
  }

  @Override
  public void insert(final ShopManageInfo info) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction discards the
    // write, so a row is either fully written or not at all.
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopManageInfo.insert(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ShopManageInfo getShopManageInfo(int pid) {
    final String _sql = "SELECT * FROM shop_manage_info_table WHERE pid=?";
    // acquire takes a query from a pool sized for one bound argument. It must be returned through
    // release, which the finally below does after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pid);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow fails at once if a column is missing, rather than reading from a
      // wrong index.
      final int _cursorIndexOfPid = _cursor.getColumnIndexOrThrow("pid");
      final int _cursorIndexOfBalance = _cursor.getColumnIndexOrThrow("balance");
      final int _cursorIndexOfWithdraw = _cursor.getColumnIndexOrThrow("withdraw");
      final int _cursorIndexOfTurnoverNow = _cursor.getColumnIndexOrThrow("turnoverNow");
      final int _cursorIndexOfTurnoverYes = _cursor.getColumnIndexOrThrow("turnoverYes");
      final int _cursorIndexOfCountNow = _cursor.getColumnIndexOrThrow("countNow");
      final int _cursorIndexOfCountYes = _cursor.getColumnIndexOrThrow("countYes");
      final ShopManageInfo _result;
      // pid is the table's primary key, so at most one row matches; when no row matches, the
      // method returns null rather than an empty object.
      if(_cursor.moveToFirst()) {
        _result = new ShopManageInfo();
        _result.setPid(_cursor.getInt(_cursorIndexOfPid));
        _result.setBalance(_cursor.getString(_cursorIndexOfBalance));
        _result.setWithdraw(_cursor.getString(_cursorIndexOfWithdraw));
        _result.setTurnoverNow(_cursor.getString(_cursorIndexOfTurnoverNow));
        _result.setTurnoverYes(_cursor.getString(_cursorIndexOfTurnoverYes));
        _result.setCountNow(_cursor.getString(_cursorIndexOfCountNow));
        _result.setCountYes(_cursor.getString(_cursorIndexOfCountYes));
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
