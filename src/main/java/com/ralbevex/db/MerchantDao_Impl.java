/*
 * Stores and reads Merchant rows in merchant_table for the MerchantDao interface, on top of a Room
 * database. The constructor builds two reusable statements for the shared RoomDatabase: an
 * insert-or-replace adapter and a delete-all statement. insert and deleteAll run those statements
 * inside their own transactions. getMerchant returns a LiveData that re-reads the first row
 * whenever the table changes, while getMerchantSync reads every row once. The insert column list,
 * the bind positions and both cursor mappings must all name the same 27 columns, or writes and
 * reads will disagree.
 */
package com.ralbevex.db;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.ralbevex.bean.Merchant;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The unchecked suppression covers the raw EntityInsertionAdapter field, whose insert call is not
 * tied to Merchant by its type; only insert below passes values to it, and those are always
 * Merchant objects.
 */
@SuppressWarnings("unchecked")
public class MerchantDao_Impl implements MerchantDao {
  /**
   * Database that every statement, query, transaction and invalidation observer in this class runs
   * against; both statement holders below are bound to it in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Built once per DAO and reused for every insert, so the same insert-or-replace SQL serves all
   * calls instead of being rebuilt each time.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMerchant;

  /**
   * Shared delete statement; deleteAll must pair each acquire with a release so later calls can
   * take it again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only wires the two statement holders to the database; no SQL runs until insert, deleteAll or
   * one of the queries is called.
   */
  public MerchantDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMerchant = new EntityInsertionAdapter<Merchant>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts with an existing key or unique constraint
        // overwrite the old row instead of failing. The 27 placeholders follow the listed column
        // order, and bind fills them by that position.
        return "INSERT OR REPLACE INTO `merchant_table`(`pid`,`pic`,`phone`,`sname`,`balance`,`un_getmoney`,`real_name`,`password`,`scope_business`,`business_license`,`food_license`,`card_pic`,`money`,`address`,`accid`,`token`,`cameraid`,`status`,`roomid`,`marketid`,`classname`,`ename`,`device_number`,`examine`,`examine_info`,`start_time`,`is_appointment`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 26 from the String getters, binding SQL NULL when a getter returns
      // null and the text otherwise. For example, a Merchant with only pid set binds its pid at 1,
      // NULL at 2 through 26, and 0 or its is_appointment value at 27.
      @Override
      public void bind(SupportSQLiteStatement stmt, Merchant value) {
        if (value.getPid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPid());
        }
        if (value.getPic() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPic());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPhone());
        }
        if (value.getSname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSname());
        }
        if (value.getBalance() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBalance());
        }
        if (value.getUn_getmoney() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUn_getmoney());
        }
        if (value.getReal_name() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getReal_name());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPassword());
        }
        if (value.getScope_business() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getScope_business());
        }
        if (value.getBusiness_license() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getBusiness_license());
        }
        if (value.getFood_license() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFood_license());
        }
        if (value.getCard_pic() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCard_pic());
        }
        if (value.getMoney() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMoney());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAddress());
        }
        if (value.getAccid() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getAccid());
        }
        if (value.getToken() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getToken());
        }
        if (value.getCameraid() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getCameraid());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getStatus());
        }
        if (value.getRoomid() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getRoomid());
        }
        if (value.getMarketid() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getMarketid());
        }
        if (value.getClassname() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getClassname());
        }
        if (value.getEname() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getEname());
        }
        if (value.getDevice_number() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getDevice_number());
        }
        if (value.getExamine() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getExamine());
        }
        if (value.getExamine_info() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getExamine_info());
        }
        if (value.getStart_time() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getStart_time());
        }
        // is_appointment comes from an int getter, so it is always bound as a number with no null
        // branch; this fits the NOT NULL DEFAULT 0 column added by the version 1 to 2 migration.
        stmt.bindLong(27, value.getIs_appointment());
      }
    };
    // The DELETE has no WHERE clause and no placeholders, so nothing has to be bound before it
    // runs.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM merchant_table";
        return _query;
      }
    };
  }

  /**
   * One row per call, each in its own transaction: setTransactionSuccessful is reached only if the
   * insert does not throw, so on failure endTransaction rolls the write back.
   */
  @Override
  public void insert(Merchant merchant) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMerchant.insert(merchant);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction is always closed, whether the insert
      // succeeded or threw.
      __db.endTransaction();
    }
  }

  /**
   * Clears the whole table in one transaction, rolling back if the delete throws.
   */
  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction opens and released in finally after it
    // closes, so it goes back to the shared holder even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows that this returns is ignored; an empty table simply deletes
      // nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns a LiveData whose value is recomputed whenever merchant_table is invalidated. It emits
   * the first row as a Merchant, or null when the table is empty.
   */
  @Override
  public LiveData<Merchant> getMerchant() {
    final String _sql = "SELECT * FROM merchant_table";
    // The query has no arguments, hence 0 bind slots. The one statement is kept for the whole life
    // of the LiveData and reused by every compute, so it is released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<Merchant>() {
      // Held in a field because the tracker keeps only a weak reference; this field is what keeps
      // the observer reachable as long as the LiveData is.
      private InvalidationTracker.Observer _observer;

      @Override
      protected Merchant compute() {
        // The null check registers the observer on the first compute only, so repeated recomputes
        // after each invalidation do not stack up observers.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("merchant_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // invalidate makes the ComputableLiveData run compute again, which re-queries the
              // table and posts the fresh Merchant or null to observers.
              invalidate();
            }
          };
          // Registered weakly, so the tracker does not by itself keep this LiveData and its
          // observer alive.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each compute opens a new cursor and closes it in finally, so no cursor outlives a single
        // evaluation.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Positions are looked up by column name, not taken from SELECT * order;
          // getColumnIndexOrThrow throws if a named column is absent from the table.
          final int _cursorIndexOfPid = _cursor.getColumnIndexOrThrow("pid");
          final int _cursorIndexOfPic = _cursor.getColumnIndexOrThrow("pic");
          final int _cursorIndexOfPhone = _cursor.getColumnIndexOrThrow("phone");
          final int _cursorIndexOfSname = _cursor.getColumnIndexOrThrow("sname");
          final int _cursorIndexOfBalance = _cursor.getColumnIndexOrThrow("balance");
          final int _cursorIndexOfUnGetmoney = _cursor.getColumnIndexOrThrow("un_getmoney");
          final int _cursorIndexOfRealName = _cursor.getColumnIndexOrThrow("real_name");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfScopeBusiness = _cursor.getColumnIndexOrThrow("scope_business");
          final int _cursorIndexOfBusinessLicense = _cursor.getColumnIndexOrThrow("business_license");
          final int _cursorIndexOfFoodLicense = _cursor.getColumnIndexOrThrow("food_license");
          final int _cursorIndexOfCardPic = _cursor.getColumnIndexOrThrow("card_pic");
          final int _cursorIndexOfMoney = _cursor.getColumnIndexOrThrow("money");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfAccid = _cursor.getColumnIndexOrThrow("accid");
          final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
          final int _cursorIndexOfCameraid = _cursor.getColumnIndexOrThrow("cameraid");
          final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
          final int _cursorIndexOfRoomid = _cursor.getColumnIndexOrThrow("roomid");
          final int _cursorIndexOfMarketid = _cursor.getColumnIndexOrThrow("marketid");
          final int _cursorIndexOfClassname = _cursor.getColumnIndexOrThrow("classname");
          final int _cursorIndexOfEname = _cursor.getColumnIndexOrThrow("ename");
          final int _cursorIndexOfDeviceNumber = _cursor.getColumnIndexOrThrow("device_number");
          final int _cursorIndexOfExamine = _cursor.getColumnIndexOrThrow("examine");
          final int _cursorIndexOfExamineInfo = _cursor.getColumnIndexOrThrow("examine_info");
          final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
          final int _cursorIndexOfIsAppointment = _cursor.getColumnIndexOrThrow("is_appointment");
          // Final but assigned on both branches below, so the compiler ensures every path sets it
          // exactly once before return.
          final Merchant _result;
          // Only the first row is mapped. With two stored merchants, whichever row SQLite returns
          // first wins and the other is ignored; with none, the LiveData receives null.
          if(_cursor.moveToFirst()) {
            _result = new Merchant();
            final String _tmpPid;
            // getString returns null for SQL NULL cells, and that null is handed to the setter
            // unchanged, mirroring the null binding in bind.
            _tmpPid = _cursor.getString(_cursorIndexOfPid);
            _result.setPid(_tmpPid);
            final String _tmpPic;
            _tmpPic = _cursor.getString(_cursorIndexOfPic);
            _result.setPic(_tmpPic);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            _result.setPhone(_tmpPhone);
            final String _tmpSname;
            _tmpSname = _cursor.getString(_cursorIndexOfSname);
            _result.setSname(_tmpSname);
            final String _tmpBalance;
            _tmpBalance = _cursor.getString(_cursorIndexOfBalance);
            _result.setBalance(_tmpBalance);
            final String _tmpUn_getmoney;
            _tmpUn_getmoney = _cursor.getString(_cursorIndexOfUnGetmoney);
            _result.setUn_getmoney(_tmpUn_getmoney);
            final String _tmpReal_name;
            _tmpReal_name = _cursor.getString(_cursorIndexOfRealName);
            _result.setReal_name(_tmpReal_name);
            final String _tmpPassword;
            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            _result.setPassword(_tmpPassword);
            final String _tmpScope_business;
            _tmpScope_business = _cursor.getString(_cursorIndexOfScopeBusiness);
            _result.setScope_business(_tmpScope_business);
            final String _tmpBusiness_license;
            _tmpBusiness_license = _cursor.getString(_cursorIndexOfBusinessLicense);
            _result.setBusiness_license(_tmpBusiness_license);
            final String _tmpFood_license;
            _tmpFood_license = _cursor.getString(_cursorIndexOfFoodLicense);
            _result.setFood_license(_tmpFood_license);
            final String _tmpCard_pic;
            _tmpCard_pic = _cursor.getString(_cursorIndexOfCardPic);
            _result.setCard_pic(_tmpCard_pic);
            final String _tmpMoney;
            _tmpMoney = _cursor.getString(_cursorIndexOfMoney);
            _result.setMoney(_tmpMoney);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _result.setAddress(_tmpAddress);
            final String _tmpAccid;
            _tmpAccid = _cursor.getString(_cursorIndexOfAccid);
            _result.setAccid(_tmpAccid);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            _result.setToken(_tmpToken);
            final String _tmpCameraid;
            _tmpCameraid = _cursor.getString(_cursorIndexOfCameraid);
            _result.setCameraid(_tmpCameraid);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            _result.setStatus(_tmpStatus);
            final String _tmpRoomid;
            _tmpRoomid = _cursor.getString(_cursorIndexOfRoomid);
            _result.setRoomid(_tmpRoomid);
            final String _tmpMarketid;
            _tmpMarketid = _cursor.getString(_cursorIndexOfMarketid);
            _result.setMarketid(_tmpMarketid);
            final String _tmpClassname;
            _tmpClassname = _cursor.getString(_cursorIndexOfClassname);
            _result.setClassname(_tmpClassname);
            final String _tmpEname;
            _tmpEname = _cursor.getString(_cursorIndexOfEname);
            _result.setEname(_tmpEname);
            final String _tmpDevice_number;
            _tmpDevice_number = _cursor.getString(_cursorIndexOfDeviceNumber);
            _result.setDevice_number(_tmpDevice_number);
            final String _tmpExamine;
            _tmpExamine = _cursor.getString(_cursorIndexOfExamine);
            _result.setExamine(_tmpExamine);
            final String _tmpExamine_info;
            _tmpExamine_info = _cursor.getString(_cursorIndexOfExamineInfo);
            _result.setExamine_info(_tmpExamine_info);
            final String _tmpStart_time;
            _tmpStart_time = _cursor.getString(_cursorIndexOfStartTime);
            _result.setStart_time(_tmpStart_time);
            final int _tmpIs_appointment;
            // The only non-String field, read with getInt to match the int setter and the int
            // bound at position 27 on insert.
            _tmpIs_appointment = _cursor.getInt(_cursorIndexOfIsAppointment);
            _result.setIs_appointment(_tmpIs_appointment);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releasing here rather than after compute is needed because compute may run many times
      // against the same statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Blocking read of every row, run on the calling thread, unlike getMerchant's background
   * recompute. Returns an empty list, never null, when the table is empty.
   */
  @Override
  public List<Merchant> getMerchantSync() {
    final String _sql = "SELECT * FROM merchant_table";
    // A fresh pooled statement per call, released in finally once this single read is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPid = _cursor.getColumnIndexOrThrow("pid");
      final int _cursorIndexOfPic = _cursor.getColumnIndexOrThrow("pic");
      final int _cursorIndexOfPhone = _cursor.getColumnIndexOrThrow("phone");
      final int _cursorIndexOfSname = _cursor.getColumnIndexOrThrow("sname");
      final int _cursorIndexOfBalance = _cursor.getColumnIndexOrThrow("balance");
      final int _cursorIndexOfUnGetmoney = _cursor.getColumnIndexOrThrow("un_getmoney");
      final int _cursorIndexOfRealName = _cursor.getColumnIndexOrThrow("real_name");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfScopeBusiness = _cursor.getColumnIndexOrThrow("scope_business");
      final int _cursorIndexOfBusinessLicense = _cursor.getColumnIndexOrThrow("business_license");
      final int _cursorIndexOfFoodLicense = _cursor.getColumnIndexOrThrow("food_license");
      final int _cursorIndexOfCardPic = _cursor.getColumnIndexOrThrow("card_pic");
      final int _cursorIndexOfMoney = _cursor.getColumnIndexOrThrow("money");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfAccid = _cursor.getColumnIndexOrThrow("accid");
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final int _cursorIndexOfCameraid = _cursor.getColumnIndexOrThrow("cameraid");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfRoomid = _cursor.getColumnIndexOrThrow("roomid");
      final int _cursorIndexOfMarketid = _cursor.getColumnIndexOrThrow("marketid");
      final int _cursorIndexOfClassname = _cursor.getColumnIndexOrThrow("classname");
      final int _cursorIndexOfEname = _cursor.getColumnIndexOrThrow("ename");
      final int _cursorIndexOfDeviceNumber = _cursor.getColumnIndexOrThrow("device_number");
      final int _cursorIndexOfExamine = _cursor.getColumnIndexOrThrow("examine");
      final int _cursorIndexOfExamineInfo = _cursor.getColumnIndexOrThrow("examine_info");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfIsAppointment = _cursor.getColumnIndexOrThrow("is_appointment");
      // Pre-sized with getCount so the list does not have to grow. moveToNext starts before the
      // first row, so the loop visits each row exactly once, in the order SQLite returns them.
      final List<Merchant> _result = new ArrayList<Merchant>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Merchant _item;
        _item = new Merchant();
        final String _tmpPid;
        _tmpPid = _cursor.getString(_cursorIndexOfPid);
        _item.setPid(_tmpPid);
        final String _tmpPic;
        _tmpPic = _cursor.getString(_cursorIndexOfPic);
        _item.setPic(_tmpPic);
        final String _tmpPhone;
        _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        _item.setPhone(_tmpPhone);
        final String _tmpSname;
        _tmpSname = _cursor.getString(_cursorIndexOfSname);
        _item.setSname(_tmpSname);
        final String _tmpBalance;
        _tmpBalance = _cursor.getString(_cursorIndexOfBalance);
        _item.setBalance(_tmpBalance);
        final String _tmpUn_getmoney;
        _tmpUn_getmoney = _cursor.getString(_cursorIndexOfUnGetmoney);
        _item.setUn_getmoney(_tmpUn_getmoney);
        final String _tmpReal_name;
        _tmpReal_name = _cursor.getString(_cursorIndexOfRealName);
        _item.setReal_name(_tmpReal_name);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.setPassword(_tmpPassword);
        final String _tmpScope_business;
        _tmpScope_business = _cursor.getString(_cursorIndexOfScopeBusiness);
        _item.setScope_business(_tmpScope_business);
        final String _tmpBusiness_license;
        _tmpBusiness_license = _cursor.getString(_cursorIndexOfBusinessLicense);
        _item.setBusiness_license(_tmpBusiness_license);
        final String _tmpFood_license;
        _tmpFood_license = _cursor.getString(_cursorIndexOfFoodLicense);
        _item.setFood_license(_tmpFood_license);
        final String _tmpCard_pic;
        _tmpCard_pic = _cursor.getString(_cursorIndexOfCardPic);
        _item.setCard_pic(_tmpCard_pic);
        final String _tmpMoney;
        _tmpMoney = _cursor.getString(_cursorIndexOfMoney);
        _item.setMoney(_tmpMoney);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        _item.setAddress(_tmpAddress);
        final String _tmpAccid;
        _tmpAccid = _cursor.getString(_cursorIndexOfAccid);
        _item.setAccid(_tmpAccid);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        _item.setToken(_tmpToken);
        final String _tmpCameraid;
        _tmpCameraid = _cursor.getString(_cursorIndexOfCameraid);
        _item.setCameraid(_tmpCameraid);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final String _tmpRoomid;
        _tmpRoomid = _cursor.getString(_cursorIndexOfRoomid);
        _item.setRoomid(_tmpRoomid);
        final String _tmpMarketid;
        _tmpMarketid = _cursor.getString(_cursorIndexOfMarketid);
        _item.setMarketid(_tmpMarketid);
        final String _tmpClassname;
        _tmpClassname = _cursor.getString(_cursorIndexOfClassname);
        _item.setClassname(_tmpClassname);
        final String _tmpEname;
        _tmpEname = _cursor.getString(_cursorIndexOfEname);
        _item.setEname(_tmpEname);
        final String _tmpDevice_number;
        _tmpDevice_number = _cursor.getString(_cursorIndexOfDeviceNumber);
        _item.setDevice_number(_tmpDevice_number);
        final String _tmpExamine;
        _tmpExamine = _cursor.getString(_cursorIndexOfExamine);
        _item.setExamine(_tmpExamine);
        final String _tmpExamine_info;
        _tmpExamine_info = _cursor.getString(_cursorIndexOfExamineInfo);
        _item.setExamine_info(_tmpExamine_info);
        final String _tmpStart_time;
        _tmpStart_time = _cursor.getString(_cursorIndexOfStartTime);
        _item.setStart_time(_tmpStart_time);
        final int _tmpIs_appointment;
        _tmpIs_appointment = _cursor.getInt(_cursorIndexOfIsAppointment);
        _item.setIs_appointment(_tmpIs_appointment);
        // Each row becomes its own Merchant, mapped field by field the same way as in getMerchant.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, and both happen even if mapping a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
