/*
 * Exercises the merchant's money screens against the test server: the mine tab's balance and
 * pending amount, the withdrawal form with its SMS code, the payout account list with its bank and
 * Alipay tabs, adding, defaulting and deleting accounts, picking a bank name, and the monthly bill
 * list. Each test starts logged in through the method run before it. Screens that load over the
 * network are read only after settle(), which waits on the shared HTTP dispatcher and the main
 * looper until requests and the requests their callbacks start have finished. List rows are read
 * from the screen's own adapter, so pull-to-refresh header and footer rows are never counted.
 */
package com.ralbevex.hemaishop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralbevex.ShopTestBase;
import com.ralbevex.bean.ItemBank;
import com.ralbevex.manager.HttpClientManager;
import okhttp3.Dispatcher;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J48–J57: balance, withdrawals, payout accounts and bills. */
public class MoneyJobsTest extends ShopTestBase {

    /** Seeded accounts of merchant 1: the default Alipay account and a bank card. */
    private static final String ALIPAY = "zhangsan@example.com", CARD = "6222020200001234567";

    @Before
    public void logIn() {
        // Every screen below reads the stored approved merchant, so this runs before each test.
        loginApproved();
    }

    // J48
    @Test
    public void mineTabShowsBalanceAndPendingAmount() {
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tv_main_mine).performClick();
        // The mine tab loads its amounts by request, so the balance is awaited; 1200.00 is also
        // the upper bound the withdrawal checks below rely on.
        waitFor(() -> "1200.00元".equals(text(main, R.id.tv_total_amount)));
        // The pending amount is compared with the value the backend itself returns for the same
        // login, not with a fixed number.
        JsonObject info = backend("User.UserLogin", "phone", PHONE, "password", PASSWORD, "device_number", "")
                .getAsJsonObject("info");
        assertEquals(info.get("un_getmoney").getAsString() + "元", text(main, R.id.tv_processing_amount));
        assertEquals("张三蔬菜摊", text(main, R.id.tv_mine_shop_name));
        // Earlier started screens are cleared so that each nextStarted call below returns the
        // screen opened by the click just before it.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.tv_mine_deposit).performClick();
        assertEquals(DepositActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.tv_mine_account).performClick();
        // The account entry is identified by its "activity" extra, the same value the account-list
        // tests pass when they open that screen.
        assertEquals("mainFragment", nextStarted(main).getStringExtra("activity"));
        main.findViewById(R.id.tv_mine_order).performClick();
        assertEquals(MineOrderActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    // J49
    @Test
    public void withdrawalIsRequestedWithSmsCode() {
        DepositActivity deposit = openDeposit();
        // The default account, the seeded Alipay one, is shown first; the phone field is filled
        // from the login and locked.
        assertEquals(ALIPAY, text(deposit, R.id.tv_deposit_bank_code));
        assertEquals(PHONE, text(deposit, R.id.et_deposit_phone));
        assertFalse(deposit.findViewById(R.id.et_deposit_phone).isEnabled());
        deposit.findViewById(R.id.tv_deposit_getcode).performClick();
        waitFor(() -> "发送成功".equals(latestToast()));
        type(deposit, R.id.et_deposit_money, "150.5");
        // The code is the one the test server recorded for this phone after the send above, so the
        // code request must come first.
        type(deposit, R.id.et_deposit_code, server.lastSmsCode(PHONE));
        deposit.findViewById(R.id.btn_deposit_send).performClick();
        waitFor(() -> dialogShows("您的提现申请已接收，请注意查收！"));
        clickDialog("知道了");
        assertTrue(deposit.isFinishing());
        JsonObject info = backend("User.UserLogin", "phone", PHONE, "password", PASSWORD, "device_number", "")
                .getAsJsonObject("info");
        // The balance drops by the amount withdrawn: 1200.00 − 150.50 = 1049.50.
        assertEquals("1049.50", info.get("balance").getAsString());
    }

    // J49 checks: amount, code and balance before sending; the server's answer on a wrong code
    @Test
    public void withdrawalChecksAmountCodeAndBalance() {
        DepositActivity deposit = openDeposit();
        View send = deposit.findViewById(R.id.btn_deposit_send);
        send.performClick();
        // Local checks come in a fixed order: empty amount, empty code, then the amount limits.
        assertEquals("提现金额不能为空！", latestToast());
        type(deposit, R.id.et_deposit_money, "99.99");
        send.performClick();
        assertEquals("验证码不能为空！", latestToast());
        type(deposit, R.id.et_deposit_code, "000000");
        send.performClick();
        // 99.99 hits the minimum-amount toast, while 100 further down passes this check.
        assertEquals("提现金额应大于100！", latestToast());
        type(deposit, R.id.et_deposit_money, "1200.01");
        send.performClick();
        // 1200.01 is one cent above the 1200.00 balance and is refused before any request.
        assertEquals("您的账户余额不足", latestToast());
        type(deposit, R.id.et_deposit_money, "100");
        send.performClick();
        // 100 passes every local check; no code was requested in this test, so the server refuses
        // it and no submit dialog appears.
        waitFor(() -> "请先获取验证码".equals(latestToast()));
        assertFalse(dialogShows("提交申请"));
    }

    // J50
    @Test
    public void chosenAccountIsShownForWithdrawal() {
        DepositActivity deposit = openDeposit();
        deposit.findViewById(R.id.rl_deposit_show).performClick();
        ShadowActivity.IntentForResult request = shadowOf(deposit).getNextStartedActivityForResult();
        // The account row opens the list for a result with this request code, which the result is
        // later returned under.
        assertEquals(1001, request.requestCode);
        AccountListActivity list = open(AccountListActivity.class, request.intent).get();
        settle();
        ListView rows = rows(list);
        // The view is the inner adapter's first row and the list position passed is 1; on the bank
        // tab that row is the card, which the deposit screen shows afterwards.
        rows.performItemClick(row(rows, 0), 1, 0);
        assertEquals(113, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
        // The two screens were opened separately, so the list's result is handed to the deposit
        // screen by hand.
        shadowOf(deposit).receiveResult(request.intent, 113, shadowOf(list).getResultIntent());
        assertEquals(CARD, text(deposit, R.id.tv_deposit_bank_code));
    }

    // J51
    @Test
    public void accountListShowsBankCardsAndAlipayApart() {
        AccountListActivity list = openAccounts();
        ListView rows = rows(list);
        // The bank tab is shown first and holds only the card.
        assertEquals(1, count(rows));
        assertEquals("中国工商银行", rowText(rows, 0, R.id.tv_item_account_bank));
        // The card number is masked to its last four digits; the Alipay account below is shown in
        // full.
        assertEquals("***4567", rowText(rows, 0, R.id.tv_item_account_code));
        list.findViewById(R.id.tv_account_alipay).performClick();
        settle();
        assertEquals(1, count(rows));
        assertEquals("支付宝", rowText(rows, 0, R.id.tv_item_account_bank));
        assertEquals(ALIPAY, rowText(rows, 0, R.id.tv_item_account_code));
        ((PullToRefreshListView) list.findViewById(R.id.plv_account)).performPull(PullToRefreshBase.Mode.PULL_FROM_START);
        settle();
        // Refreshing the Alipay tab reloads it rather than appending, so the count stays at one.
        assertEquals(1, count(rows));
        list.findViewById(R.id.tv_account_bank).performClick();
        settle();
        assertEquals("中国工商银行", rowText(rows, 0, R.id.tv_item_account_bank));
    }

    // J52
    @Test
    public void bankCardIsSetAsDefault() {
        // The deposit screen is opened first so the test can see it follow the new default.
        DepositActivity deposit = openDeposit();
        AccountListActivity list = openAccounts();
        ListView rows = rows(list);
        // The card starts as non-default because the Alipay account is the seeded default.
        assertFalse(isDefault(rows, 0));
        row(rows, 0).findViewById(R.id.iv_item_account_select).performClick();
        waitFor(() -> "设置成功！".equals(latestToast()));
        settle();
        assertTrue(isDefault(rows, 0));
        assertEquals(CARD, text(deposit, R.id.tv_deposit_bank_code));
    }

    // J53
    @Test
    public void accountIsDeletedAfterConfirming() {
        DepositActivity deposit = openDeposit();
        AccountListActivity list = openAccounts();
        list.findViewById(R.id.tv_account_alipay).performClick();
        settle();
        ListView rows = rows(list);
        row(rows, 0).findViewById(R.id.iv_item_account_delete).performClick();
        assertTrue(dialogShows("删除后将不可恢复，是否确认删除？"));
        // Cancelling leaves the account in place, so the count is still one.
        clickDialog("取消");
        settle();
        assertEquals(1, count(rows));
        row(rows, 0).findViewById(R.id.iv_item_account_delete).performClick();
        clickDialog("删除");
        settle();
        assertEquals(0, count(rows));
        // With the Alipay account gone, the deposit screen falls back to the card, the only
        // account left.
        assertEquals(CARD, text(deposit, R.id.tv_deposit_bank_code));
    }

    // J53 with J49: once every account is gone, the deposit screen offers to add one and sends nothing
    @Test
    public void withdrawalNeedsAnAccount() {
        DepositActivity deposit = openDeposit();
        AccountListActivity list = openAccounts();
        // Each tab holds one account, so deleting its first row empties it; the bank tab is done
        // before the Alipay tab.
        for (int tab : new int[]{R.id.tv_account_bank, R.id.tv_account_alipay}) {
            list.findViewById(tab).performClick();
            settle();
            row(rows(list), 0).findViewById(R.id.iv_item_account_delete).performClick();
            clickDialog("删除");
            settle();
        }
        // With no account left, the deposit screen swaps the account row for an add entry.
        assertEquals(View.VISIBLE, deposit.findViewById(R.id.tv_deposit_add).getVisibility());
        assertEquals(View.GONE, deposit.findViewById(R.id.rl_deposit_show).getVisibility());
        deposit.findViewById(R.id.btn_deposit_send).performClick();
        assertEquals("请选择银行卡！", latestToast());
    }

    // J54
    @Test
    public void bankCardIsAdded() {
        ActivityController<AccountListActivity> controller = open(AccountListActivity.class,
                new Intent(app, AccountListActivity.class).putExtra("activity", "mainFragment"));
        AccountListActivity list = controller.get();
        settle();
        list.findViewById(R.id.tv_title_right).performClick();
        AddAccountActivity add = next(list, AddAccountActivity.class);
        type(add, R.id.et_add_bank_name, "张三");
        type(add, R.id.et_add_bank_select, "中国建设银行");
        type(add, R.id.et_add_bank_card_code, "6227000011112222");
        type(add, R.id.et_add_bank_deposit, "人民路支行");
        add.findViewById(R.id.btn_add_bank_send).performClick();
        waitFor(() -> "添加成功".equals(latestToast()));
        assertTrue(add.isFinishing());
        // The list is cycled through stop and restart before reading, so the test relies on it
        // reloading on that path to show the new card.
        controller.pause().stop().restart().resume();
        settle();
        ListView rows = rows(list);
        assertEquals(2, count(rows));
        assertEquals("中国建设银行", rowText(rows, 1, R.id.tv_item_account_bank));
        assertEquals("***2222", rowText(rows, 1, R.id.tv_item_account_code));
        // The new card is the second row, masked to its last four digits, and is marked default
        // after being added.
        assertTrue(isDefault(rows, 1));
    }

    // J55
    @Test
    public void alipayAccountIsAdded() {
        DepositActivity deposit = openDeposit();
        AccountListActivity list = openAccounts();
        list.findViewById(R.id.tv_title_right).performClick();
        AddAccountActivity add = next(list, AddAccountActivity.class);
        add.findViewById(R.id.tv_add_alipay).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_add_alipay).getVisibility());
        type(add, R.id.et_add_alipay_user, "lisi@example.com");
        // The default toggle is set before sending, which is why the deposit screen then shows the
        // new account.
        add.findViewById(R.id.tv_add_alipay_default).performClick();
        add.findViewById(R.id.btn_add_alipay_send).performClick();
        waitFor(() -> "添加成功".equals(latestToast()));
        assertTrue(add.isFinishing());
        settle();
        assertEquals("lisi@example.com", text(deposit, R.id.tv_deposit_bank_code));
    }

