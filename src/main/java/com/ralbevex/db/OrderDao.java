/*
 * Declares a data-access interface with no queries at all.
 */
package com.ralbevex.db;

import android.arch.persistence.room.Dao;

@Dao
public interface OrderDao {
}
