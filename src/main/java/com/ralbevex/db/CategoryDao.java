/*
 * Declares the Room operations on category_table that CategoryDao_Impl carries out: a live list of
 * all categories, inserts that overwrite by id, and deletes by id or of all rows.
 */
package com.ralbevex.db;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.ralbevex.bean.Category;

import java.util.List;

@Dao
public interface CategoryDao {

    /**
     * Returns LiveData, so observers receive the whole list again after each change to the table.
     */
    @Query("SELECT * FROM category_table")
    LiveData<List<Category>> getCategoryList();

    /**
     * REPLACE, because a renamed category is saved again under its existing id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Category category);

    /**
     * Each row replaces any stored row that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Category> categories);

    @Query("DELETE FROM category_table WHERE id = :id")
    void delete(int id);

    @Query("DELETE FROM category_table")
    void deleteAll();
}