    // J54, J55 checks: each empty field in turn, and the server's answer on a short card number
    @Test
    public void addAccountFormsCheckInput() {
        AddAccountActivity add = open(AddAccountActivity.class);
        View sendBank = add.findViewById(R.id.btn_add_bank_send);
        sendBank.performClick();
        assertEquals("持卡人姓名不能为空！", latestToast());
        // A name with surrounding spaces passes the name check.
        type(add, R.id.et_add_bank_name, " 张三 ");
        sendBank.performClick();
        assertEquals("银行卡不能为空！", latestToast());
        type(add, R.id.et_add_bank_select, "中国银行");
        sendBank.performClick();
        assertEquals("卡号不能为空！", latestToast());
        type(add, R.id.et_add_bank_card_code, "123");
        sendBank.performClick();
        assertEquals("开户行不能为空！", latestToast());
        type(add, R.id.et_add_bank_deposit, "   ");
        sendBank.performClick();
        // A branch of spaces only is refused like an empty one, so input is trimmed before the
        // empty check.
        assertEquals("开户行不能为空！", latestToast());
        type(add, R.id.et_add_bank_deposit, "中山路支行");
        sendBank.performClick();
        // The three-digit card number passes every local check and is refused only by the server,
        // so the form stays open.
        waitFor(() -> "请输入正确的银行卡号".equals(latestToast()));
        assertFalse(add.isFinishing());
        add.findViewById(R.id.tv_add_alipay).performClick();
        add.findViewById(R.id.btn_add_alipay_send).performClick();
        assertEquals("支付宝账户不能为空！", latestToast());
    }

