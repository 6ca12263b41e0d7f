/*
 * Robolectric tests that drive the merchant app's goods and category screens through their views,
 * then check the outcome three ways: on screen, in the backend's data fetched with server(), and
 * in the Room database queried with room(). Nearly every test logs in first, opens or navigates to
 * an activity, clicks views, and uses waitFor to poll for results, because list loads and server
 * answers arrive asynchronously. The tests share one seeded dataset: two categories, 叶菜 (cid 101,
 * three goods, including 小白菜 and 菠菜) and 根茎 (cid 102, two goods, including 土豆), plus the goods id
 * 1001 that belongs to 小白菜. openManager and loaded make sure the goods list is filled before a
 * test reads its rows through row and text.
 */
package com.ralbevex.hemaishop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import com.ralbevex.ShopTestBase;
import com.ralbevex.db.MerchantDatabase;
import com.ralbevex.fragment.HomeFragment;
import com.ralbevex.view.LabelsView;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J35–J43 goods and stall categories; J44–J47 the legacy goods screens, opened directly. */
public class GoodsJobsTest extends ShopTestBase {

    /** Logs in and opens the goods manager, its first category's goods loaded. */
    private MerchandiseManagerActivity openManager() {
        // The login has to come before open, so the manager loads its data as an approved
        // merchant.
        loginApproved();
        return loaded(open(MerchandiseManagerActivity.class));
    }

    /**
     * Shared by openManager and the J35 navigation path, so both start from the same loaded state.
     */
    private static MerchandiseManagerActivity loaded(MerchandiseManagerActivity manager) {
        RecyclerView goods = manager.findViewById(R.id.rv_merchandise);
        // Three is the number of goods in the first category of the seed data; reading rows before
        // this would hit an unbound holder.
        waitFor(() -> goods.getAdapter().getItemCount() == 3);
        return manager;
    }

    /**
     * Looks up a child view inside the row bound at this position; the position must already be
     * laid out, which is why callers wait on item counts first.
     */
    private static View row(RecyclerView list, int position, int id) {
        return holder(list, position).itemView.findViewById(id);
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView, so only pass label or text
        // views.
        return ((TextView) view).getText().toString();
    }

