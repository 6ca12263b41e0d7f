/*
 * Declares lookup and upsert of the shop management row keyed by pid.
 */
package com.ralbevex.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.ralbevex.bean.ShopManageInfo;

@Dao
public interface ShopManageInfoDao {

    /**
     * Returns null when no row has that pid.
     */
    @Query("SELECT * FROM shop_manage_info_table WHERE pid=:pid")
    ShopManageInfo getShopManageInfo(int pid);


    /**
     * A row with the same pid is replaced rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ShopManageInfo info);
}
