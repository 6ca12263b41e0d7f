/*
 * Declares the Room operations on merchandise_table that MerchandiseDao_Impl carries out: one item
 * by id, live or at once; the items of a category, live; deletes by category or by id; REPLACE
 * inserts; and an update by id.
 */
package com.ralbevex.db;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.ralbevex.bean.Merchandise;

import java.util.List;

/**
 * id and cid are TEXT columns, so the int arguments are compared as text by SQLite.
 */
@Dao
public interface MerchandiseDao {

    /**
     * Emits null while no row has this id, and emits again after each change to the table.
     */
    @Query("SELECT * FROM merchandise_table WHERE id = :merchandiseId")
    LiveData<Merchandise> getMerchandise(int merchandiseId);

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM merchandise_table WHERE id = :merchandiseId")
    Merchandise getMerchandiseSync(int merchandiseId);

    @Query("SELECT * FROM merchandise_table WHERE cid = :categoryId")
    LiveData<List<Merchandise>> loadMerchandiseListByCategory(int categoryId);

    /**
     * Removes every item of the category; the category row itself stays in category_table.
     */
    @Query("DELETE FROM merchandise_table WHERE cid = :categoryId")
    void deleteMerchandiseByCategory(int categoryId);

    @Query("DELETE FROM merchandise_table WHERE id = :merchandiseId")
    void deleteMerchandiseById(int merchandiseId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Merchandise merchandise);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Merchandise> merchandiseList);

    /**
     * Unlike insert, this only changes an existing row with the same id and never adds one.
     */
    @Update
    void update(Merchandise merchandise);
}
