/*
 * Carries out CategoryDao against a RoomDatabase. Inserts go through one reused insertion adapter
 * and deletes through two shared statements. The list query goes through a LiveData that
 * recomputes when the table changes. Each write runs in its own transaction, which commits only if
 * setTransactionSuccessful is reached before endTransaction.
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

import com.ralbevex.bean.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room data access for category_table. The column lists here must match the CREATE statement in
 * MerchantDatabase_Impl.
 */
@SuppressWarnings("unchecked")
public class CategoryDao_Impl implements CategoryDao {
  /**
   * Runs every statement and owns the invalidation tracker that the list query observes.
   */
  private final RoomDatabase __db;

  /**
   * Built once and used by both insert and insertAll.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCategory;

  /**
   * Acquired per call and released in finally, so the next call can reuse the compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CategoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCategory = new EntityInsertionAdapter<Category>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes the row with a clashing id and inserts the new one, which matches the
        // DAO's REPLACE strategy.
        return "INSERT OR REPLACE INTO `category_table`(`id`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Category value) {
        // Bind indexes start at 1 and follow the column list above: 1 is id, 2 is name.
        stmt.bindLong(1, value.getId());
        // A null name is bound as SQL NULL, because bindString does not take null.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM category_table WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM category_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(Category category) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls back, leaving
    // the table unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCategory.insert(category);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<Category> categories) {
    // All rows go in one transaction, so a failure leaves none of them.
    __db.beginTransaction();
    try {
      // An empty list inserts nothing and commits an empty transaction.
      __insertionAdapterOfCategory.insert(categories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(int id) {
    // Acquired before the transaction, so the finally block can always release it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // An id with no matching row deletes nothing and raises no error.
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, even on failure, so the shared statement is not left
      // locked.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Empties the table, so observers of getCategoryList then receive an empty list.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Category>> getCategoryList() {
    final String _sql = "SELECT * FROM category_table";
    // Acquired with 0 argument slots because the query has none; it lives as long as the LiveData
    // and is released in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<Category>>() {
      // Kept in a field because the tracker holds it only weakly; without this reference it could
      // be collected and updates would stop.
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Category> compute() {
        // Any change to category_table recomputes the list and emits it again.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("category_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // invalidate makes ComputableLiveData run compute again, which reruns the query and
              // posts the new list.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are found by name, so the column order of SELECT * does not matter; a missing
          // column throws.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          // Sized to the row count; a table with no rows gives an empty list, never null.
          final List<Category> _result = new ArrayList<Category>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Category _item;
            _item = new Category();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed on every compute, even if mapping throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is released only when this holder is garbage collected.
        _statement.release();
      }
    }.getLiveData();
  }
}
