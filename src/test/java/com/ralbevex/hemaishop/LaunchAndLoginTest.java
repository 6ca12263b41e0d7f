/*
 * Checks the merchant app's start-up and login flows: a fresh start goes from the splash screen to
 * login, a stored login routes by the merchant's review state to the main or credential-upload
 * screen, and the login form rejects each bad input in turn before it logs in. The tests read
 * results from the next started screen, the latest toast and the stored merchant.
 */
package com.ralbevex.hemaishop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import com.netease.nimlib.sdk.NIMHost;
import com.ralbevex.MerchantApplication;
import com.ralbevex.ShopTestBase;
import com.ralbevex.manager.MerchantManager;
import org.junit.Test;

/** J01 launch and auto-login, J02 log in with phone and password. */
public class LaunchAndLoginTest extends ShopTestBase {

    @Test
    public void freshInstallLandsOnLogin() {
        assertTrue(app instanceof MerchantApplication);
        SplashActivity splash = open(SplashActivity.class);
        assertNotNull(splash.findViewById(android.R.id.content));
        // The next screen is read only after 2000 ms of idle time, so the assertion depends on the
        // splash screen having moved on within that time.
        idleFor(2000);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void storedLoginOfApprovedMerchantOpensMain() {
        Intent next = login(PHONE, PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The stored merchant and the chat account are both set by the login, so a routing-only
        // check would miss a login that opens the main screen without storing them.
        assertEquals("1", MerchantManager.getInstance().loadMerchant().getPid());
        assertEquals("m1", NIMHost.getAccount());
    }

    @Test
    public void storedLoginOfMerchantUnderReviewOpensCredentials() {
        // The same password with a different phone number reaches a merchant still under review,
        // which is routed to the credential upload screen instead of the main screen.
        Intent next = login("13800000003", PASSWORD);
        assertEquals(UploadCredentialPhotoActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginScreenLogsInAndChecksInput() {
        LoginActivity login = open(LoginActivity.class);
        EditText phone = login.findViewById(R.id.et_phone);
        EditText password = login.findViewById(R.id.et_password);
        // The checks run in a fixed order: empty phone, then phone format (the ten-digit number
        // fails), then empty password, each reported by a toast before any request.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("手机号不能为空！", latestToast());
        phone.setText("1380000000");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("手机号码不合法", latestToast());
        phone.setText(PHONE);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("密码不能为空！", latestToast());
        password.setText("654321");
        login.findViewById(R.id.btn_login).performClick();
        // The wrong password passes the local checks and is refused by the server, so its toast is
        // awaited instead of asserted at once.
        waitFor(() -> "密码错误".equals(latestToast()));
        password.setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(PHONE, MerchantManager.getInstance().loadMerchant().getPhone());
    }

    /** A refused login keeps the account already stored on the device. */
    @Test
    public void refusedLoginKeepsStoredAccount() {
        // An approved account is stored first; after the refused login, the stall screen must
        // still load that account's shop name, which shows the refusal did not replace it.
        loginApproved();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_password, "654321");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "密码错误".equals(latestToast()));
        StallInfoActivity stall = open(StallInfoActivity.class);
        waitFor(() -> "张三蔬菜摊".equals(text(stall, R.id.et_change_message_shop_name)));
    }
}
