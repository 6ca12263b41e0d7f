/*
 * Checks the Room store in two ways. A version-1 database file is written by hand and then opened
 * through MerchantDatabase.getInstance, so the upgrade path runs on real old data. A fresh
 * in-memory database then checks that goods can be updated and are removed along with their
 * category.
 */
package com.ralbevex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.arch.persistence.room.Room;
import android.database.sqlite.SQLiteDatabase;
import com.ralbevex.bean.Merchandise;
import com.ralbevex.bean.Merchant;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store the goods, category and login jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MerchantDatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the work on a new thread and blocks for its result, so the query runs off the main
     * thread, which Room checks unless the builder allows main-thread queries.
     */
    private static <T> T offMainThread(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void upgradeFromVersion1KeepsTheMerchant() throws Exception {
        // The file is created at the app's database path under merchant_database, the name
        // getInstance must open for the upgrade to be exercised.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("merchant_database"), null);
        old.execSQL("CREATE TABLE `category_table` (`id` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`id`))");
        old.execSQL("CREATE TABLE `merchandise_table` (`id` TEXT NOT NULL, `pid` TEXT, `cid` TEXT, `gname` TEXT, `unit` TEXT, `state` TEXT, `price` TEXT, `name` TEXT, PRIMARY KEY(`id`))");
        old.execSQL("CREATE TABLE `shop_manage_info_table` (`pid` INTEGER NOT NULL, `balance` TEXT, `withdraw` TEXT, `turnoverNow` TEXT, `turnoverYes` TEXT, `countNow` TEXT, `countYes` TEXT, PRIMARY KEY(`pid`))");
        old.execSQL("CREATE TABLE `merchant_table` (`pid` TEXT NOT NULL, `pic` TEXT, `phone` TEXT, `sname` TEXT, `balance` TEXT, `un_getmoney` TEXT, `real_name` TEXT, `password` TEXT, `scope_business` TEXT, `business_license` TEXT, `food_license` TEXT, `card_pic` TEXT, `money` TEXT, `address` TEXT, `accid` TEXT, `token` TEXT, `cameraid` TEXT, `status` TEXT, `roomid` TEXT, `marketid` TEXT, `classname` TEXT, `ename` TEXT, `device_number` TEXT, `examine` TEXT, `examine_info` TEXT, PRIMARY KEY(`pid`))");
        // Room's master table with its single row at id 42 holds a schema identity hash that Room
        // reads when it opens the file.
        old.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        old.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[]{"version-1"});
        // Only pid and phone are set; every other column of the old merchant row stays null.
        old.execSQL("INSERT INTO merchant_table (pid, phone) VALUES (?, ?)", new Object[]{"1", "13800000001"});
        // The SQLite user version 1 is what makes Room treat the file as an older schema and
        // upgrade it on open.
        old.setVersion(1);
        old.close();

        MerchantDatabase database = MerchantDatabase.getInstance(app);
        List<Merchant> merchants = offMainThread(() -> database.merchantDao().getMerchantSync());
        assertEquals(1, merchants.size());
        assertEquals("13800000001", merchants.get(0).getPhone());
        // is_appointment has no column in the version-1 table, so the 0 read here comes from the
        // upgraded row.
        assertEquals(0, merchants.get(0).getIs_appointment());
        database.close();
    }

    @Test
    public void goodsFollowTheirCategory() {
        // In memory and with main-thread queries allowed, so the DAO calls run directly without
        // offMainThread.
        MerchantDatabase database = Room.inMemoryDatabaseBuilder(app, MerchantDatabase.class).allowMainThreadQueries().build();
        MerchandiseDao goods = database.merchandiseDao();
        Merchandise cabbage = new Merchandise();
        cabbage.setId("1001");
        cabbage.setCid("101");
        cabbage.setGname("白菜");
        goods.insert(cabbage);
        // The same id is written again with a new state, so update must change the stored row
        // rather than add one.
        cabbage.setState("2");
        goods.update(cabbage);
        // The goods are looked up by the number 1001, although their id was set as the text
        // "1001".
        assertEquals("2", goods.getMerchandiseSync(1001).getState());
        // Removes every item whose category is 101, so the cabbage lookup afterwards returns null.
        goods.deleteMerchandiseByCategory(101);
        assertNull(goods.getMerchandiseSync(1001));
        database.close();
    }
}
