/*
 * Carries out MerchandiseDao against a RoomDatabase. Writes bind the eight columns through
 * bindMerchandise, and each runs in its own transaction; the two deletes share deleteBy. Reads map
 * cursor rows through toMerchandise. The two live reads use MerchandiseLiveData, which reruns its
 * query whenever merchandise_table changes. getMerchandiseSync runs on the calling thread and
 * blocks until the row is read.
 */
package com.ralbevex.db;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.ralbevex.bean.Merchandise;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room data access for merchandise_table. The column lists here must match the CREATE statement in
 * MerchantDatabase_Impl. id and cid are TEXT, so the int arguments are bound as numbers and
 * compared as text.
 */
@SuppressWarnings("unchecked")
public class MerchandiseDao_Impl implements MerchandiseDao {
  private final RoomDatabase __db;

  /**
   * One adapter serves both insert and insertAll.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMerchandise;

  /**
   * Binds nine values: the eight columns, then the id for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMerchandise;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMerchandiseByCategory;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMerchandiseById;

  public MerchandiseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMerchandise = new EntityInsertionAdapter<Merchandise>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `merchandise_table`(`id`,`pid`,`cid`,`gname`,`unit`,`state`,`price`,`name`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Merchandise value) {
        bindMerchandise(stmt, value);
      }
    };
    this.__updateAdapterOfMerchandise = new EntityDeletionOrUpdateAdapter<Merchandise>(__db) {
      @Override
      public String createQuery() {
        // SET also writes id, but it gets the same value as the WHERE id, so the row keeps its
        // key; OR ABORT turns a constraint failure into an error for this statement.
        return "UPDATE OR ABORT `merchandise_table` SET `id` = ?,`pid` = ?,`cid` = ?,`gname` = ?,`unit` = ?,`state` = ?,`price` = ?,`name` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Merchandise value) {
        bindMerchandise(stmt, value);
        // Index 9 is the WHERE id, the same value bound at index 1.
        bindText(stmt, 9, value.getId());
      }
    };
    this.__preparedStmtOfDeleteMerchandiseByCategory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM merchandise_table WHERE cid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMerchandiseById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM merchandise_table WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Binds the 8 columns in the order of the insert and update statements.
   */
  private static void bindMerchandise(SupportSQLiteStatement stmt, Merchandise value) {
    // Indexes 1 to 8 follow the column order of both the INSERT and the UPDATE; reordering them
    // without changing those queries would write values into the wrong columns.
    bindText(stmt, 1, value.getId());
    bindText(stmt, 2, value.getPid());
    bindText(stmt, 3, value.getCid());
    bindText(stmt, 4, value.getGname());
    bindText(stmt, 5, value.getUnit());
    bindText(stmt, 6, value.getState());
    bindText(stmt, 7, value.getPrice());
    bindText(stmt, 8, value.getName());
  }

  private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    // Null fields become SQL NULL, because bindString does not take null.
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Maps the cursor's current row. Columns are looked up by name, so the order of SELECT * does
   * not matter.
   */
  private static Merchandise toMerchandise(Cursor cursor) {
    final Merchandise _item = new Merchandise();
    // getColumnIndexOrThrow throws when a column is missing, so a schema mismatch fails at read
    // time instead of leaving a field null.
    _item.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
    _item.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
    _item.setCid(cursor.getString(cursor.getColumnIndexOrThrow("cid")));
    _item.setGname(cursor.getString(cursor.getColumnIndexOrThrow("gname")));
    _item.setUnit(cursor.getString(cursor.getColumnIndexOrThrow("unit")));
    _item.setState(cursor.getString(cursor.getColumnIndexOrThrow("state")));
    _item.setPrice(cursor.getString(cursor.getColumnIndexOrThrow("price")));
    _item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
    return _item;
  }

