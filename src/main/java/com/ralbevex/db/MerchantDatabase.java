/*
 * Declares the Room database over the four entity tables at schema version 2 and hands out one
 * shared instance, built on first request and able to upgrade version 1 files. Callers reach each
 * table through the abstract DAO getters.
 */
package com.ralbevex.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.support.annotation.NonNull;

import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchandise;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.ShopManageInfo;

@Database(entities = {Category.class, Merchandise.class, ShopManageInfo.class, Merchant.class}
        , version = 2
        , exportSchema = false
)
public abstract class MerchantDatabase extends RoomDatabase {

    private static volatile MerchantDatabase sInstance;
    // Adds the two merchant columns that version 2 reads. is_appointment needs NOT NULL DEFAULT 0
    // so that existing rows get a value, while start_time stays nullable.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `merchant_table` ADD COLUMN `is_appointment` INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE `merchant_table` ADD COLUMN `start_time` TEXT");
        }
    };

    // Double-checked locking on the volatile field means only one database is ever built. The
    // application context keeps the singleton from holding the caller's context.
    public static MerchantDatabase getInstance(Context context){
        if(sInstance==null){
            synchronized (MerchantDatabase.class){
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), MerchantDatabase.class, "merchant_database")
                            .addMigrations(MIGRATION_1_2)
                            .build();
                }
            }
        }
        return sInstance;
    }


    public abstract MerchandiseDao merchandiseDao();

    public abstract CategoryDao categoryDao();

    public abstract OrderDao orderDao();

    public abstract ShopManageInfoDao shopManageInfoDao();

    public abstract MerchantDao merchantDao();


}