    // J56
    @Test
    public void bankNameIsPicked() {
        AddAccountActivity add = open(AddAccountActivity.class);
        add.findViewById(R.id.iv_add_bank_more).performClick();
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        // The bank picker is opened for a result under this request code.
        assertEquals(1110, request.requestCode);
        BankNameActivity names = open(BankNameActivity.class, request.intent).get();
        settle();
        AbsListView grid = ((PullToRefreshGridView) names.findViewById(R.id.pull_gridview)).getRefreshableView();
        // The seeded grid holds five banks; picking index 1 returns an ItemBank with result code
        // 111, and the form then shows that bank's name.
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(111, shadowOf(names).getResultCode());
        assertTrue(shadowOf(names).getResultIntent().getSerializableExtra("bank") instanceof ItemBank);
        shadowOf(add).receiveResult(request.intent, 111, shadowOf(names).getResultIntent());
        assertEquals("中国建设银行", text(add, R.id.et_add_bank_select));
    }

    // J57
    @Test
    public void billsAreListedByMonth() {
        MineOrderActivity bills = open(MineOrderActivity.class);
        settle();
        ListView months = rows(bills, R.id.plv_mine_order);
        // Bills are grouped into two month rows, each with its own nested list of bills.
        assertEquals(2, count(months));
        View recent = row(months, 0), older = row(months, 1);
        // The month label is exactly seven characters long.
        assertEquals(7, ((TextView) recent.findViewById(R.id.tv_item_months_bill_time)).getText().length());
        assertEquals("支付宝", rowText(nested(recent), 0, R.id.tv_item_bill_bank));
        assertEquals(ALIPAY, rowText(nested(recent), 0, R.id.tv_item_bill_bank_code));
        assertEquals("提现200.00元", rowText(nested(recent), 0, R.id.tv_item_bill_essay));
        assertEquals("中国工商银行", rowText(nested(older), 0, R.id.tv_item_bill_bank));
        assertEquals("提现500.00元", rowText(nested(older), 0, R.id.tv_item_bill_essay));
        ((PullToRefreshListView) bills.findViewById(R.id.plv_mine_order)).performPull(PullToRefreshBase.Mode.PULL_FROM_START);
        settle();
        // A refresh reloads the months rather than adding to them, so there are still two.
        assertEquals(2, count(rows(bills, R.id.plv_mine_order)));
    }