    /** Taps the button with this text in the dialog shown last. */
    private static void tapInDialog(String label) {
        // Dialog button callbacks are posted to the main looper. Idling it runs them, so the form
        // reset or finish they trigger is visible before the next assertion.
        clickDialog(label);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data part of the backend's answer to a service call, as JSON text. */
    private static String server(String service, String... params) {
        // Returned as text so tests can search it for exact substrings; those checks depend on the
        // field order in the answer, for example gname, then price, unit and state.
        return backend(service, params).toString();
    }

    /** A Room query, run off the main thread as Room requires. */
    private static Object room(Callable<Object> query) throws Exception {
        // Blocks on get() until the query finishes; a failing query surfaces as an
        // ExecutionException from the test.
        return Executors.newSingleThreadExecutor().submit(query).get();
    }

    // J35
    @Test
    public void browsesGoodsByCategory() {
        loginApproved();
        // Reaches the manager the way a user does, through the main screen, rather than opening it
        // directly.
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tv_main_orderList).performClick();
        // The manager entry appears only after the tab tap has been handled, so its view is polled
        // for.
        waitFor(() -> main.findViewById(R.id.tv_merchandise_manager) != null);
        main.findViewById(R.id.tv_merchandise_manager).performClick();
        MerchandiseManagerActivity manager = loaded(next(main, MerchandiseManagerActivity.class));
        RecyclerView side = manager.findViewById(R.id.rv_side_category);
        RecyclerView goods = manager.findViewById(R.id.rv_merchandise);
        // The side list holds the two seeded categories.
        assertEquals(2, side.getAdapter().getItemCount());
        assertEquals("小白菜", text(row(goods, 0, R.id.tv_item_fragment_dishes)));
        // The unit label joins price and unit: the stored price 3.50 with unit 斤 reads 3.50元/斤.
        assertEquals("3.50元/斤", text(row(goods, 0, R.id.tv_item_fragment_unit)));
        // The button offers the opposite of the current state, so 上架 on row 2 means that goods is
        // currently off the shelf.
        assertEquals("上架", text(row(goods, 2, R.id.tv_shelf_operation)));
        row(side, 1, R.id.tv_category).performClick();
        // Both conditions are needed: the count alone could match a stale list, so the first row's
        // name confirms that 根茎's goods replaced 叶菜's.
        waitFor(() -> goods.getAdapter().getItemCount() == 2 && "土豆".equals(text(row(goods, 0, R.id.tv_item_fragment_dishes))));
        waitFor(() -> "加载成功".equals(text(manager.findViewById(R.id.tv_network_status))));
        // Switching to the category tab builds the category list lazily, so its adapter can be
        // null until the wait below passes.
        manager.findViewById(R.id.tv_category_tab).performClick();
        RecyclerView categories = manager.findViewById(R.id.rv_category);
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 2);
        assertEquals("根茎", text(row(categories, 1, R.id.tv_category)));
        // a swipe back to the goods page moves the tab highlight with it
        ((ViewPager) manager.findViewById(R.id.vp_manager)).setCurrentItem(0);
        // Checks that the highlight followed the page change rather than only the tap.
        assertTrue(manager.findViewById(R.id.tv_merchandise_tab).isSelected());
        assertFalse(manager.findViewById(R.id.tv_category_tab).isSelected());
    }

    // J36
    @Test
    public void putsGoodsOffAndOnTheShelf() {
        MerchandiseManagerActivity manager = openManager();
        RecyclerView goods = manager.findViewById(R.id.rv_merchandise);
        // 下架 means row 0 (小白菜) starts on the shelf.
        assertEquals("下架", text(row(goods, 0, R.id.tv_shelf_operation)));
        row(goods, 0, R.id.tv_shelf_operation).performClick();
        waitFor(() -> "操作成功".equals(latestToast()));
        waitFor(() -> "上架".equals(text(row(goods, 0, R.id.tv_shelf_operation))));
        // After the take-off, the server holds state "1" for 小白菜 while its name, price and unit
        // are unchanged.
        assertTrue(server("Index.GetListGoods", "pid", "1", "cid", "101").contains("\"gname\":\"小白菜\",\"price\":\"3.50\",\"unit\":\"斤\",\"state\":\"1\""));
        // A second tap reverses the first, which shows the toggle reads the current state each
        // time.
        row(goods, 0, R.id.tv_shelf_operation).performClick();
        waitFor(() -> "下架".equals(text(row(goods, 0, R.id.tv_shelf_operation))));
    }

    /** Fills the goods form: name, price, and the unit and category labels at these indexes. */
    private static void fill(MerchandiseDetailActivity detail, String name, String price, int unit, int category) {
        ((EditText) detail.findViewById(R.id.et_uploading_name)).setText(name);
        ((EditText) detail.findViewById(R.id.et_uploading_price)).setText(price);
        ((LabelsView) detail.findViewById(R.id.price_units)).setCurrentSelect(unit);
        ((LabelsView) detail.findViewById(R.id.merchandise_categories)).setCurrentSelect(category);
    }

    // J37
    @Test
    public void addsGoods() {
        MerchandiseManagerActivity manager = openManager();
        manager.findViewById(R.id.tv_add_merchandise).performClick();
        MerchandiseDetailActivity detail = next(manager, MerchandiseDetailActivity.class);
        // The same detail activity serves both adding and editing; the title tells the two modes
        // apart.
        assertEquals("上传商品", text(detail.findViewById(R.id.tv_title)));
        LabelsView categories = detail.findViewById(R.id.merchandise_categories);
        // Category labels arrive from the server, so filling the form before they load would
        // select nothing.
        waitFor(() -> categories.getChildCount() == 2);
        // Unit index 1 is 件 and category index 1 is 根茎, which is why the server check below looks
        // in cid 102.
        fill(detail, "香菜", "5.5", 1, 1);
        detail.findViewById(R.id.btn_uploading).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // 继续上传 keeps the form open for another goods and clears it; the asserts below check the
        // cleared name and the category selection reset to -1.
        tapInDialog("继续上传");
        assertEquals("", text(detail.findViewById(R.id.et_uploading_name)));
        assertEquals(-1, categories.getCurrentSelectedLabel());
        // The price typed as 5.5 is stored as 5.50.
        assertTrue(server("Index.GetListGoods", "pid", "1", "cid", "102").contains("\"gname\":\"香菜\",\"price\":\"5.50\",\"unit\":\"件\""));
        assertFalse(detail.isFinishing());
    }

    // J38
    @Test
    public void editsGoods() {
        MerchandiseManagerActivity manager = openManager();
        RecyclerView goods = manager.findViewById(R.id.rv_merchandise);
        // Row 1 is 菠菜; its edit button opens the same detail form, loaded with that goods.
        row(goods, 1, R.id.tv_edit).performClick();
        MerchandiseDetailActivity detail = next(manager, MerchandiseDetailActivity.class);
        assertEquals("编辑商品", text(detail.findViewById(R.id.tv_title)));
        EditText price = detail.findViewById(R.id.et_uploading_price);
        LabelsView categories = detail.findViewById(R.id.merchandise_categories);
        // The form fills asynchronously; its price text of 4.00 shows the goods has been loaded.
        waitFor(() -> "4.00".equals(price.getText().toString()) && categories.getChildCount() > 0);
        assertEquals("菠菜", text(detail.findViewById(R.id.et_uploading_name)));
        // Unit index 0 is 斤, 菠菜's unit.
        assertEquals(0, ((LabelsView) detail.findViewById(R.id.price_units)).getCurrentSelectedLabel());
        // the category is preselected only when the categories load before the goods (initData)
        if (categories.getCurrentSelectedLabel() < 0) {
            categories.getChildAt(0).performClick();
        }
        // Either branch above ends with the first category, 叶菜, selected, which the save needs.
        assertEquals(0, categories.getCurrentSelectedLabel());
        price.setText("4.2");
        detail.findViewById(R.id.btn_uploading).performClick();
        // A successful edit shows 保存成功 and closes the form, unlike 继续上传 in addsGoods.
        waitFor(() -> "保存成功".equals(latestToast()));
        assertTrue(detail.isFinishing());
        assertTrue(server("Index.GetListGoods", "pid", "1", "cid", "101").contains("\"gname\":\"菠菜\",\"price\":\"4.20\""));
        // The list shows the price as typed (4.2), while the server stores 4.20.
        waitFor(() -> "4.2元/斤".equals(text(row(goods, 1, R.id.tv_item_fragment_unit))));
    }

    // J39
    @Test
    public void deletesGoods() throws Exception {
        MerchandiseManagerActivity manager = openManager();
        RecyclerView goods = manager.findViewById(R.id.rv_merchandise);
        row(goods, 0, R.id.tv_edit).performClick();
        MerchandiseDetailActivity detail = next(manager, MerchandiseDetailActivity.class);
        // Deleting before the goods has loaded could send no id, so the wait makes sure the form
        // holds 小白菜.
        waitFor(() -> "小白菜".equals(text(detail.findViewById(R.id.et_uploading_name))));
        detail.findViewById(R.id.tv_delete_merchandise).performClick();
        waitFor(() -> "删除成功".equals(latestToast()));
        assertTrue(detail.isFinishing());
        assertFalse(server("Index.GetListGoods", "pid", "1", "cid", "101").contains("小白菜"));
        // The manager's list drops the goods too, going from three rows to two.
        waitFor(() -> goods.getAdapter().getItemCount() == 2);
        // The delete also removes goods 1001 from the local Room table, not only from the server.
        assertNull(room(() -> MerchantDatabase.getInstance(app).merchandiseDao().getMerchandiseSync(1001)));
    }

    // J39: a delete the server refuses leaves the form usable
    @Test
    public void refusedDeleteLeavesButtonsEnabled() {
        loginApproved();
        // Removing goods 1001 on the server first makes the app's own delete below fail.
        server("Index.DelGoods", "ids", "1001", "behavior", "0");
        MerchandiseDetailActivity detail = open(MerchandiseDetailActivity.class,
                new Intent(app, MerchandiseDetailActivity.class).putExtra("merchandise-position", 1001)).get();
        View delete = detail.findViewById(R.id.tv_delete_merchandise);
        delete.performClick();
        // the first wait runs the LOADING event, which disables both buttons until the answer
        waitFor(() -> delete.isEnabled() && detail.findViewById(R.id.btn_uploading).isEnabled());
        // A refused delete must not close the form.
        assertFalse(detail.isFinishing());
    }

    // J40
    @Test
    public void managesPriceUnits() {
        loginApproved();
        MerchandiseDetailActivity detail = open(MerchandiseDetailActivity.class);
        // The form's unit labels start with the two defaults 斤 and 件.
        LabelsView units = detail.findViewById(R.id.price_units);
        detail.findViewById(R.id.btn_price_unit_edit).performClick();
        // The unit dialog has its own label group with the same id, so its views are searched from
        // the dialog's decor view.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        LabelsView dialogUnits = dialog.findViewById(R.id.price_units);
        ((EditText) dialog.findViewById(R.id.et_price_unit_input)).setText("箱");
        dialog.findViewById(R.id.tv_save).performClick();
        // Saving in the dialog updates the form's labels at once, with no server round trip.
        assertEquals(3, units.getChildCount());
        // Units are kept in shared preferences as one string, each unit followed by a comma, the
        // last one included.
        assertEquals("斤,件,箱,", prefs().getString("price-unit", null));
        dialogUnits.getChildAt(0).performClick();
        dialog.findViewById(R.id.iv_delete).performClick();
        // Deleting takes a selected label, the delete tap, and then a confirm tap.
        dialog.findViewById(R.id.tv_confirm_delete).performClick();
        assertEquals(2, units.getChildCount());
        // Deleting 斤 at index 0 shifts 件 to the front.
        assertEquals("件", text(units.getChildAt(0)));
        assertEquals("件,箱,", prefs().getString("price-unit", null));
    }

    private android.content.SharedPreferences prefs() {
        // The preferences file where the goods form keeps its price units under the key
        // price-unit.
        return app.getSharedPreferences("upload-merchandise", Context.MODE_PRIVATE);
    }

    /** Opens the category manager with the categories of its own load (the table starts empty). */
    private CategoryManagerActivity openCategoryManager() {
        loginApproved();
        CategoryManagerActivity categories = open(CategoryManagerActivity.class);
        RecyclerView list = categories.findViewById(R.id.rv_category);
        // The two rows are the seeded categories, loaded by this screen itself.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        return categories;
    }

    // J41 (a)
    @Test
    public void addsCategoryInCategoryManager() {
        MerchandiseManagerActivity manager = openManager();
        manager.findViewById(R.id.tv_category_manager).performClick();
        // This path reaches the category manager from the goods manager.
        CategoryManagerActivity categories = next(manager, CategoryManagerActivity.class);
        RecyclerView list = categories.findViewById(R.id.rv_category);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        categories.findViewById(R.id.tv_add_category).performClick();
        EditInfoActivity edit = next(categories, EditInfoActivity.class);
        // EditInfoActivity serves both adding and renaming; the title shows add mode here.
        assertEquals("新增品类", text(edit.findViewById(R.id.tv_title)));
        ((EditText) edit.findViewById(R.id.et_input)).setText("菌菇");
        edit.findViewById(R.id.tv_save).performClick();
        // Saving closes the editor at once, before the server answers; the list update is waited
        // for below.
        assertTrue(edit.isFinishing());
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The new category is appended after the two seeded ones.
        assertEquals("菌菇", text(row(list, 2, R.id.tv_category)));
        assertTrue(server("Index.GetListClass", "pid", "1").contains("菌菇"));
    }

    // J41 (b), J43 (the goods form's category dialog)
    @Test
    public void addsAndDeletesCategoryInGoodsForm() {
        loginApproved();
        MerchandiseDetailActivity detail = open(MerchandiseDetailActivity.class);
        LabelsView formCategories = detail.findViewById(R.id.merchandise_categories);
        // The dialog's label list is filled from the same loaded categories, so the form's two
        // labels must be present first.
        waitFor(() -> formCategories.getChildCount() == 2);
        View dialog = categoryDialog(detail, 2);
        ((EditText) dialog.findViewById(R.id.et_merchandise_input)).setText("豆类");
        dialog.findViewById(R.id.tv_save).performClick();
        // The add goes to the server asynchronously, so the test polls the server's list rather
        // than the dialog.
        waitFor(() -> server("Index.GetListClass", "pid", "1").contains("豆类"));
        // Each read of the list also reloads it, so a reload answered before the add may land
        // after it: the dialog, opened again, shows the list as the server has it.
        dialog.findViewById(R.id.iv_close).performClick();
        // Reopened, the dialog waits for three labels, so it reflects the server after the add.
        dialog = categoryDialog(detail, 3);
        assertEquals("豆类", text(((LabelsView) dialog.findViewById(R.id.price_units)).getChildAt(2)));
        // The form's own labels also catch up with the server, to three.
        waitFor(() -> formCategories.getChildCount() == 3);
        ((LabelsView) dialog.findViewById(R.id.price_units)).getChildAt(0).performClick();
        dialog.findViewById(R.id.iv_delete).performClick();
        dialog.findViewById(R.id.tv_confirm_delete).performClick();
        // Index 0 was 叶菜, so its removal is confirmed on the server.
        waitFor(() -> !server("Index.GetListClass", "pid", "1").contains("叶菜"));
        dialog.findViewById(R.id.iv_close).performClick();
        // After the delete the reopened dialog has two labels, with 根茎 first.
        assertEquals("根茎", text(((LabelsView) categoryDialog(detail, 2).findViewById(R.id.price_units)).getChildAt(0)));
    }

    /** Opens the goods form's category dialog and waits for this many labels in it. */
    private static View categoryDialog(MerchandiseDetailActivity detail, int count) {
        detail.findViewById(R.id.btn_category_edit).performClick();
        // Taken from the latest dialog, so this assumes the category tap opens a new one each
        // time.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // In this dialog the category labels use the id price_units as well.
        LabelsView labels = dialog.findViewById(R.id.price_units);
        // The count argument lets callers wait for the list after an add (3) or a delete (2).
        waitFor(() -> labels.getChildCount() == count);
        return dialog;
    }

    // J41 (c)
    @Test
    public void addsCategoryFromCategoryPage() {
        MerchandiseManagerActivity manager = openManager();
        // The page's add button shown here belongs to the category tab, so the tab is selected
        // first.
        manager.findViewById(R.id.tv_category_tab).performClick();
        manager.findViewById(R.id.tv_add_category).performClick();
        AddCategoryActivity add = next(manager, AddCategoryActivity.class);
        ((EditText) add.findViewById(R.id.et_category)).setText("杂粮");
        add.findViewById(R.id.tv_save).performClick();
        // This screen finishes only after the save completes, so the wait is on isFinishing
        // itself.
        waitFor(add::isFinishing);
        assertTrue(server("Index.GetListClass", "pid", "1").contains("杂粮"));
        RecyclerView categories = manager.findViewById(R.id.rv_category);
        // The manager's category list refreshes once the add screen closes and shows the new entry
        // third.
        waitFor(() -> categories.getAdapter().getItemCount() == 3);
        assertEquals("杂粮", text(row(categories, 2, R.id.tv_category)));
    }

    // J42
    @Test
    public void renamesCategory() {
        CategoryManagerActivity categories = openCategoryManager();
        RecyclerView list = categories.findViewById(R.id.rv_category);
        // Row 0 is 叶菜; its edit button opens the editor in rename mode, prefilled with the old
        // name.
        row(list, 0, R.id.tv_edit).performClick();
        EditInfoActivity edit = next(categories, EditInfoActivity.class);
        assertEquals("编辑品类", text(edit.findViewById(R.id.tv_title)));
        EditText input = edit.findViewById(R.id.et_input);
        assertEquals("叶菜", input.getText().toString());
        input.setText("青菜");
        edit.findViewById(R.id.tv_save).performClick();
        assertTrue(edit.isFinishing());
        // The renamed entry stays at row 0, so the rename updates in place rather than adding a
        // row.
        waitFor(() -> "青菜".equals(text(row(list, 0, R.id.tv_category))));
        assertTrue(server("Index.GetListClass", "pid", "1").contains("青菜"));
    }

    // J43
    @Test
    public void deletesCategory() throws Exception {
        CategoryManagerActivity categories = openCategoryManager();
        RecyclerView list = categories.findViewById(R.id.rv_category);
        // Deletes 叶菜 directly from its row, with no confirmation step.
        row(list, 0, R.id.tv_delete).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("根茎", text(row(list, 0, R.id.tv_category)));
        assertFalse(server("Index.GetListClass", "pid", "1").contains("叶菜"));
        // Deleting 叶菜 also removes its goods from Room; 1001 (小白菜) belongs to that category.
        assertNull(room(() -> MerchantDatabase.getInstance(app).merchandiseDao().getMerchandiseSync(1001)));
    }

    // J37, J38: the goods form's input checks
    @Test
    public void goodsFormChecksItsInput() {
        loginApproved();
        MerchandiseDetailActivity detail = open(MerchandiseDetailActivity.class);
        // The checks run only once categories are loaded, so the last one reflects no selection
        // rather than an empty list.
        waitFor(() -> ((LabelsView) detail.findViewById(R.id.merchandise_categories)).getChildCount() == 2);
        View save = detail.findViewById(R.id.btn_uploading);
        // The checks run in a fixed order (name, price, positive price, unit, category), and each
        // save shows only the first failure.
        save.performClick();
        assertEquals("商品名称不能为空！", latestToast());
        fill(detail, "香菜", "", -1, -1);
        save.performClick();
        assertEquals("商品价格不能为空！", latestToast());
        fill(detail, "香菜", "0.00", -1, -1);
        save.performClick();
        assertEquals("商品价格必须大于0！", latestToast());
        // A lone dot counts as a price that is not above zero, like 0.00, rather than as an empty
        // one.
        fill(detail, "香菜", ".", -1, -1);
        save.performClick();
        assertEquals("商品价格必须大于0！", latestToast());
        fill(detail, "香菜", "2", -1, -1);
        save.performClick();
        assertEquals("请选择价格单位！", latestToast());
        // With a unit picked but still no category, the category check is the only one left.
        fill(detail, "香菜", "2", 0, -1);
        save.performClick();
        assertEquals("请选择商品品类！", latestToast());
    }

    // J40: the price unit dialog's limits
    @Test
    public void priceUnitDialogKeepsItsLimits() {
        loginApproved();
        // Seeds exactly ten units, the dialog's limit; commit writes them synchronously before the
        // form reads them.
        prefs().edit().putString("price-unit", "a,b,c,d,e,f,g,h,i,j,").commit();
        MerchandiseDetailActivity detail = open(MerchandiseDetailActivity.class);
        detail.findViewById(R.id.btn_price_unit_edit).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Tapping delete with nothing selected gives a toast and changes nothing.
        dialog.findViewById(R.id.iv_delete).performClick();
        assertEquals("请选择要删除的价格单位", latestToast());
        EditText input = dialog.findViewById(R.id.et_price_unit_input);
        input.setText("公斤#");
        // The input filter rejects the whole text containing #, not just that character.
        assertEquals("", input.getText().toString());
        input.setText("一二三四五六");
        // Input is cut to five characters: 一二三四五六 keeps 一二三四五.
        assertEquals("一二三四五", input.getText().toString());
        dialog.findViewById(R.id.tv_save).performClick();
        assertEquals("价格单位最多为10个", latestToast());
        // The form still shows the ten seeded units, so the refused save added nothing.
        assertEquals(10, ((LabelsView) detail.findViewById(R.id.price_units)).getChildCount());
    }

    // J41, J43: the category inputs' checks
    @Test
    public void categoryInputsCheckTheirInput() {
        loginApproved();
        // With the two seeded categories, four more reach the limit of six.
        for (String name : new String[] {"a", "b", "c", "d"}) {
            server("Index.AddCategory", "pid", "1", "name", name);
        }
        MerchandiseDetailActivity detail = open(MerchandiseDetailActivity.class);
        detail.findViewById(R.id.btn_category_edit).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        LabelsView labels = dialog.findViewById(R.id.price_units);
        // The dialog shows all six categories, the server-side adds included.
        waitFor(() -> labels.getChildCount() == 6);
        dialog.findViewById(R.id.iv_delete).performClick();
        assertEquals("请选择要删除的商品分类", latestToast());
        ((EditText) dialog.findViewById(R.id.et_merchandise_input)).setText("豆类");
        dialog.findViewById(R.id.tv_save).performClick();
        // Adding a seventh is refused before any server call.
        assertEquals("商品分类最多为6个", latestToast());

        AddCategoryActivity add = open(AddCategoryActivity.class);
        EditText name = add.findViewById(R.id.et_category);
        // The string is an emoji surrogate pair, which the category name filter drops, leaving the
        // field empty.
        name.setText("\uD83D\uDE00");
        assertEquals("", name.getText().toString());
        add.findViewById(R.id.tv_save).performClick();
        assertEquals("分类名称不能为空", latestToast());
        // An empty name keeps the add screen open.
        assertFalse(add.isFinishing());

        EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class,
                new Intent(app, EditInfoActivity.class).putExtra("field", 3)).setup().get();
        edit.findViewById(R.id.tv_save).performClick();
        assertFalse(edit.isFinishing());
    }

    // J36, J39: the server refuses goods that are gone
    @Test
    public void goodsGoneFromServerAreReported() {
        MerchandiseManagerActivity manager = openManager();
        // Deletes goods 1001 on the server after the list has loaded, so the screen still shows
        // it.
        server("Index.DelGoods", "ids", "1001", "behavior", "0");
        RecyclerView goods = manager.findViewById(R.id.rv_merchandise);
        row(goods, 0, R.id.tv_shelf_operation).performClick();
        waitFor(() -> "操作失败".equals(latestToast()));
        // A failed toggle leaves the button label as it was.
        assertEquals("下架", text(row(goods, 0, R.id.tv_shelf_operation)));
    }

    // J44–J47: legacy screens nothing starts, opened directly.

    // J44
    @Test
    public void uploadingActivityUploadsGoods() {
        loginApproved();
        // UploadingActivity is reached here only by opening it directly.
        UploadingActivity upload = open(UploadingActivity.class);
        LabelsView categories = upload.findViewById(R.id.merchandise_categories);
        waitFor(() -> categories.getChildCount() == 2);
        ((EditText) upload.findViewById(R.id.et_uploading_name)).setText("香菜");
        ((EditText) upload.findViewById(R.id.et_uploading_price)).setText("5");
        ((LabelsView) upload.findViewById(R.id.price_units)).setCurrentSelect(0);
        categories.setCurrentSelect(1);
        upload.findViewById(R.id.btn_uploading).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // 结束上传 closes the screen, where 继续上传 in addsGoods kept the form open.
        tapInDialog("结束上传");
        assertTrue(upload.isFinishing());
        // Category index 1 is 根茎 (cid 102), and the price 5 is stored as 5.00.
        assertTrue(server("Index.GetListGoods", "pid", "1", "cid", "102").contains("\"gname\":\"香菜\",\"price\":\"5.00\""));
    }

    // J44: the price must be a number above zero
    @Test
    public void uploadingActivityChecksPrice() {
        loginApproved();
        UploadingActivity upload = open(UploadingActivity.class);
        type(upload, R.id.et_uploading_name, "香菜");
        // Both a lone dot and a negative number are refused with the same message.
        for (String price : new String[] {".", "-1"}) {
            type(upload, R.id.et_uploading_price, price);
            upload.findViewById(R.id.btn_uploading).performClick();
            assertEquals("商品价格必须大于0！", latestToast());
        }
    }

    /** Types a category into the upload screen's category dialog and saves it. */
    private static void addCategory(UploadingActivity upload, String name) {
        upload.findViewById(R.id.btn_category_edit).performClick();
        // The latest dialog is the category dialog just opened by the tap above.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.et_merchandise_input)).setText(name);
        dialog.findViewById(R.id.tv_save).performClick();
    }

    // J44: a category added in the dialog is offered once the server has given it its id
    @Test
    public void uploadingActivityOffersAddedCategoryOnceSaved() {
        loginApproved();
        UploadingActivity upload = open(UploadingActivity.class);
        LabelsView categories = upload.findViewById(R.id.merchandise_categories);
        waitFor(() -> categories.getChildCount() == 2);
        addCategory(upload, "豆类");
        type(upload, R.id.et_uploading_name, "黄豆");
        type(upload, R.id.et_uploading_price, "6");
        ((LabelsView) upload.findViewById(R.id.price_units)).setCurrentSelect(0);
        // before the server's answer the new category is not offered
        categories.setCurrentSelect(2);
        upload.findViewById(R.id.btn_uploading).performClick();
        assertEquals("请选择商品品类！", latestToast());
        // The third label appears once the server returns the new category with its id.
        waitFor(() -> categories.getChildCount() == 3);
        categories.setCurrentSelect(2);
        upload.findViewById(R.id.btn_uploading).performClick();
        waitFor(() -> dialogShows("上传成功"));
        // The goods lands under 豆类 with state 0, unit 斤 and the price 6 stored as 6.00.
        assertTrue(server("Index.GetListGoods", "pid", "1").contains("\"gname\":\"黄豆\",\"price\":\"6.00\",\"unit\":\"斤\",\"state\":\"0\",\"name\":\"豆类\""));
    }

    // J44: with the category list not loaded, a category can still be added
    @Test
    public void uploadingActivityAddsCategoryWithoutList() {
        loginApproved();
        // Opened without network, so the category list never loads and the form starts with no
        // labels.
        UploadingActivity upload = openOffline(UploadingActivity.class);
        addCategory(upload, "豆类");
        LabelsView categories = upload.findViewById(R.id.merchandise_categories);
        // The added category becomes the only label once the server has saved it.
        waitFor(() -> categories.getChildCount() == 1);
        assertEquals("豆类", text(categories.getChildAt(0)));
    }

    // J45
    @Test
    public void editShopActivitySubmitsItsEdits() {
        loginApproved();
        EditShopActivity edit = open(EditShopActivity.class);
        // Entering delete mode switches the title button to 删除.
        edit.findViewById(R.id.tv_edit_delete).performClick();
        assertEquals("删除", ((TextView) edit.findViewById(R.id.tv_title_right)).getText().toString());
        edit.findViewById(R.id.tv_title_right).performClick();
        // Deleting with nothing selected gives a toast instead of submitting.
        assertEquals("没有选中删除商品，请选择", latestToast());
        // A fresh instance starts outside delete mode, so its title button submits the edits.
        EditShopActivity again = open(EditShopActivity.class);
        again.findViewById(R.id.tv_title_right).performClick();
        waitFor(() -> "编辑成功！".equals(latestToast()));
        assertTrue(again.isFinishing());
    }

    // J46
    @Test
    public void searchGoodsActivityKeepsKeywords() {
        SearchGoodsActivity search = open(SearchGoodsActivity.class);
        // Searching with an empty keyword gives a toast and records nothing.
        search.findViewById(R.id.tv_search_class_search).performClick();
        assertEquals("请输入关键字后搜索", latestToast());
        ((EditText) search.findViewById(R.id.et_searcha_class)).setText("白菜");
        search.findViewById(R.id.tv_search_class_search).performClick();
        // A new instance shows the saved keyword, so history outlives the activity that recorded
        // it.
        GridView history = open(SearchGoodsActivity.class).findViewById(R.id.gd_search_class);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("白菜", history.getAdapter().getItem(0));
    }

    // J47
    @Test
    public void homeFragmentListsAllGoods() {
        loginApproved();
        // A plain FragmentActivity host shows HomeFragment outside the main screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.recycler_fragment_home);
        // Five is all seeded goods across both categories, three plus two.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        host.findViewById(R.id.tv_fragment_home_uploading).performClick();
        // The fragment's upload button is one way UploadingActivity gets started.
        assertEquals(UploadingActivity.class.getName(), nextStarted(host).getComponent().getClassName());
    }
}
