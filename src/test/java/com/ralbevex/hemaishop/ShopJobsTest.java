/*
 * Robolectric tests that drive the merchant app's activities, dialogs, popups and foreground
 * service against a local test backend. They cover opening and closing the shop, the stall
 * dashboard and appointment mode, and editing the stall's name, category, photo, market and
 * location. Each test logs in through the base class, opens a screen and acts on its views.
 * Because HTTP replies arrive asynchronously, the tests then poll with waitFor and check both the
 * UI and the backend record, which is read back through a fresh login call. Shared static state is
 * touched: pointAppAt rewrites the app's server host, and clockAt replaces the JVM default time
 * zone, which its test restores in a finally block.
 */
package com.ralbevex.hemaishop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.netease.nimlib.sdk.NIMHost;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.ralbevex.Injection;
import com.ralbevex.ShopTestBase;
import com.ralbevex.bean.ItemMarket;
import com.ralbevex.bean.Snippet;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.message.CloseShopAttachment;
import com.ralbevex.service.ShopOpenService;
import com.ralbevex.utils.UrlUtils;
import com.ralbevex.view.WheelView;
import com.weigan.loopview.LoopView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Shop and stall: J15–J25. */
public class ShopJobsTest extends ShopTestBase {

    // J15
    @Test
    public void openShopFromOrderTab() {
        MainActivity main = openMain();
        TextView open = main.findViewById(R.id.tv_open);
        assertEquals("开店", open.getText().toString());
        open.performClick();
        // The click shows a loading popup at once, so it is captured here, before the request
        // completes, to check its text.
        PopupWindow loading = shadowOf(app).getLatestPopupWindow();
        assertEquals("开业中...", text(loading.getContentView(), R.id.tv_pop_back));
        // Polls until MerchantManager's stored open flag turns true, which needs the backend's
        // reply.
        waitFor(() -> MerchantManager.getInstance().loadShopOpen());
        assertEquals("打烊", open.getText().toString());
        assertTrue(dialogShows("您的店铺已开张，请做好接单准备！"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.dv_shop_live).getVisibility());
        // The backend keeps status "0" for an open shop; the close test reads "1" after closing.
        assertEquals("0", backendMerchant().get("status").getAsString());
        // Advancing the scheduler by a second lets the popup be dismissed after the reply before
        // its state is checked.
        idleFor(1000);
        assertFalse(loading.isShowing());
    }

    // J15, J16: without the backend the shop neither opens nor closes
    @Test
    public void openAndCloseFailuresKeepTheState() {
        MainActivity main = openMain();
        TextView open = main.findViewById(R.id.tv_open);
        // Port 1 on the loopback address is expected to have no listener, so the open request
        // fails and the flag must stay false.
        pointAppAt(1);
        open.performClick();
        waitFor(() -> dialogShows("开业失败请重试！"));
        assertFalse(MerchantManager.getInstance().loadShopOpen());
        assertEquals("开店", open.getText().toString());
        clickDialog("确定");
        // Back on the test server the open succeeds, giving an open shop for the failed-close
        // check.
        pointAppAt(server.port());
        open.performClick();
        waitFor(() -> MerchantManager.getInstance().loadShopOpen());
        clickDialog("确定");
        // With the host broken again, closing fails: only a toast appears, and the open flag and
        // the label keep their open values.
        pointAppAt(1);
        open.performClick();
        clickDialog("关门休息");
        waitFor(() -> "关店失败".equals(latestToast()));
        assertTrue(MerchantManager.getInstance().loadShopOpen());
        assertEquals("打烊", open.getText().toString());
    }

