/*
 * Connects the merchant database to SQLite. createOpenHelper builds a RoomOpenHelper whose
 * delegate creates, drops and checks the four entity tables and the room_master_table record, then
 * passes it to the configured helper factory. The invalidation tracker watches the same four
 * tables. A table added to the schema must therefore also be added to createAllTables,
 * dropAllTables, validateMigration, clearAllTables and createInvalidationTracker. Each DAO getter
 * builds its implementation lazily, once, and caches it in a volatile field shared across threads.
 * clearAllTables empties the tables in one transaction and then compacts the file.
 */
package com.ralbevex.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class MerchantDatabase_Impl extends MerchantDatabase {
  /**
   * Each DAO field starts null and is filled at most once by its getter; volatile lets a thread
   * that reads it without taking the lock still see a fully constructed instance.
   */
  private volatile OrderDao _orderDao;

  private volatile CategoryDao _categoryDao;

  private volatile MerchandiseDao _merchandiseDao;

  private volatile ShopManageInfoDao _shopManageInfoDao;

  private volatile MerchantDao _merchantDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(2) marks schema version 2. The two strings after the delegate are the hashes
    // RoomOpenHelper checks against the value stored in room_master_table when deciding whether
    // the file's schema matches this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every statement uses IF NOT EXISTS, so running createAllTables on a file that already
        // holds some of these tables leaves those tables and their rows in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `category_table` (`id` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `merchandise_table` (`id` TEXT NOT NULL, `pid` TEXT, `cid` TEXT, `gname` TEXT, `unit` TEXT, `state` TEXT, `price` TEXT, `name` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `shop_manage_info_table` (`pid` INTEGER NOT NULL, `balance` TEXT, `withdraw` TEXT, `turnoverNow` TEXT, `turnoverYes` TEXT, `countNow` TEXT, `countYes` TEXT, PRIMARY KEY(`pid`))");
        // Apart from pid, is_appointment is the only column here declared NOT NULL;
        // validateMigration expects exactly that not-null flag.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `merchant_table` (`pid` TEXT NOT NULL, `pic` TEXT, `phone` TEXT, `sname` TEXT, `balance` TEXT, `un_getmoney` TEXT, `real_name` TEXT, `password` TEXT, `scope_business` TEXT, `business_license` TEXT, `food_license` TEXT, `card_pic` TEXT, `money` TEXT, `address` TEXT, `accid` TEXT, `token` TEXT, `cameraid` TEXT, `status` TEXT, `roomid` TEXT, `marketid` TEXT, `classname` TEXT, `ename` TEXT, `device_number` TEXT, `examine` TEXT, `examine_info` TEXT, `start_time` TEXT, `is_appointment` INTEGER NOT NULL, PRIMARY KEY(`pid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id combined with INSERT OR REPLACE keeps room_master_table at a single row.
        // The stored hash must equal the identity hash passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1af4eba3d7f1d8ea5acc5b1e73ff714c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four entity tables are dropped; room_master_table survives and is overwritten
        // the next time createAllTables runs.
        _db.execSQL("DROP TABLE IF EXISTS `category_table`");
        _db.execSQL("DROP TABLE IF EXISTS `merchandise_table`");
        _db.execSQL("DROP TABLE IF EXISTS `shop_manage_info_table`");
        _db.execSQL("DROP TABLE IF EXISTS `merchant_table`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks can be null, so it is checked before looping.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned and the invalidation tracker is set up before the registered
        // callbacks run, so those callbacks see a database that is already wired in.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each block builds the expected shape of one table and compares it with TableInfo.read of
        // the real file. Column takes a name, a type, a not-null flag and a primary-key position.
        // For example, id INTEGER true 1 is a non-null column that is the first and only key
        // column, while 0 means the column is not part of the key. Any difference, such as a
        // column a migration forgot to add, throws with both shapes in the message.
        final HashMap<String, TableInfo.Column> _columnsCategoryTable = new HashMap<String, TableInfo.Column>(2);
        _columnsCategoryTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCategoryTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        // No foreign keys or indices are expected for any of the four tables, so empty sets are
        // passed.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategoryTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategoryTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCategoryTable = new TableInfo("category_table", _columnsCategoryTable, _foreignKeysCategoryTable, _indicesCategoryTable);
        final TableInfo _existingCategoryTable = TableInfo.read(_db, "category_table");
        if (! _infoCategoryTable.equals(_existingCategoryTable)) {
          throw new IllegalStateException("Migration didn't properly handle category_table(com.ralbevex.bean.Category).\n"
                  + " Expected:\n" + _infoCategoryTable + "\n"
                  + " Found:\n" + _existingCategoryTable);
        }
        final HashMap<String, TableInfo.Column> _columnsMerchandiseTable = new HashMap<String, TableInfo.Column>(8);
        _columnsMerchandiseTable.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsMerchandiseTable.put("pid", new TableInfo.Column("pid", "TEXT", false, 0));
        _columnsMerchandiseTable.put("cid", new TableInfo.Column("cid", "TEXT", false, 0));
        _columnsMerchandiseTable.put("gname", new TableInfo.Column("gname", "TEXT", false, 0));
        _columnsMerchandiseTable.put("unit", new TableInfo.Column("unit", "TEXT", false, 0));
        _columnsMerchandiseTable.put("state", new TableInfo.Column("state", "TEXT", false, 0));
        _columnsMerchandiseTable.put("price", new TableInfo.Column("price", "TEXT", false, 0));
        _columnsMerchandiseTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMerchandiseTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMerchandiseTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMerchandiseTable = new TableInfo("merchandise_table", _columnsMerchandiseTable, _foreignKeysMerchandiseTable, _indicesMerchandiseTable);
        final TableInfo _existingMerchandiseTable = TableInfo.read(_db, "merchandise_table");
        if (! _infoMerchandiseTable.equals(_existingMerchandiseTable)) {
          throw new IllegalStateException("Migration didn't properly handle merchandise_table(com.ralbevex.bean.Merchandise).\n"
                  + " Expected:\n" + _infoMerchandiseTable + "\n"
                  + " Found:\n" + _existingMerchandiseTable);
        }
        // Here pid is INTEGER, unlike the TEXT pid of merchant_table. This matches the bindLong
        // and getInt that ShopManageInfoDao_Impl uses for it.
        final HashMap<String, TableInfo.Column> _columnsShopManageInfoTable = new HashMap<String, TableInfo.Column>(7);
        _columnsShopManageInfoTable.put("pid", new TableInfo.Column("pid", "INTEGER", true, 1));
        _columnsShopManageInfoTable.put("balance", new TableInfo.Column("balance", "TEXT", false, 0));
        _columnsShopManageInfoTable.put("withdraw", new TableInfo.Column("withdraw", "TEXT", false, 0));
        _columnsShopManageInfoTable.put("turnoverNow", new TableInfo.Column("turnoverNow", "TEXT", false, 0));
        _columnsShopManageInfoTable.put("turnoverYes", new TableInfo.Column("turnoverYes", "TEXT", false, 0));
        _columnsShopManageInfoTable.put("countNow", new TableInfo.Column("countNow", "TEXT", false, 0));
        _columnsShopManageInfoTable.put("countYes", new TableInfo.Column("countYes", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShopManageInfoTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShopManageInfoTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShopManageInfoTable = new TableInfo("shop_manage_info_table", _columnsShopManageInfoTable, _foreignKeysShopManageInfoTable, _indicesShopManageInfoTable);
        final TableInfo _existingShopManageInfoTable = TableInfo.read(_db, "shop_manage_info_table");
        if (! _infoShopManageInfoTable.equals(_existingShopManageInfoTable)) {
          throw new IllegalStateException("Migration didn't properly handle shop_manage_info_table(com.ralbevex.bean.ShopManageInfo).\n"
                  + " Expected:\n" + _infoShopManageInfoTable + "\n"
                  + " Found:\n" + _existingShopManageInfoTable);
        }
        // Capacity 27 matches the 27 columns put below and the 27 columns in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsMerchantTable = new HashMap<String, TableInfo.Column>(27);
        _columnsMerchantTable.put("pid", new TableInfo.Column("pid", "TEXT", true, 1));
        _columnsMerchantTable.put("pic", new TableInfo.Column("pic", "TEXT", false, 0));
        _columnsMerchantTable.put("phone", new TableInfo.Column("phone", "TEXT", false, 0));
        _columnsMerchantTable.put("sname", new TableInfo.Column("sname", "TEXT", false, 0));
        _columnsMerchantTable.put("balance", new TableInfo.Column("balance", "TEXT", false, 0));
        _columnsMerchantTable.put("un_getmoney", new TableInfo.Column("un_getmoney", "TEXT", false, 0));
        _columnsMerchantTable.put("real_name", new TableInfo.Column("real_name", "TEXT", false, 0));
        _columnsMerchantTable.put("password", new TableInfo.Column("password", "TEXT", false, 0));
        _columnsMerchantTable.put("scope_business", new TableInfo.Column("scope_business", "TEXT", false, 0));
        _columnsMerchantTable.put("business_license", new TableInfo.Column("business_license", "TEXT", false, 0));
        _columnsMerchantTable.put("food_license", new TableInfo.Column("food_license", "TEXT", false, 0));
        _columnsMerchantTable.put("card_pic", new TableInfo.Column("card_pic", "TEXT", false, 0));
        _columnsMerchantTable.put("money", new TableInfo.Column("money", "TEXT", false, 0));
        _columnsMerchantTable.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsMerchantTable.put("accid", new TableInfo.Column("accid", "TEXT", false, 0));
        _columnsMerchantTable.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        _columnsMerchantTable.put("cameraid", new TableInfo.Column("cameraid", "TEXT", false, 0));
        _columnsMerchantTable.put("status", new TableInfo.Column("status", "TEXT", false, 0));
        _columnsMerchantTable.put("roomid", new TableInfo.Column("roomid", "TEXT", false, 0));
        _columnsMerchantTable.put("marketid", new TableInfo.Column("marketid", "TEXT", false, 0));
        _columnsMerchantTable.put("classname", new TableInfo.Column("classname", "TEXT", false, 0));
        _columnsMerchantTable.put("ename", new TableInfo.Column("ename", "TEXT", false, 0));
        _columnsMerchantTable.put("device_number", new TableInfo.Column("device_number", "TEXT", false, 0));
        _columnsMerchantTable.put("examine", new TableInfo.Column("examine", "TEXT", false, 0));
        _columnsMerchantTable.put("examine_info", new TableInfo.Column("examine_info", "TEXT", false, 0));
        _columnsMerchantTable.put("start_time", new TableInfo.Column("start_time", "TEXT", false, 0));
        _columnsMerchantTable.put("is_appointment", new TableInfo.Column("is_appointment", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMerchantTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMerchantTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMerchantTable = new TableInfo("merchant_table", _columnsMerchantTable, _foreignKeysMerchantTable, _indicesMerchantTable);
        final TableInfo _existingMerchantTable = TableInfo.read(_db, "merchant_table");
        if (! _infoMerchantTable.equals(_existingMerchantTable)) {
          throw new IllegalStateException("Migration didn't properly handle merchant_table(com.ralbevex.bean.Merchant).\n"
                  + " Expected:\n" + _infoMerchantTable + "\n"
                  + " Found:\n" + _existingMerchantTable);
        }
      }
    }, "1af4eba3d7f1d8ea5acc5b1e73ff714c", "6777afdd5fad6afc005415cf035df900");
    // The callback is what routes create, upgrade and open events from the helper into the
    // delegate above; context and file name come from the builder's configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory supplied in the configuration chooses the concrete SQLite helper; this class
    // only provides the configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The names must exactly match the created tables, since the tracker watches only the tables
    // listed here.
    return new InvalidationTracker(this, "category_table","merchandise_table","shop_manage_info_table","merchant_table");
  }

  @Override
  public void clearAllTables() {
    // assertNotMainThread rejects a call from the main thread unless the builder allowed
    // main-thread queries, because the deletes and VACUUM below run synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction. setTransactionSuccessful is reached only if every
      // delete succeeded, so a failure in endTransaction discards the whole set rather than
      // leaving some tables cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `category_table`");
      _db.execSQL("DELETE FROM `merchandise_table`");
      _db.execSQL("DELETE FROM `shop_manage_info_table`");
      _db.execSQL("DELETE FROM `merchant_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Because this sits in finally, it runs even after a failed delete. The returned cursor is
      // closed at once since only the side effect is wanted. In WAL mode, FULL copies the log back
      // into the main file before VACUUM rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. When the caller had already opened a
      // transaction around this call, VACUUM is skipped and the deletes commit with that outer
      // transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: the unlocked read serves the common case, and the second null check
   * under the lock stops two threads that both saw null from each building a DAO.
   */
  @Override
  public OrderDao orderDao() {
    if (_orderDao != null) {
      return _orderDao;
    } else {
      synchronized(this) {
        if(_orderDao == null) {
          _orderDao = new OrderDao_Impl(this);
        }
        return _orderDao;
      }
    }
  }

  /**
   * Uses the same once-only caching as orderDao.
   */
  @Override
  public CategoryDao categoryDao() {
    if (_categoryDao != null) {
      return _categoryDao;
    } else {
      synchronized(this) {
        if(_categoryDao == null) {
          _categoryDao = new CategoryDao_Impl(this);
        }
        return _categoryDao;
      }
    }
  }

  /**
   * Uses the same once-only caching as orderDao.
   */
  @Override
  public MerchandiseDao merchandiseDao() {
    if (_merchandiseDao != null) {
      return _merchandiseDao;
    } else {
      synchronized(this) {
        if(_merchandiseDao == null) {
          _merchandiseDao = new MerchandiseDao_Impl(this);
        }
        return _merchandiseDao;
      }
    }
  }

  /**
   * Uses the same once-only caching as orderDao.
   */
  @Override
  public ShopManageInfoDao shopManageInfoDao() {
    if (_shopManageInfoDao != null) {
      return _shopManageInfoDao;
    } else {
      synchronized(this) {
        if(_shopManageInfoDao == null) {
          _shopManageInfoDao = new ShopManageInfoDao_Impl(this);
        }
        return _shopManageInfoDao;
      }
    }
  }

  /**
   * Uses the same once-only caching as orderDao.
   */
  @Override
  public MerchantDao merchantDao() {
    if (_merchantDao != null) {
      return _merchantDao;
    } else {
      synchronized(this) {
        if(_merchantDao == null) {
          _merchantDao = new MerchantDao_Impl(this);
        }
        return _merchantDao;
      }
    }
  }
}