  @Override
  public void insert(Merchandise merchandise) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMerchandise.insert(merchandise);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<Merchandise> merchandiseList) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMerchandise.insert(merchandiseList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Merchandise merchandise) {
    // Rows are matched by id. With no such row nothing changes.
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, which update discards.
      __updateAdapterOfMerchandise.handle(merchandise);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMerchandiseByCategory(int categoryId) {
    // categoryId is bound as a number and compared with the TEXT column cid as text, so 5 matches
    // a cid of '5' but not '05'.
    deleteBy(__preparedStmtOfDeleteMerchandiseByCategory, categoryId);
  }

  @Override
  public void deleteMerchandiseById(int merchandiseId) {
    deleteBy(__preparedStmtOfDeleteMerchandiseById, merchandiseId);
  }

  /**
   * Shared by both deletes, which differ only in their prepared statement.
   */
  private void deleteBy(SharedSQLiteStatement preparedStmt, int arg) {
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement is returned even when the delete fails.
    final SupportSQLiteStatement _stmt = preparedStmt.acquire();
    __db.beginTransaction();
    try {
      // Fills the single placeholder of either DELETE; if no row matches, nothing is deleted.
      _stmt.bindLong(1, arg);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      preparedStmt.release(_stmt);
    }
  }

  @Override
  public Merchandise getMerchandiseSync(int merchandiseId) {
    // A fresh query with one argument slot, released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM merchandise_table WHERE id = ?", 1);
    _statement.bindLong(1, merchandiseId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Only the first row is read; id is the primary key, so at most one row matches.
      return _cursor.moveToFirst() ? toMerchandise(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Merchandise> getMerchandise(int merchandiseId) {
    // Not released here: MerchandiseLiveData keeps the query and releases it in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM merchandise_table WHERE id = ?", 1);
    _statement.bindLong(1, merchandiseId);
    return new MerchandiseLiveData<Merchandise>(_statement) {
      @Override
      protected Merchandise map(Cursor cursor) {
        // Each compute gets a fresh cursor, so moveToFirst finds the row if there is one; null
        // when no row has the id.
        return cursor.moveToFirst() ? toMerchandise(cursor) : null;
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<Merchandise>> loadMerchandiseListByCategory(int categoryId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM merchandise_table WHERE cid = ?", 1);
    _statement.bindLong(1, categoryId);
    return new MerchandiseLiveData<List<Merchandise>>(_statement) {
      @Override
      protected List<Merchandise> map(Cursor cursor) {
        // The fresh cursor starts before the first row, so moveToNext begins at row one; an empty
        // category gives an empty list.
        final List<Merchandise> _result = new ArrayList<Merchandise>(cursor.getCount());
        while(cursor.moveToNext()) {
          _result.add(toMerchandise(cursor));
        }
        return _result;
      }
    }.getLiveData();
  }

  /**
   * Runs its query again whenever merchandise_table changes. The query is kept for the life of the
   * LiveData and released when it is collected.
   */
  private abstract class MerchandiseLiveData<T> extends ComputableLiveData<T> {
    /**
     * Bound once when the holder is created and run again on every compute.
     */
    private final RoomSQLiteQuery _statement;

    /**
     * Strong reference to the weakly registered observer; without it the observer could be
     * collected and updates would stop.
     */
    private InvalidationTracker.Observer _observer;

    MerchandiseLiveData(RoomSQLiteQuery statement) {
      this._statement = statement;
    }

    /**
     * Turns the fresh cursor into the value; compute closes the cursor afterwards, so map must not
     * keep it.
     */
    protected abstract T map(Cursor cursor);

    @Override
    protected T compute() {
      if (_observer == null) {
        _observer = new InvalidationTracker.Observer("merchandise_table") {
          @Override
          public void onInvalidated(@NonNull Set<String> tables) {
            // Marks the value stale, so ComputableLiveData runs compute again and posts the new
            // result.
            invalidate();
          }
        };
        __db.getInvalidationTracker().addWeakObserver(_observer);
      }
      final Cursor _cursor = __db.query(_statement);
      try {
        return map(_cursor);
      } finally {
        // Closed after map returns, even if mapping throws.
        _cursor.close();
      }
    }

    @Override
    protected void finalize() {
      // Released only when this holder is collected, so each live query keeps its statement until
      // then.
      _statement.release();
    }
  }
}