    // J16
    @Test
    public void closeShopTellsCustomersAndOffersAppointments() {
        // Marks the shop open directly on the backend before the app starts, so the main screen
        // must take that state on start-up.
        call("Index.CloseBusinessV2", "pid", "1", "status", "0");
        MainActivity main = openMain();
        waitFor(() -> MerchantManager.getInstance().loadShopOpen());
        // A message from customer c1 opens a chat session; closing the shop is expected to send
        // exactly one close notice to that session.
        NIMHost.receiveMessage("c1", "{\"type\":1,\"im_customer\":{\"accid\":\"c1\",\"nick\":\"顾客\"}}",
                System.currentTimeMillis());
        main.findViewById(R.id.tv_open).performClick();
        clickDialog("关门休息");
        waitFor(() -> !MerchantManager.getInstance().loadShopOpen());
        assertEquals("1", backendMerchant().get("status").getAsString());
        assertEquals("开店", text(main.getWindow().getDecorView(), R.id.tv_open));
        List<IMMessage> sent = NIMHost.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals("c1", sent.get(0).getSessionId());
        assertTrue(sent.get(0).getAttachment() instanceof CloseShopAttachment);
        // The dialog shown after closing offers appointments; accepting saves is_appointment and
        // opens the delivery-start picker.
        clickDialog("开启预约");
        idleFor(1000);
        waitFor(() -> "操作成功".equals(latestToast()));
        assertEquals(1, backendMerchant().get("is_appointment").getAsInt());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.wheel_date));
    }

    // J15, J16: the reply comes after the user left the order tab (the switch is queued before the request)
    @Test
    public void openAndCloseRepliesAfterLeavingTheOrderTab() {
        MainActivity main = openMain();
        TextView open = main.findViewById(R.id.tv_open);
        main.findViewById(R.id.tv_main_orderList).performClick();
        open.performClick();
        waitFor(() -> MerchantManager.getInstance().loadShopOpen());
        main.findViewById(R.id.tv_main_home).performClick();
        // The label updates asynchronously after the switch back home, so it is polled rather than
        // asserted once.
        waitFor(() -> "打烊".equals(text(main.getWindow().getDecorView(), R.id.tv_open)));
        main.findViewById(R.id.tv_open).performClick();
        main.findViewById(R.id.tv_main_orderList).performClick();
        clickDialog("关门休息");
        waitFor(() -> !MerchantManager.getInstance().loadShopOpen());
        assertFalse(dialogShows("您已打烊，是否立即开启预约"));
    }

    // J17
    @Test
    public void startUpTakesOpenStateFromBackend() {
        call("Index.CloseBusinessV2", "pid", "1", "status", "0");
        MainActivity main = openMain();
        waitFor(() -> MerchantManager.getInstance().loadShopOpen());
        // Only the backend status was changed, so the closing label shows that the app read the
        // open state from the backend.
        assertEquals("打烊", text(main.getWindow().getDecorView(), R.id.tv_open));
        assertEquals(View.VISIBLE, main.findViewById(R.id.dv_shop_live).getVisibility());
    }

    // J18
    @Test
    public void stallDashboardShowsTurnoverAndBalance() {
        MainActivity main = openStallTab();
        // The expected figures are taken from the backend's own GetShopManageInfo answer, so the
        // test does not hard-code the seeded turnover and counts.
        JsonObject info = call("Index.GetShopManageInfo", "pid", "1");
        View root = main.getWindow().getDecorView();
        // The dashboard fills asynchronously; waiting on the seeded balance text shows that the
        // reply has been applied.
        waitFor(() -> "1200.00".equals(text(root, R.id.tv_balance)));
        assertEquals("可提现 1200.00", text(root, R.id.tv_withdraw));
        assertEquals(info.get("turnoverNow").getAsString(), text(root, R.id.tv_turnover_today));
        assertEquals("昨日 " + info.get("turnoverYes").getAsString(), text(root, R.id.tv_turnover_yesterday));
        assertEquals(info.get("countNow").getAsString(), text(root, R.id.tv_order_count_today));
        assertEquals("昨日 " + info.get("countYes").getAsString(), text(root, R.id.tv_order_count_yesterday));
        assertFalse(main.findViewById(R.id.tv_appointment_switch).isActivated());
        // Appointments start off, and the delivery-start row is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ll_appointment_delivery_start).getVisibility());
    }

    // J19
    @Test
    public void appointmentModeOnThenOff() {
        MainActivity main = openStallTab();
        View appointment = main.findViewById(R.id.tv_appointment_switch);
        appointment.performClick();
        // Turning appointments on saves is_appointment first, as the success toast shows, and then
        // opens the start-time picker.
        waitFor(() -> "操作成功".equals(latestToast()));
        assertEquals(1, backendMerchant().get("is_appointment").getAsInt());
        Dialog picker = ShadowDialog.getLatestDialog();
        // Confirming with the wheels as they opened still saves a start time, after which the
        // switch shows as activated.
        picker.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> !backendMerchant().get("start_time").getAsString().isEmpty());
        waitFor(appointment::isActivated);
        // Clearing the recorded dialogs lets the final assertNull show that turning appointments
        // off opens no picker.
        ShadowDialog.reset();
        appointment.performClick();
        // Both the backend and the merchant held in the repository must show appointments off
        // before the UI is checked.
        waitFor(() -> backendMerchant().get("is_appointment").getAsInt() == 0
                && Injection.provideMerchantRepository(app).getMerchant().getValue().getIs_appointment() == 0);
        assertFalse(appointment.isActivated());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ll_appointment_delivery_start).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // J20
    @Test
    public void appointmentDeliveryStartPickedOnWheels() {
        MainActivity main = openStallTab();
        main.findViewById(R.id.tv_appointment_switch).performClick();
        waitFor(() -> "操作成功".equals(latestToast()));
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView date = picker.findViewById(R.id.wheel_date);
        // The date wheel may open on either day; only when it shows today is it moved one row, to
        // tomorrow.
        if ("今天".equals(date.getSeletedItem())) {
            turn(date, 1);
        }
        assertEquals("明天", date.getSeletedItem());
        // The assertions below expect row 2 of the hour wheel to mean 10 o'clock and row 30 of the
        // minute wheel to mean minute 30, giving 10:30.
        turn(picker.findViewById(R.id.wheel_hour), 2);
        turn(picker.findViewById(R.id.wheel_minute), 30);
        picker.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> "操作成功".equals(latestToast())
                && !backendMerchant().get("start_time").getAsString().isEmpty());
        Calendar start = Calendar.getInstance();
        // start_time is stored in seconds, so it is scaled to milliseconds; 1700000000 becomes
        // 1700000000000.
        start.setTimeInMillis(backendMerchant().get("start_time").getAsLong() * 1000);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Comparing day of year checks that tomorrow, not today, was saved.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
        View root = main.getWindow().getDecorView();
        // The label's date part varies, so only the time suffix is matched.
        waitFor(() -> text(root, R.id.tv_appointment_delivery_start).endsWith(" 10:30"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_appointment_delivery_start).getVisibility());
    }

    // J20: leaving the picker without a start time turns appointments off again
    @Test
    public void cancellingStartTimeTurnsAppointmentsOff() {
        MainActivity main = openStallTab();
        main.findViewById(R.id.tv_appointment_switch).performClick();
        waitFor(() -> "操作成功".equals(latestToast()));
        // is_appointment is already saved on, so cancelling the picker must switch it back off on
        // the backend and explain why in a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        waitFor(() -> backendMerchant().get("is_appointment").getAsInt() == 0);
        assertTrue(dialogShows("需要选择预约配送起始时间才能开启预约"));
        assertFalse(main.findViewById(R.id.tv_appointment_switch).isActivated());
    }

    // J20: today keeps the hours the picker opened with, though the clock passes 18:00 meanwhile
    @Test
    public void startTimePickerKeepsTodayHoursPastSix() {
        // The default zone is kept because clockAt replaces it to fake the local time.
        TimeZone zone = TimeZone.getDefault();
        try {
            // The picker opens at a local 16:30, so the first hour it offers for today is expected
            // to be 17.
            clockAt(16);
            MainActivity main = openStallTab();
            main.findViewById(R.id.tv_appointment_switch).performClick();
            waitFor(() -> "操作成功".equals(latestToast()));
            Dialog picker = ShadowDialog.getLatestDialog();
            WheelView date = picker.findViewById(R.id.wheel_date);
            turn(date, 1);
            clockAt(18);
            // After the clock has moved to 18:30, coming back to today must still offer 17 first,
            // the hours from when the picker opened.
            turn(date, 0);
            assertEquals("今天", date.getSeletedItem());
            assertEquals("17", ((WheelView) picker.findViewById(R.id.wheel_hour)).getSeletedItem());
            // Confirming must still save a start time.
            picker.findViewById(R.id.tv_confirm).performClick();
            waitFor(() -> !backendMerchant().get("start_time").getAsString().isEmpty());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // J21
    @Test
    public void editStallNameAndCategory() {
        StallInfoActivity stall = openStallInfo();
        stall.findViewById(R.id.ll_stall_name).performClick();
        // Tapping the name row starts the editor; the recorded intent is used to build it, with
        // the extras the stall screen set.
        Intent edit = nextStarted(stall);
        EditInfoActivity editor = open(EditInfoActivity.class, edit).get();
        assertEquals("店铺名称", text(editor.getWindow().getDecorView(), R.id.tv_title));
        ((EditText) editor.findViewById(R.id.et_input)).setText("李记鲜果");
        editor.findViewById(R.id.tv_save).performClick();
        // The editor finishes at once, while the backend save and the stall screen's refresh come
        // later, so both are polled.
        assertTrue(editor.isFinishing());
        waitFor(() -> "李记鲜果".equals(backendMerchant().get("sname").getAsString()));
        waitFor(() -> "李记鲜果".equals(text(stall.getWindow().getDecorView(), R.id.et_change_message_shop_name)));

        stall.findViewById(R.id.iv_change_message_shop_class).performClick();
        LoopView wheel = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.loopView);
        // Because && short-circuits, drag runs only while the wheel reads index 0, and the wait
        // repeats until one drag lands on index 1.
        waitFor(() -> wheel.getSelectedItem() == 0 && drag(wheel, 1) == 1);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_popwindow_sure).performClick();
        // Wheel index 1 is saved as scope_business "2", which the stall screen shows as the fruit
        // category; the name saved just before must stay unchanged.
        waitFor(() -> "2".equals(backendMerchant().get("scope_business").getAsString()));
        assertEquals("李记鲜果", backendMerchant().get("sname").getAsString());
        waitFor(() -> "水果".equals(text(stall.getWindow().getDecorView(), R.id.et_change_message_shop_class)));
    }

    // J21: the category wheel saves the category it shows on confirm, unscrolled too, and none on cancel
    @Test
    public void categoryWheelSavesOnConfirmOnly() {
        // The stored category is set to "3", so saving the wheel's first item, "1", shows up as a
        // change.
        call("User.EditShopInfo", "pid", "1", "sname", "张三蔬菜摊", "scope_business", "3",
                "address", "解放路88号;A区12号", "marketid", "1");
        StallInfoActivity stall = openStallInfo();
        View shopClass = stall.findViewById(R.id.iv_change_message_shop_class);
        shopClass.performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        LoopView wheel = popup.findViewById(R.id.loopView);
        waitFor(() -> wheel.getSelectedItem() == 0 && drag(wheel, 1) == 1);
        // Cancel after dragging must save nothing; reopening the popup and confirming straight
        // away then saves the item the wheel opens on.
        popup.findViewById(R.id.tv_popwindow_cancle).performClick();
        shopClass.performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_popwindow_sure).performClick();
        // That unscrolled item maps to scope_business "1", which is shown as the vegetable
        // category.
        waitFor(() -> "1".equals(backendMerchant().get("scope_business").getAsString()));
        waitFor(() -> "蔬菜".equals(text(stall.getWindow().getDecorView(), R.id.et_change_message_shop_class)));
    }

    // J21: the edit screen's input checks (empty text, emoji and punctuation, length)
    @Test
    public void editInfoIgnoresEmptyTextAndLimitsLength() {
        // Field 1 with empty starting text; the login runs after the intent is built but before
        // the activity starts.
        Intent intent = new Intent(app, EditInfoActivity.class).putExtra("field", 1).putExtra("text", "");
        loginApproved();
        EditInfoActivity editor = open(EditInfoActivity.class, intent).get();
        EditText input = editor.findViewById(R.id.et_input);
        // Saving empty text must leave the editor open.
        editor.findViewById(R.id.tv_save).performClick();
        assertFalse(editor.isFinishing());
        input.setText("东门");
        // The emoji and the full-width exclamation mark are both rejected, leaving only the two
        // characters set first.
        input.append("😀");
        input.append("！");
        assertEquals("东门", input.getText().toString());
        // The longer text is cut to its first 20 characters, and the counter reads 20/20.
        input.setText("解放路88号A区12号摊位靠近东门入口第三排左手边");
        assertEquals(20, input.getText().length());
        assertEquals("20/20", text(editor.getWindow().getDecorView(), R.id.tv_length));
    }

    // J22
    @Test
    public void replaceShopFrontPhotoWithCamera() throws IOException {
        StallInfoActivity stall = openStallInfo();
        // A camera activity is registered for the capture intent so the app finds one;
        // stallPhotoErrors registers none and gets the no-camera toast.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // as on a device, the public picture folders lie in the shared storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The DCIM folder is created so that the app can place its capture file in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        stall.findViewById(R.id.iv_stall).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pop_take_photo).performClick();
        Intent capture = shadowOf(stall).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stripping the leading /external/ from the output URI path maps the rest under external
        // storage, so /external/DCIM/a.jpg becomes DCIM/a.jpg there. The assertion shows the app
        // creates the file before it launches the camera.
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external/", ""));
        assertTrue(photo.exists());
        // The file is filled with a 40 by 30 JPEG so that the upload has decodable image data.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, as a camera writing to EXTRA_OUTPUT replies, so the
        // app must read the file it named itself.
        shadowOf(stall).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor(() -> "上传成功".equals(latestToast()));
        assertFalse(backendMerchant().get("pic").getAsString().isEmpty());
        // The uploaded picture's address must match on the backend and in the merchant that
        // MerchantManager holds.
        assertEquals(backendMerchant().get("pic").getAsString(), MerchantManager.getInstance().loadMerchant().getPic());
    }

    // J22: the licences can't be changed here; camera and album failures
    @Test
    public void stallPhotoErrors() {
        StallInfoActivity stall = openStallInfo();
        // The licence image only shows a toast pointing to customer service.
        stall.findViewById(R.id.iv_id_card).performClick();
        assertEquals("店铺证照信息请联系客服进行修改", latestToast());
        stall.findViewById(R.id.iv_stall).performClick();
        // No camera is registered in this test, so taking a photo only shows a toast.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pop_take_photo).performClick();
        assertEquals("未找到相机应用", latestToast());
        stall.findViewById(R.id.iv_stall).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pop_album).performClick();
        Intent pick = shadowOf(stall).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a gallery app gives the picked image without a file path
        Uri image = Uri.parse("content://gallery.app/images/9");
        // The cursor finds a row, but its data column reads null, so the app gets no file path for
        // the URI.
        shadowOf(app.getContentResolver()).setCursor(image, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return 0;
            }

            @Override
            public String getString(int column) {
                return null;
            }

            @Override
            public void close() {
            }
        });
        shadowOf(stall).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // The returned value is not used; showedToast checks every toast shown since the last
        // reset.
        latestToast();
        assertTrue(ShadowToast.showedToast("获取图片失败，请重新上传"));
        // one that no longer has the picked image gives an empty cursor, without the data column
        ShadowToast.reset();
        stall.findViewById(R.id.iv_stall).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pop_album).performClick();
        Intent again = shadowOf(stall).getNextStartedActivity();
        Uri gone = Uri.parse("content://gallery.app/images/10");
        // A RoboCursor with nothing set has no rows and no columns.
        shadowOf(app.getContentResolver()).setCursor(gone, new RoboCursor());
        shadowOf(stall).receiveResult(again, Activity.RESULT_OK, new Intent().setData(gone));
        latestToast();
        assertTrue(ShadowToast.showedToast("获取图片失败，请重新上传"));
    }

    // J23
    @Test
    public void pickMarketForStall() {
        StallInfoActivity stall = openStallInfo();
        stall.findViewById(R.id.et_change_message_market).performClick();
        Intent pick = nextStarted(stall);
        // Tapping the market field starts the market list screen, whose result the stall screen
        // handles.
        assertEquals(SelectMarketActivity.class.getName(), pick.getComponent().getClassName());
        SelectMarketActivity markets = open(SelectMarketActivity.class, pick).get();
        RecyclerView grid = markets.findViewById(R.id.recycle_market);
        // The grid loads asynchronously; three children are expected, and the second is the market
        // with id "2".
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
        assertEquals("东门菜场", ((TextView) grid.getChildAt(1)).getText().toString());
        grid.getChildAt(1).performClick();
        assertTrue(markets.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(markets).getResultCode());
        Intent result = shadowOf(markets).getResultIntent();
        assertEquals("2", ((ItemMarket) result.getSerializableExtra("Market")).getMarketidid());
        // Handing the result back must save marketid "2" on the backend and show the market's
        // name.
        shadowOf(stall).receiveResult(pick, Activity.RESULT_OK, result);
        waitFor(() -> "2".equals(backendMerchant().get("marketid").getAsString()));
        waitFor(() -> "东门菜场".equals(text(stall.getWindow().getDecorView(), R.id.et_change_message_market)));
    }

    // J24
    @Test
    public void pickShopLocationNearby() {
        StallInfoActivity stall = openStallInfo();
        // The granted permission and an enabled network provider let the location screen receive a
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        stall.findViewById(R.id.iv_change_message__location).performClick();
        Intent pick = nextStarted(stall);
        ShopLocationActivity picker = open(ShopLocationActivity.class, pick).get();
        // The activity's private geocoder field is read by reflection, so its shadow can return
        // two prepared addresses for the position.
        shadowOf((Geocoder) ReflectionHelpers.getField(picker, "geocoder")).setFromLocation(Arrays.asList(
                address("解放路88号", "解放路", "杭州市", "上城区"), address("中心菜场", "解放路", "杭州市", "上城区")));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.17);
        here.setTime(System.currentTimeMillis());
        // The simulated position triggers the lookup; the first address is marked as the current
        // position.
        shadowOf(locationManager).simulateLocation(here);
        RecyclerView list = picker.findViewById(R.id.rv_location);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("解放路88号【当前位置】", text(list.getChildAt(0), R.id.tv_item_location_title));
        list.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("中心菜场", ((Snippet) result.getSerializableExtra("snippet")).getTitle());
        shadowOf(stall).receiveResult(pick, Activity.RESULT_OK, result);
        // The saved address joins city, district, street and feature, so 杭州市, 上城区, 解放路 and 中心菜场
        // become 杭州市上城区解放路中心菜场.
        waitFor(() -> "杭州市上城区解放路中心菜场".equals(backendMerchant().get("address").getAsString()));
    }

    // J24: no location permission, and no places found
    @Test
    public void shopLocationWithoutPermissionOrPlaces() {
        loginApproved();
        // With no permission granted, the screen asks for coarse location as it starts.
        ShopLocationActivity picker = open(ShopLocationActivity.class);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        // The callback is called directly with a denial, and the screen must show the
        // no-permission tip.
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未获得定位权限，无法获取附近地点", text(picker.getWindow().getDecorView(), R.id.tv_tip));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setTime(System.currentTimeMillis());
        // A last known position without coordinates is provided, and this new screen's geocoder
        // has no addresses set, so the tip must report that no places were found.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ShopLocationActivity empty = open(ShopLocationActivity.class);
        waitFor(() -> "未找到附近地点".equals(text(empty.getWindow().getDecorView(), R.id.tv_tip)));
    }

    // J25
    @Test
    public void shopOpenServiceKeepsNotificationWhileOpen() {
        call("Index.CloseBusinessV2", "pid", "1", "status", "0");
        MainActivity main = openMain();
        waitFor(() -> MerchantManager.getInstance().loadShopOpen());
        // Once the shop is known to be open, the app starts the service; its intent is taken from
        // the recorded starts.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShopOpenService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the service is built and started here from
        // that intent.
        ShopOpenService service = Robolectric.buildService(ShopOpenService.class, started).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("倪的菜商户端", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在营业", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must lead to OnLiveActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OnLiveActivity.class.getName(), tap.getComponent().getClassName());

        // the stop of the first resume, while the shop was not yet known to be open
        while (shadowOf(app).getNextStoppedService() != null) {
            continue;
        }
        // With the earlier stop records drained, a new one after closing shows that the close
        // itself stopped the service.
        main.findViewById(R.id.tv_open).performClick();
        clickDialog("关门休息");
        waitFor(() -> shadowOf(app).getNextStoppedService() != null);
    }

    /**
     * Logs in, opens the main screen and waits until no HTTP call is running, so each test starts
     * from a settled screen.
     */
    private MainActivity openMain() {
        loginApproved();
        MainActivity main = open(MainActivity.class);
        waitFor(ShopJobsTest::httpIdle);
        return main;
    }

    /**
     * The stall tab's views appear after the tab switch; waiting for tv_balance and idle HTTP
     * means its first load has finished.
     */
    private MainActivity openStallTab() {
        MainActivity main = openMain();
        main.findViewById(R.id.tv_main_orderList).performClick();
        waitFor(() -> main.findViewById(R.id.tv_balance) != null && httpIdle());
        return main;
    }

    /**
     * Waits for the seeded shop name so that the merchant has loaded before a test edits anything.
     */
    private StallInfoActivity openStallInfo() {
        loginApproved();
        StallInfoActivity stall = open(StallInfoActivity.class);
        waitFor(() -> "张三蔬菜摊".equals(text(stall.getWindow().getDecorView(), R.id.et_change_message_shop_name)));
        return stall;
    }

    /** The app's server setting, pointed at a port of this machine. */
    private static void pointAppAt(int port) {
        // The host is a static field shared by every request the app makes; UrlUtils.update() is
        // called after each change.
        UrlUtils.HOST = "http://127.0.0.1:" + port;
        UrlUtils.update();
    }

    private static boolean httpIdle() {
        // Counts the calls still running on the HTTP client's dispatcher; zero means no request is
        // in flight.
        return com.ralbevex.manager.HttpClientManager.getInstance().dispatcher().runningCallsCount() == 0;
    }

    /** Sets the default time zone so that the local clock reads half past this hour. */
    private static void clockAt(int hour) {
        // Minutes since the epoch taken mod 1440 leave the UTC minute of the day, so the offset is
        // the target minute minus that minute, brought into [-720, 719]. For hour 16 at UTC 07:10:
        // 990 - 430 + 720 = 1280, minus 720 gives +560 minutes, and 07:10 + 9:20 reads 16:30.
        long minutes = Math.floorMod(hour * 60 + 30 - System.currentTimeMillis() / 60_000 + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) minutes * 60)));
    }

    /** Scrolls a wheel by rows and lets it settle, as a finger would. */
    private static void turn(WheelView wheel, int rows) {
        // The row height is the first child's height divided by its child count, taking rows as
        // equal. scrollTo sets an absolute offset, so rows counts from the top item, and
        // turn(wheel, 0) goes back to the first row.
        int row = wheel.getChildAt(0).getHeight() / ((ViewGroup) wheel.getChildAt(0)).getChildCount();
        wheel.scrollTo(0, row * rows);
        // The ACTION_UP lets the wheel settle on a row and update its selection; idleFor gives it
        // time to do so.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleFor(100);
    }

    /** Drags the category wheel up by rows; returns the selected index. */
    private static int drag(LoopView wheel, int rows) {
        // The row height is the wheel's height over seven rows. The drag starts at y 300 and moves
        // up by rows times that height, with all three events at one timestamp.
        float row = wheel.getHeight() / 7f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 300 - row * rows, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300 - row * rows, 0));
        return wheel.getSelectedItem();
    }

    private static Address address(String feature, String street, String city, String district) {
        Address address = new Address(Locale.CHINA);
        address.setFeatureName(feature);
        address.setThoroughfare(street);
        address.setLocality(city);
        address.setSubLocality(district);
        return address;
    }

    /** The merchant as the backend now has it (its login answer). */
    private JsonObject backendMerchant() {
        // Logs in again on each call, so every read gives the backend's current record rather than
        // a copy the app holds.
        return call("User.UserLogin", "phone", PHONE, "password", PASSWORD);
    }

    /** Calls a backend service directly and returns data.info. */
    private JsonObject call(String service, String... params) {
        JsonObject data = backend(service, params);
        // When info is an object it is returned; otherwise, for example when it is a list or a
        // plain value, the whole data object is returned.
        return data.get("info").isJsonObject() ? data.getAsJsonObject("info") : data;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
