/*
 * Robolectric tests that drive the account screens through their widgets: each test opens an
 * activity, types into fields, clicks buttons, then checks toasts, dialogs, the next started
 * intent and what MerchantManager and NIMHost hold afterwards. The server object from the base
 * class reports the last SMS code sent to a phone, so each test requests a code through the screen
 * before reading it with lastSmsCode. Screens started for a result, such as the market picker and
 * the map location, get their answers through receiveResult instead of running their own flow. The
 * helpers reset or drain shared Robolectric state, the toasts and the queue of started activities,
 * so that a wait sees only what the current step produced.
 */
package com.ralbevex.hemaishop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.netease.nimlib.sdk.NIMHost;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.ralbevex.ShopTestBase;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.Snippet;
import com.ralbevex.manager.MerchantManager;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J03–J09: register, SMS code, forgotten and changed password, bound phone, log out, forced log-out. */
public class AccountJobsTest extends ShopTestBase {

    /**
     * A second number, used where a test needs a phone other than PHONE, such as a new
     * registration or the new bound phone.
     */
    private static final String NEW_PHONE = "13900000009";

    /** J03 register a merchant (category wheel, J23 market picker, J24 location result), J04 on the way. */
    @Test
    public void registerMerchant() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.btn_register).performClick();
        RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.et_register_name, "赵六");
        type(reg, R.id.et_register_phone, NEW_PHONE);
        // The code must be requested through the screen first, because lastSmsCode on the next
        // line reads what that request sent.
        requestCode(reg, R.id.tv_register_getcode);
        type(reg, R.id.et_register_code, server.lastSmsCode(NEW_PHONE));
        type(reg, R.id.et_register_password, "abc123");
        type(reg, R.id.et_register_shop_name, "赵六水产");
        reg.findViewById(R.id.ll_register_shop_class).performClick();
        // The category wheel opens as a popup window, so the test waits for it before pressing its
        // confirm button.
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        // Confirming without scrolling takes the category the wheel shows first, which the next
        // assertion expects.
        popup().findViewById(R.id.tv_popwindow_sure).performClick();
        assertEquals("蔬菜", text(reg, R.id.et_register_shop_class));
        reg.findViewById(R.id.ll_register_market).performClick();
        // Row 1 of the market list, the second entry, is the one asserted on the next line.
        pickMarket(reg, 1);
        assertEquals("东门菜场", text(reg, R.id.et_register_market));
        reg.findViewById(R.id.iv_register_shop_location).performClick();
        // The location screen is started for a result; the test answers for it with a Snippet
        // instead of running it.
        IntentForResult location = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(ShopLocationActivity.class.getName(), location.intent.getComponent().getClassName());
        shadowOf(reg).receiveResult(location.intent, Activity.RESULT_OK,
                new Intent().putExtra("snippet", new Snippet("东门口", "人民路", "杭州市", "上城区")));
        // The field joins the Snippet's parts in a different order than its constructor: arguments
        // 3, 4, 2 and 1, so ("东门口", "人民路", "杭州市", "上城区") reads "杭州市上城区人民路东门口".
        assertEquals("杭州市上城区人民路东门口", text(reg, R.id.et_register_shop_location));
        type(reg, R.id.et_register_shop_address, "C区8号");
        reg.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "注册成功".equals(latestToast()));
        assertTrue(reg.isFinishing());
        // the new account logs in and still has its credentials to upload
        assertEquals(UploadCredentialPhotoActivity.class.getName(),
                relogin(NEW_PHONE, "abc123").getComponent().getClassName());
        // The merchant stored by that login carries the shop name and market entered on the form.
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        assertEquals("赵六水产", merchant.getSname());
        assertEquals("东门菜场", merchant.getEname());
    }

    /** J03 the form's checks, in order, then the server's refusal of a taken phone and a wrong code. */
    @Test
    public void registerChecksInput() {
        // Each submit shows only the first failing check, so filling one field at a time walks the
        // checks in their order.
        RegisterActivity reg = open(RegisterActivity.class);
        submitShows(reg, "姓名不可为空！");
        type(reg, R.id.et_register_name, "x");
        submitShows(reg, "手机号不能为空！");
        type(reg, R.id.et_register_phone, PHONE);
        submitShows(reg, "验证码不能为空！");
        type(reg, R.id.et_register_code, "000000");
        submitShows(reg, "密码不能为空！");
        // " 12345 " is 7 characters but is still refused for length, so the check counts the
        // password without the spaces, here 5.
        type(reg, R.id.et_register_password, " 12345 ");
        submitShows(reg, "密码长度不能小于6位");
        type(reg, R.id.et_register_password, "123456");
        submitShows(reg, "商铺名称不能为空");
        type(reg, R.id.et_register_shop_name, "x");
        submitShows(reg, "商铺品类不能为空");
        // The category field itself, not only its row, opens the wheel.
        reg.findViewById(R.id.et_register_shop_class).performClick();
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        popup().findViewById(R.id.tv_popwindow_sure).performClick();
        submitShows(reg, "所属菜场不能为空");
        reg.findViewById(R.id.et_register_market).performClick();
        pickMarket(reg, 0);
        submitShows(reg, "详细地址不能为空！");
        type(reg, R.id.et_register_shop_address, "x");
        // Every local check passes now, but no code was requested on this screen, so the app
        // refuses before sending.
        reg.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "请先获取验证码".equals(latestToast()));
        requestCode(reg, R.id.tv_register_getcode);
        type(reg, R.id.et_register_code, server.lastSmsCode(PHONE));
        // With a real code the request reaches the server, which refuses because PHONE already has
        // an account.
        reg.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "该手机号已注册".equals(latestToast()));
        // After a refusal the form stays open so the user can correct it.
        assertFalse(reg.isFinishing());
    }

    /** J04 an SMS code: sent, the countdown runs for a minute and the button comes back. */
    @Test
    public void requestSmsCode() {
        ForgetActivity forget = open(ForgetActivity.class);
        type(forget, R.id.et_forget_phone, PHONE);
        requestCode(forget, R.id.tv_forget_getcode);
        // Reading the code also proves one was sent; its length is six.
        assertEquals(6, server.lastSmsCode(PHONE).length());
        idleFor(1000);
        TextView getCode = forget.findViewById(R.id.tv_forget_getcode);
        // After one second the countdown text shows a number from 50 to 59, so a tick landing
        // slightly early or late still matches.
        assertTrue(getCode.getText().toString().matches("计时5\\d秒"));
        assertFalse(getCode.isClickable());
        // Another full minute passes the end of the countdown, which restores the text and makes
        // the button clickable again.
        idleFor(60_000);
        assertEquals("重新获取", getCode.getText().toString());
        assertTrue(getCode.isClickable());
    }

    /** J04 the phone checks before a code is sent, on each screen that has them. */
    @Test
    public void smsCodeChecksPhone() {
        // The forgotten-password screen needs no login, so the empty-phone check is tried before
        // logging in.
        ForgetActivity forget = open(ForgetActivity.class);
        forget.findViewById(R.id.tv_forget_getcode).performClick();
        assertEquals("手机号不能为空", latestToast());
        // The bound-phone screens need a logged-in merchant.
        loginApproved();
        OldPhoneActivity old = open(OldPhoneActivity.class);
        // Ten digits starting with 2 fail the format check.
        type(old, R.id.et_change_bindphone, "2380000000");
        old.findViewById(R.id.tv_change_bindphone_getcode).performClick();
        assertEquals("手机号码不合法请重新输入", latestToast());
        // A well-formed number that is not the logged-in account's phone is refused; the expected
        // toast starts with a space and must match exactly.
        type(old, R.id.et_change_bindphone, "13800000002");
        old.findViewById(R.id.tv_change_bindphone_getcode).performClick();
        assertEquals(" 请输入您的旧手机号", latestToast());
        ChangeBindPhoneActivity bind = open(ChangeBindPhoneActivity.class);
        bind.findViewById(R.id.tv_change_bindphone_getcode).performClick();
        assertEquals("手机号不能为空", latestToast());
        // Seven digits fail the format check on the new-phone screen too.
        type(bind, R.id.et_change_bindphone, "1390000");
        bind.findViewById(R.id.tv_change_bindphone_getcode).performClick();
        assertEquals("手机号码不合法请重新输入", latestToast());
        // No code was sent for the well-formed number, so the screen stopped it before any
        // request.
        assertNull(server.lastSmsCode("13800000002"));
    }

    /** J05 reset a forgotten password from the login screen, then log in with the new one. */
    @Test
    public void resetForgottenPassword() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.tv_forget).performClick();
        ForgetActivity forget = next(login, ForgetActivity.class);
        type(forget, R.id.et_forget_phone, PHONE);
        requestCode(forget, R.id.tv_forget_getcode);
        type(forget, R.id.et_forget_code, server.lastSmsCode(PHONE));
        forget.findViewById(R.id.btn_forget_send).performClick();
        // The screen passes the verified phone to the next screen in the "phone" extra.
        Intent next = nextStarted(forget);
        assertEquals(PHONE, next.getStringExtra("phone"));
        // Opening the next screen with the same intent plays the step the app would take.
        SetNewPasswordActivity set = open(SetNewPasswordActivity.class, next).get();
        type(set, R.id.et_back_password, "newpw1");
        type(set, R.id.et_back_password_agin, "newpw1");
        set.findViewById(R.id.btn_back_send).performClick();
        waitFor(() -> dialogShows("修改成功需重新登录账号"));
        clickDialog("去登陆");
        // Tapping the dialog button sends the user back to the login screen.
        assertEquals(LoginActivity.class.getName(), nextStarted(set).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), relogin(PHONE, "newpw1").getComponent().getClassName());
    }

    /** J05 checks on both screens, and a wrong code keeps the user on the first one. */
    @Test
    public void resetPasswordChecksInput() {
        ForgetActivity forget = open(ForgetActivity.class);
        forget.findViewById(R.id.btn_forget_send).performClick();
        assertEquals("手机号不能为空！", latestToast());
        type(forget, R.id.et_forget_phone, PHONE);
        forget.findViewById(R.id.btn_forget_send).performClick();
        assertEquals("验证码不能为空！", latestToast());
        requestCode(forget, R.id.tv_forget_getcode);
        // The wrong code is chosen to differ from the real one: if the server sent "111111" the
        // test types "222222", otherwise "111111".
        String wrong = server.lastSmsCode(PHONE).equals("111111") ? "222222" : "111111";
        type(forget, R.id.et_forget_code, wrong);
        forget.findViewById(R.id.btn_forget_send).performClick();
        waitFor(() -> "验证码错误".equals(latestToast()));
        // A wrong code starts no next screen.
        assertNull(shadowOf(forget).getNextStartedActivity());
        // Opened directly with a phone extra, so the phone was never verified through the first
        // screen.
        SetNewPasswordActivity set = open(SetNewPasswordActivity.class,
                new Intent(app, SetNewPasswordActivity.class).putExtra("phone", PHONE)).get();
        set.findViewById(R.id.btn_back_send).performClick();
        assertEquals("密码不能为空！", latestToast());
        type(set, R.id.et_back_password, "newpw1");
        // With only the first field filled, the empty second field gives the same toast.
        set.findViewById(R.id.btn_back_send).performClick();
        assertEquals("密码不能为空！", latestToast());
        type(set, R.id.et_back_password_agin, "newpw2");
        set.findViewById(R.id.btn_back_send).performClick();
        // Mismatching entries are caught on the device, before any request.
        assertEquals("前后密码输入不一致！", latestToast());
        // the phone was never verified, so the server refuses the new password
        type(set, R.id.et_back_password_agin, "newpw1");
        set.findViewById(R.id.btn_back_send).performClick();
        waitFor(() -> "请先验证手机号".equals(latestToast()));
        assertFalse(dialogShows("修改成功需重新登录账号"));
    }

    /** J06 change the password from Settings; the old login is gone and the new password logs in. */
    @Test
    public void changePassword() {
        loginApproved();
        SettingActivity setting = open(SettingActivity.class);
        setting.findViewById(R.id.ll_set_change_password).performClick();
        ChangePasswordActivity change = next(setting, ChangePasswordActivity.class);
        type(change, R.id.et_change_old_password, PASSWORD);
        type(change, R.id.et_change_new_password, "654321");
        type(change, R.id.et_change_password_agin, "654321");
        change.findViewById(R.id.btn_change_send).performClick();
        waitFor(() -> dialogShows("密码修改成功，需重新登录"));
        // The stored merchant is already cleared while the dialog shows, before the user taps it.
        assertNull(MerchantManager.getInstance().loadMerchant());
        clickDialog("去登陆");
        assertEquals(LoginActivity.class.getName(), nextStarted(change).getComponent().getClassName());
        // The change screen finishes on the way to the login screen.
        assertTrue(change.isFinishing());
        // The old session is gone, so a new login with the new password must succeed.
        assertEquals(MainActivity.class.getName(), relogin(PHONE, "654321").getComponent().getClassName());
    }

    /** J06 the form's checks and the server's refusal of a wrong current password. */
    @Test
    public void changePasswordChecksInput() {
        loginApproved();
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        change.findViewById(R.id.btn_change_send).performClick();
        assertEquals("当前密码不能为空！", latestToast());
        type(change, R.id.et_change_old_password, "000000");
        change.findViewById(R.id.btn_change_send).performClick();
        assertEquals("新密码不能为空！", latestToast());
        type(change, R.id.et_change_new_password, "654321");
        change.findViewById(R.id.btn_change_send).performClick();
        assertEquals("再次输入不能为空！", latestToast());
        // "654320" differs from the new password only in its last digit.
        type(change, R.id.et_change_password_agin, "654320");
        change.findViewById(R.id.btn_change_send).performClick();
        assertEquals("新密码与再次输入不一致！", latestToast());
        type(change, R.id.et_change_password_agin, "654321");
        change.findViewById(R.id.btn_change_send).performClick();
        // Only the server knows the current password, so a wrong one gets through the form and is
        // refused by the server.
        waitFor(() -> "原密码错误".equals(latestToast()));
        // The refusal keeps the login: the stored merchant still has pid "1".
        assertEquals("1", MerchantManager.getInstance().loadMerchant().getPid());
        // The forgotten-password link on this screen leads to ForgetActivity.
        change.findViewById(R.id.tv_change_forget).performClick();
        assertEquals(ForgetActivity.class.getName(), nextStarted(change).getComponent().getClassName());
    }

    /** J07 change the bound phone: old phone and code, new phone and code, then logged out. */
    @Test
    public void changeBoundPhone() {
        loginApproved();
        SettingActivity setting = open(SettingActivity.class);
        setting.findViewById(R.id.ll_set_change_phone).performClick();
        OldPhoneActivity old = next(setting, OldPhoneActivity.class);
        type(old, R.id.et_change_bindphone, PHONE);
        // The old phone must be confirmed with its own code before the new one can be bound.
        requestCode(old, R.id.tv_change_bindphone_getcode);
        type(old, R.id.et_change_bindphone_code, server.lastSmsCode(PHONE));
        old.findViewById(R.id.btn_change_bindphone_send).performClick();
        // A correct code on the old phone opens the new-phone screen.
        ChangeBindPhoneActivity bind = next(old, ChangeBindPhoneActivity.class);
        type(bind, R.id.et_change_bindphone, NEW_PHONE);
        requestCode(bind, R.id.tv_change_bindphone_getcode);
        type(bind, R.id.et_change_bindphone_code, server.lastSmsCode(NEW_PHONE));
        bind.findViewById(R.id.btn_change_bindphone_send).performClick();
        waitFor(() -> dialogShows("您的手机号码已修改成功"));
        // After the change the stored merchant and the IM account are both cleared, and the
        // Settings screen is finishing, all before the dialog is dismissed.
        assertNull(MerchantManager.getInstance().loadMerchant());
        assertNull(NIMHost.getAccount());
        assertTrue(setting.isFinishing());
        clickDialog("知道了");
        assertEquals(LoginActivity.class.getName(), nextStarted(bind).getComponent().getClassName());
        // The new phone logs in with the unchanged password.
        assertEquals(MainActivity.class.getName(), relogin(NEW_PHONE, PASSWORD).getComponent().getClassName());
    }

    /** J07 an empty or wrong code on either screen stops the change. */
    @Test
    public void changeBoundPhoneChecksCode() {
        loginApproved();
        OldPhoneActivity old = open(OldPhoneActivity.class);
        // The empty-code check comes before the phone is even looked at.
        old.findViewById(R.id.btn_change_bindphone_send).performClick();
        assertEquals("验证码不可为空", latestToast());
        type(old, R.id.et_change_bindphone, PHONE);
        requestCode(old, R.id.tv_change_bindphone_getcode);
        type(old, R.id.et_change_bindphone_code, server.lastSmsCode(PHONE).equals("111111") ? "222222" : "111111");
        old.findViewById(R.id.btn_change_bindphone_send).performClick();
        waitFor(() -> "验证码错误".equals(latestToast()));
        assertNull(shadowOf(old).getNextStartedActivity());
        ChangeBindPhoneActivity bind = open(ChangeBindPhoneActivity.class);
        bind.findViewById(R.id.btn_change_bindphone_send).performClick();
        assertEquals("验证码不可为空", latestToast());
        // A number that already has an account is refused by the server as already bound.
        type(bind, R.id.et_change_bindphone, "13800000003");
        requestCode(bind, R.id.tv_change_bindphone_getcode);
        type(bind, R.id.et_change_bindphone_code, server.lastSmsCode("13800000003"));
        bind.findViewById(R.id.btn_change_bindphone_send).performClick();
        waitFor(() -> "该手机号已被绑定".equals(latestToast()));
        // The refusal leaves the stored phone unchanged.
        assertEquals(PHONE, MerchantManager.getInstance().loadMerchant().getPhone());
    }

    /** J08 log out from Settings after confirming. */
    @Test
    public void logOut() {
        loginApproved();
        // The shop-open flag is set here so the last assertion shows that logging out clears it.
        MerchantManager.getInstance().saveShopOpen(true);
        SettingActivity setting = open(SettingActivity.class);
        setting.findViewById(R.id.btn_set_back).performClick();
        // The log-out button asks first instead of logging out at once.
        assertTrue(dialogShows("是否退出当前账号"));
        clickDialog("是");
        waitFor(() -> "退出成功".equals(latestToast()));
        Intent next = nextStarted(setting);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setting.isFinishing());
        assertNull(MerchantManager.getInstance().loadMerchant());
        assertNull(NIMHost.getAccount());
        // Logging out also clears the shop-open flag.
        assertFalse(MerchantManager.getInstance().loadShopOpen());
    }

    /** J08 with the network down: the account is already cleared here, so the login screen follows. */
    @Test
    public void logOutOffline() {
        loginApproved();
        SettingActivity setting = open(SettingActivity.class);
        setting.findViewById(R.id.btn_set_back).performClick();
        // The server stops after the dialog shows, so only the confirmed request fails.
        server.stop();
        clickDialog("是");
        waitFor(() -> "网络不给力".equals(latestToast()));
        // The network error still ends on the login screen, because the account is cleared on the
        // device either way.
        assertEquals(LoginActivity.class.getName(), nextStarted(setting).getComponent().getClassName());
        assertTrue(setting.isFinishing());
    }

    /** J08 "否" keeps the account; with appointments on, logging out is refused. */
    @Test
    public void logOutRefusedOrCancelled() {
        loginApproved();
        SettingActivity setting = open(SettingActivity.class);
        setting.findViewById(R.id.btn_set_back).performClick();
        clickDialog("否");
        // Choosing "否" closes the dialog and changes nothing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1", MerchantManager.getInstance().loadMerchant().getPid());
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        // Turning on appointments in the stored merchant is enough for the button to refuse with a
        // toast instead of the dialog.
        merchant.setIs_appointment(1);
        MerchantManager.getInstance().saveMerchant(merchant);
        setting.findViewById(R.id.btn_set_back).performClick();
        assertEquals("您已开启预约，当前不能退出登录！", latestToast());
        // The IM account "m1" of the approved login is still signed in.
        assertEquals("m1", NIMHost.getAccount());
    }

    /** J09 the IM server kicks the account out while the main screen is up. */
    @Test
    public void kickedOutByServer() {
        loginApproved();
        MainActivity main = open(MainActivity.class);
        // The IM status change alone, with no server call, must log the merchant out.
        NIMHost.changeStatus(StatusCode.KICKOUT);
        waitFor(() -> "您的账号已在另一台设备登陆！".equals(latestToast()));
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(MerchantManager.getInstance().loadMerchant());
        assertNull(NIMHost.getAccount());
    }

    /** J09 with the network down while the shop is open: the shop's service still stops. */
    @Test
    public void kickedOutOfflineStopsShopService() {
        loginApproved();
        // Index.CloseBusinessV2 is set up for pid 1 with status 0 before the main screen opens.
        backend("Index.CloseBusinessV2", "pid", "1", "status", "0");
        open(MainActivity.class);
        // The main screen learns that the shop is open; until then its service state is not the
        // one under test.
        waitFor(() -> MerchantManager.getInstance().loadShopOpen());
        while (shadowOf(app).getNextStoppedService() != null) {
            // the stop of the first resume, before the shop was known to be open
        }
        // The server goes down before the kick-out, so the service must stop without a server
        // answer.
        server.stop();
        NIMHost.changeStatus(StatusCode.KICKOUT);
        // A new stop can only come from the kick-out, since the earlier ones were drained above.
        waitFor(() -> shadowOf(app).getNextStoppedService() != null);
    }

    /** J09 any other online client of the account logs this one out too. */
    @Test
    public void otherClientOnlineLogsOut() {
        loginApproved();
        MainActivity main = open(MainActivity.class);
        // A single Android client at another address is enough to trigger the log-out.
        NIMHost.otherClientsOnline(Collections.singletonList(new OnlineClient("Android", 1L, "10.0.0.2", 1)));
        waitFor(() -> "您的账号已在另一台设备登陆！".equals(latestToast()));
        assertTrue(main.isFinishing());
        assertNull(NIMHost.getAccount());
    }

    /** Logs in again through the launcher once the screens started so far are passed over. */
    private Intent relogin(String phone, String password) {
        // Draining the queue of started activities first leaves in it only what the new login
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // passed over
        }
        return login(phone, password);
    }

    /**
     * Answers for the market picker: takes the picker request the form started, opens
     * SelectMarketActivity with that same intent, waits until the list has more rows than position
     * (position 1 needs at least 2), clicks that row, checks RESULT_OK and hands the picker's
     * result back to the form as the framework would.
     */
    private void pickMarket(Activity from, int position) {
        IntentForResult pick = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(SelectMarketActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectMarketActivity market = open(SelectMarketActivity.class, pick.intent).get();
        RecyclerView list = market.findViewById(R.id.recycle_market);
        waitFor(() -> list.getChildCount() > position);
        list.getChildAt(position).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(market).getResultCode());
        shadowOf(from).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(market).getResultIntent());
    }

    /**
     * Presses submit and expects this exact toast at once, so it suits only the checks made on the
     * device, before any request.
     */
    private static void submitShows(RegisterActivity reg, String toast) {
        reg.findViewById(R.id.btn_submit).performClick();
        assertEquals(toast, latestToast());
    }

    /**
     * Resetting the toasts first keeps an earlier identical success toast from ending the wait
     * before this request has been answered, as with the second code request in changeBoundPhone.
     */
    private void requestCode(Activity activity, int getCode) {
        ShadowToast.reset();
        activity.findViewById(getCode).performClick();
        waitFor(() -> "发送成功".equals(latestToast()));
    }

    /**
     * Returns the content of the latest popup window after checking that it is still showing, so
     * its buttons can be found by id.
     */
    private View popup() {
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }
}
