package com.ralbevex.hemaishop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.nimlib.sdk.NIMHost;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.ralbevex.ShopTestBase;
import com.ralbevex.manager.HMAVChatManager;
import com.ralbevex.manager.MerchantManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J63–J69: the live shop screen and voice chat with the customers in the shop. */
public class LiveJobsTest extends ShopTestBase {

    private static final int ENTER = 1, REQUEST = 2, RESPOND = 3, JOIN = 4, LEAVE = 5, EXIT = 6,
            HEARTBEAT_CUSTOMER = 8, HEARTBEAT_MERCHANT = 9;
    private static final String[] LIVE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE};

    /** J63: opened from the open shop's live button, the screen shows the in-shop row, the voice slots with volume, and closes. */
    @Test
    public void liveScreenShowsCustomersAndCloses() {
        loginApproved();
        grantLive();
        MerchantManager.getInstance().saveShopOpen(true);
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.dv_shop_live).performClick();
        customer(ENTER, "c1");
        OnLiveActivity live = next(main, OnLiveActivity.class);
        assertEquals(1, inShopRow(live).getChildCount());
        customer(REQUEST, "c1");
        customer(JOIN, "c1");
        assertEquals("顾客c1", text(live, R.id.tv_customer1));
        assertEquals("", text(live, R.id.tv_customer2));
        NIMHost.reportSpeaker(Collections.singletonMap("c1", 40), 40);
        idle();
        assertEquals(40, ((ProgressBar) live.findViewById(R.id.pb_volume1)).getProgress());
        live.findViewById(R.id.btn_onlive).performClick();
        assertTrue(live.isFinishing());
    }

    /** J63: more than three customers in the voice room fill the three slots. */
    @Test
    public void fourVoiceCustomersFillThreeSlots() {
        loginApproved();
        OnLiveActivity live = open(OnLiveActivity.class);
        for (String accid : new String[]{"c1", "c2", "c3", "c4"}) {
            customer(JOIN, accid);
        }
        assertEquals("顾客c3", text(live, R.id.tv_customer3));
    }

    /** J63: the live screen, and the main screen it goes back to, turn the lock screen back on when closed. */
    @Test
    public void closedScreensTurnTheLockScreenBackOn() {
        loginApproved();
        ActivityController<OnLiveActivity> live = open(OnLiveActivity.class, new Intent(app, OnLiveActivity.class));
        assertFalse(lockScreenOn());
        live.pause().stop().destroy();
        assertTrue(lockScreenOn());
        ActivityController<MainActivity> main = open(MainActivity.class, new Intent(app, MainActivity.class));
        assertFalse(lockScreenOn());
        main.pause().stop().destroy();
        assertTrue(lockScreenOn());
    }

    /** J64: requests are queued until the room is up, then three are permitted and the rest denied. */
    @Test
    public void voiceRequestsGetAtMostThreeSeats() {
        loginApproved();
        grantLive();
        for (String accid : new String[]{"c1", "c2", "c3", "c4"}) {
            NIMHost.receiveMessage(accid, json(REQUEST, accid), System.currentTimeMillis());
        }
        idle();
        String room = app.getSharedPreferences("hmavchat", Context.MODE_PRIVATE).getString("room-name", null);
        assertTrue(room.startsWith("1"));
        assertTrue(AVChatManager.getInstance().getCurrentChatId() != 0);
        assertTrue(AVChatManager.getInstance().speakerEnabled());
        Map<String, Integer> answers = answers(room);
        assertEquals("{c1=1, c2=1, c3=1, c4=0}", answers.toString());
        assertEquals(OnLiveActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // In the room: a fourth seat is denied, a repeated request gets no second answer.
        customer(REQUEST, "c5");
        customer(REQUEST, "c1");
        assertEquals("{c5=0}", answers(room).toString());
    }

    /** J64 entries: the custom notification needs the shop open and a fresh time; IM messages need a fresh time. */
    @Test
    public void voiceRequestEntriesAreChecked() {
        loginApproved();
        grantLive();
        long now = System.currentTimeMillis();
        NIMHost.receiveNotification(json(REQUEST, "c1"), now);
        NIMHost.receiveMessage("c2", json(REQUEST, "c2"), now - 60_000);
        idle();
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());
        MerchantManager.getInstance().saveShopOpen(true);
        NIMHost.receiveNotification(json(REQUEST, "c1"), now - 46_000);
        idle();
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());
        NIMHost.receiveNotification(json(REQUEST, "c1"), System.currentTimeMillis());
        idle();
        assertEquals("{c1=1}", answers(null).toString());
    }

    /** J65: entering and leaving customers update the in-shop row; a repeated entry counts once. */
    @Test
    public void customersEnterAndLeaveTheShop() {
        OnLiveActivity live = open(OnLiveActivity.class);
        customer(ENTER, "c1");
        customer(ENTER, "c2");
        customer(ENTER, "c1");
        assertEquals(2, inShopRow(live).getChildCount());
        customer(EXIT, "c1");
        assertEquals(1, inShopRow(live).getChildCount());
        assertEquals("顾客c2", ((TextView) inShopRow(live).getChildAt(0).findViewById(R.id.tv_in_shop_customer)).getText().toString());
    }

    /** J65: a customer who enters while the live screen is in the background shows on return. */
    @Test
    public void customersEnteringMeanwhileShowOnReturn() {
        ActivityController<OnLiveActivity> live = open(OnLiveActivity.class, new Intent(app, OnLiveActivity.class));
        live.pause().stop();
        customer(ENTER, "c1");
        live.start().resume();
        assertEquals(1, inShopRow(live.get()).getChildCount());
    }

    /** J66: a customer joins (tip, heartbeat at once), keeps alive by heartbeats, leaves; the room closes. */
    @Test
    public void customerJoinsHeartbeatsAndLeaves() {
        loginApproved();
        grantLive();
        MainActivity main = open(MainActivity.class);
        customer(REQUEST, "c1");
        NIMHost.getSentMessages().clear();
        customer(JOIN, "c1");
        assertEquals("有顾客进房间啦！", latestToast());
        assertEquals("1", text(main, R.id.tv_avchat_customers));
        assertEquals(1, sent(HEARTBEAT_MERCHANT, "c1"));
        idleFor(50_000);
        assertEquals(2, sent(HEARTBEAT_MERCHANT, "c1"));
        customer(HEARTBEAT_CUSTOMER, "c1");
        idleFor(50_000);
        assertEquals(1, HMAVChatManager.getInstance().getAvChatCustomers().size());
        customer(LEAVE, "c1");
        assertEquals("有顾客退出房间！", latestToast());
        assertEquals("0", text(main, R.id.tv_avchat_customers));
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());
    }

    /** J66 timeouts: a permitted customer who never joins, and a joined one without heartbeats, are dropped. */
    @Test
    public void silentCustomersAreDropped() {
        loginApproved();
        grantLive();
        customer(REQUEST, "c1");
        assertTrue(AVChatManager.getInstance().getCurrentChatId() != 0);
        idleFor(31_000);
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());
        customer(REQUEST, "c2");
        customer(JOIN, "c2");
        idleFor(61_000);
        assertEquals("有顾客掉线了", latestToast());
        assertTrue(HMAVChatManager.getInstance().getAvChatCustomers().isEmpty());
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());
    }

    /** J66: after a repeated join, heartbeats keep the customer in the room. */
    @Test
    public void heartbeatsKeepCustomerAfterRepeatedJoin() {
        loginApproved();
        grantLive();
        customer(REQUEST, "c1");
        customer(JOIN, "c1");
        idleFor(20_000);
        customer(JOIN, "c1");
        idleFor(30_000);
        customer(HEARTBEAT_CUSTOMER, "c1");
        idleFor(20_000);
        assertEquals(1, HMAVChatManager.getInstance().getAvChatCustomers().size());
    }

    /** J67: a request without the live permissions asks for them; once granted the room is created. */
    @Test
    public void grantingLivePermissionsStartsTheRoom() {
        loginApproved();
        customer(REQUEST, "c1");
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());
        Intent ask = shadowOf(app).getNextStartedActivity();
        while (ask != null && ask.getStringExtra(OnLiveActivity.INTENT_EXTRA_PURPOSE) == null) {
            ask = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(ask);
        OnLiveActivity live = open(OnLiveActivity.class, ask).get();
        assertNotNull(shadowOf(live).getLastRequestedPermission());
        grantLive();
        answerPermissions(live, PackageManager.PERMISSION_GRANTED);
        idle();
        assertTrue(AVChatManager.getInstance().getCurrentChatId() != 0);
        assertEquals("{c1=1}", answers(null).toString());
    }

    /** J67 refusals: a plain denial and a never-ask-again denial each explain themselves. */
    @Test
    public void refusedLivePermissionsAreExplained() {
        OnLiveActivity live = open(OnLiveActivity.class,
                new Intent(app, OnLiveActivity.class).putExtra(OnLiveActivity.INTENT_EXTRA_PURPOSE,
                        OnLiveActivity.INTENT_REQUEST_LIVE_PERMISSION)).get();
        answerPermissions(live, PackageManager.PERMISSION_DENIED);
        assertTrue(latestToast().startsWith("无法开启语音，请到系统设置页面开启权限"));
        for (String permission : LIVE_PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answerPermissions(live, PackageManager.PERMISSION_DENIED);
        assertTrue(latestToast().startsWith("您拒绝了权限"));
        assertTrue(latestToast().endsWith("，无法开启语音"));
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());
    }

    /** J68: the speaker toggle needs a call; in one it switches the speaker and its icon. */
    @Test
    public void speakerToggles() {
        loginApproved();
        grantLive();
        OnLiveActivity live = open(OnLiveActivity.class);
        live.findViewById(R.id.iv_speaker).performClick();
        assertEquals("当前不在通话中", latestToast());
        customer(REQUEST, "c1");
        assertTrue(live.findViewById(R.id.iv_speaker).isSelected());
        live.findViewById(R.id.iv_speaker).performClick();
        assertFalse(AVChatManager.getInstance().speakerEnabled());
        assertFalse(live.findViewById(R.id.iv_speaker).isSelected());
        live.findViewById(R.id.iv_speaker).performClick();
        assertTrue(AVChatManager.getInstance().speakerEnabled());
        assertTrue(live.findViewById(R.id.iv_speaker).isSelected());
    }

    /** J69: the voice server drops the room: the dialog shows, the room is left and the lists cleared. */
    @Test
    public void voiceDisconnectShowsDialogAndClears() {
        loginApproved();
        grantLive();
        OnLiveActivity live = open(OnLiveActivity.class);
        customer(ENTER, "c1");
        customer(REQUEST, "c1");
        customer(JOIN, "c1");
        NIMHost.disconnectServer(-1);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog.getWindow().getDecorView()).innerText().contains("语音连接中断，请检查！"));
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());
        assertEquals("", text(live, R.id.tv_customer1));
        assertEquals(0, inShopRow(live).getChildCount());
    }

    /** J69 IM side: a kick-out ends the voice room and forgets the customers. */
    @Test
    public void imKickOutEndsTheRoom() {
        loginApproved();
        grantLive();
        customer(ENTER, "c1");
        customer(REQUEST, "c1");
        customer(JOIN, "c1");
        NIMHost.changeStatus(StatusCode.KICKOUT);
        idle();
        assertEquals(0, AVChatManager.getInstance().getCurrentChatId());
        assertTrue(HMAVChatManager.getInstance().getAvChatCustomers().isEmpty());
        assertTrue(HMAVChatManager.getInstance().getInShopCustomers().isEmpty());
    }

    private void grantLive() {
        shadowOf(app).grantPermissions(LIVE_PERMISSIONS);
    }

    private boolean lockScreenOn() {
        return shadowOf(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test")).isEnabled();
    }

    private static void answerPermissions(Activity activity, int result) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
    }

    private static String json(int type, String accid) {
        return "{\"type\":" + type + ",\"im_customer\":{\"accid\":\"" + accid + "\",\"nick\":\"顾客" + accid
                + "\",\"pic\":\"/upload/" + accid + ".png\"}}";
    }

    /** A customer's message, delivered now and handled with what it starts. */
    private static void customer(int type, String accid) {
        NIMHost.receiveMessage(accid, json(type, accid), System.currentTimeMillis());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The voice answers sent so far (accid to response code), then forgotten; room checked when given. */
    private static Map<String, Integer> answers(String room) {
        Map<String, Integer> answers = new LinkedHashMap<>();
        List<IMMessage> sent = new ArrayList<>(NIMHost.getSentMessages());
        for (IMMessage message : sent) {
            JsonObject json = attachment(message);
            if (json.get("type").getAsInt() == RESPOND) {
                JsonObject data = json.getAsJsonObject("data");
                if (room != null) {
                    assertEquals(room, data.get("room_id").getAsString());
                }
                answers.put(message.getSessionId(), data.get("response_code").getAsInt());
                NIMHost.getSentMessages().remove(message);
            }
        }
        return answers;
    }

    private static JsonObject attachment(IMMessage message) {
        return new JsonParser().parse(message.getAttachment().toJson(false)).getAsJsonObject();
    }

    private static int sent(int type, String accid) {
        int count = 0;
        for (IMMessage message : new ArrayList<>(NIMHost.getSentMessages())) {
            if (accid.equals(message.getSessionId())
                    && attachment(message).get("type").getAsInt() == type) {
                count++;
            }
        }
        return count;
    }

    private static LinearLayout inShopRow(Activity activity) {
        return activity.findViewById(R.id.ll_in_shop_customers);
    }
}
