package com.ralbevex.db;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.ralbevex.bean.Merchant;

import java.util.List;

@Dao
public interface MerchantDao {

    /**
     * A merchant with the same pid is replaced as a whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Merchant merchant);

    @Query("DELETE FROM merchant_table")
    void deleteAll();

    /**
     * The first row, or null when the table is empty.
     */
    @Query("SELECT * FROM merchant_table")
    LiveData<Merchant> getMerchant();

    @Query("SELECT * FROM merchant_table")
    List<Merchant> getMerchantSync();
}
