/*
 * Holds the database reference but defines no operations, matching its empty interface.
 */
package com.ralbevex.db;

import android.arch.persistence.room.RoomDatabase;

public class OrderDao_Impl implements OrderDao {
  private final RoomDatabase __db;

  public OrderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