    // J57: a pull down without network ends its refresh.
    @Test
    public void billsPullDownWithoutNetwork() {
        PullToRefreshListView pull = open(MineOrderActivity.class).findViewById(R.id.plv_mine_order);
        settle();
        // Stopping the server makes the pull's request fail, so the refresh must end through the
        // failure path with a network toast.
        server.stop();
        assertTrue(pull.performPull(PullToRefreshBase.Mode.PULL_FROM_START));
        waitFor(() -> !pull.isRefreshing());
        assertEquals("网络不给力", latestToast());
    }

    private DepositActivity openDeposit() {
        DepositActivity deposit = open(DepositActivity.class);
        // The deposit screen loads its default account by request, so it is read only after
        // settling.
        settle();
        return deposit;
    }

    private AccountListActivity openAccounts() {
        AccountListActivity list = open(AccountListActivity.class,
                new Intent(app, AccountListActivity.class).putExtra("activity", "mainFragment")).get();
        settle();
        return list;
    }

    /** Waits until the app's requests are answered and their callbacks (and the requests they start) have run. */
    private static void settle() {
        Dispatcher dispatcher = HttpClientManager.getInstance().dispatcher();
        // A callback run on the main looper can start another request, so the wait repeats until
        // idling the looper leaves no call running.
        do {
            waitFor(() -> dispatcher.runningCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (dispatcher.runningCallsCount() != 0);
    }

    private static ListView rows(AccountListActivity list) {
        return rows(list, R.id.plv_account);
    }

    private static ListView rows(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** The rows of the screen's own adapter, without the pull-to-refresh header and footer. */
    private static int count(ListView list) {
        return inner(list).getCount();
    }

    private static View row(ListView list, int index) {
        return inner(list).getView(index, null, list);
    }

    private static Adapter inner(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Pull-to-refresh lists wrap the screen's adapter to add header and footer rows;
        // unwrapping leaves only data rows, so index 0 is the first account or bill.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static ListView nested(View monthRow) {
        return (ListView) monthRow.findViewById(R.id.slv_item_months_bill);
    }

    private static String rowText(ListView list, int index, int id) {
        return ((TextView) row(list, index).findViewById(id)).getText().toString();
    }

    private static boolean isDefault(ListView list, int index) {
        ImageView select = row(list, index).findViewById(R.id.iv_item_account_select);
        // A row is default when its select icon was drawn from the selected drawable; any other
        // image counts as not default.
        return shadowOf(select.getDrawable()).getCreatedFromResId() == R.drawable.all_select_pre;
    }
}
