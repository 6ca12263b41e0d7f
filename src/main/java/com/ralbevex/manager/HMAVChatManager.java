/*
 * Merchant-side singleton that turns NIM custom notifications and IM messages into shop and
 * voice-room state: who is in the shop, who is queued, who is permitted to join, and who has
 * joined. A voice request that arrives with no open room is queued in triggerMessages and starts
 * the room chain: startAVChat, then createAVChat, then createAVChatChannel, then
 * joinAVChatChannel. Joining answers the first three queued requests with PERMIT and the rest with
 * DENY. Join, heartbeat and leave messages move customers between the lists, with timeouts on one
 * main-looper handler, and finishAVChat tears this down. Order pushes play a sound, post a
 * notification and print. init must run first.
 */
package com.ralbevex.manager;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralbevex.Injection;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.Null;
import com.ralbevex.api.OrderApi;
import com.ralbevex.bean.OrderPrintData;
import com.ralbevex.bean.PushOrder;
import com.ralbevex.event.RefreshOrderEvent;
import com.ralbevex.hemaishop.MainActivity;
import com.ralbevex.hemaishop.OnLiveActivity;
import com.ralbevex.hemaishop.R;
import com.ralbevex.message.AVChatResponseCode;
import com.ralbevex.message.CloseShopAttachment;
import com.ralbevex.message.EnterShopAttachment;
import com.ralbevex.message.ExitShopAttachment;
import com.ralbevex.message.HeartbeatCustomerAttachment;
import com.ralbevex.message.HeartbeatMerchantAttachment;
import com.ralbevex.message.JoinAVChatAttachment;
import com.ralbevex.message.LeaveAVChatAttachment;
import com.ralbevex.message.RequestAVChatAttachment;
import com.ralbevex.message.RespondAVChatAttachment;
import com.ralbevex.message.model.IMCustomer;
import com.ralbevex.message.model.IMMerchant;
import com.ralbevex.message.model.RespondAVChat;
import com.ralbevex.message.server.ServerOrderAttachment;
import com.ralbevex.netease.DemoCache;
import com.ralbevex.utils.AudioUtils;
import com.ralbevex.utils.TimeUtils;
import com.ralbevex.utils.log.LogUtils;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * 处理网易云信推送的消息：顾客进店离店、语音请求、心跳、下单通知
 */
public class HMAVChatManager implements AVChatStateObserver {

    /**
     * Created lazily by getInstance. All state below lives on this one instance, and internal
     * calls such as getInstance().loadRoomName() read it back through the singleton.
     */
    private static HMAVChatManager sInstance;

    private static final String TAG = "HMAVChatManager";
    private static final String IM_TAG = "[IM]" + TAG;
    private static final String AVCHAT_TAG = "[AVCHAT]" + TAG;
    private static final String MERCHANT_TAG = "[MERCHANT]" + TAG;

    /**
     * Capacity of the voice room. It counts joined customers together with customers who are
     * permitted but have not joined yet (see receiveRequestAVChat and joinAVChatChannel).
     */
    private static final int MAX_AVCHAT_CUSTOMERS = 3;
    private static final long JOIN_AVCHAT_TIMEOUT = 30 * 1000L; // 允许顾客加入语音房间的超时时间
    private static final long HEARTBEAT_SEND_INTERVAL = 30 * 1000L; // 发送心跳包时间间隔
    private static final long HEARTBEAT_RECEIVE_TIMEOUT = 60 * 1000L; // 接收心跳包超时时间
    /**
     * Used by checkOfflineOutTime for custom notifications. The window applies in both directions,
     * so clock skew either way beyond 45 s drops the request.
     */
    private static final int OFFLINE_EXPIRY = 45 * 1000; // 离线请求过期时间
    /**
     * Used by incomingMessageObserver for IM messages. Like OFFLINE_EXPIRY, it applies to both
     * past and future timestamps.
     */
    private static final long MESSAGE_INVALID_TIME = 50000L; // 消息无效时间

    /**
     * The preferences file and key that hold the current room name, so loadRoomName can recover it
     * when the in-memory field is null.
     */
    private static final String PREFERENCES_NAME = "hmavchat";
    private static final String KEY_ROOM_NAME = "room-name";
    /**
     * A fixed id, so each new order notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID_ORDER_PUSH = 0x3e8;

    private Context context;

    /**
     * Observers are called in registration order. The list is only recreated when it is null.
     */
    private List<HMAVChatObserver> hmAVChatObservers = new ArrayList<>();

    /**
     * Implemented by screens that show the room. This class calls onCustomerChanged,
     * onDisconnectServer and onReportSpeaker on the registered observers.
     */
    public interface HMAVChatObserver {

        void onCustomerChanged();

        void requestLivePermission();

        void onDisconnectServer();

        void onReportSpeaker(Map<String, Integer> map, int mixedVolume);
    }

    /**
     * Static, but assigned only in init. loadRoomName and saveRoomName dereference it, so they
     * cannot work before init has run.
     */
    private static SharedPreferences preferences;

    /**
     * The synchronized keyword guards only the lazy creation of the instance, not the state it
     * holds.
     */
    public static synchronized HMAVChatManager getInstance() {
        if (sInstance == null) {
            sInstance = new HMAVChatManager();
        }
        return sInstance;
    }

    /**
     * There is no duplicate check, so registering the same observer twice delivers every callback
     * to it twice.
     */
    public void addHMAVChatObserver(HMAVChatObserver hmAVChatObserver) {
        if (hmAVChatObservers == null) {
            hmAVChatObservers = new ArrayList<>();
        }
        hmAVChatObservers.add(hmAVChatObserver);

    }

    /**
     * Removes one occurrence of the observer. A missing observer leaves the list unchanged.
     */
    public void removeHMAVChatObserver(HMAVChatObserver hmAVChatObserver) {
        if (hmAVChatObservers != null) {
            hmAVChatObservers.remove(hmAVChatObserver);
        }
    }

    /**
     * The LiveData is set from what the SDK reports after the change, not from the argument, so
     * observers see the state that actually took effect. LiveData.setValue must be called on the
     * main thread.
     */
    public void setSpeaker(boolean on) {
        AVChatManager.getInstance().setSpeaker(on);
        speakerLiveData.setValue(speakerEnabled());
    }

    public boolean speakerEnabled() {
        return AVChatManager.getInstance().speakerEnabled();
    }

    private MutableLiveData<Boolean> speakerLiveData = new MutableLiveData<>();

    public LiveData<Boolean> getSpeakerLiveData() {
        return speakerLiveData;
    }

    private void notifyCustomerChanged() {
        for (int i = 0; i < hmAVChatObservers.size(); i++) {
            hmAVChatObservers.get(i).onCustomerChanged();
        }
    }

    private void notifyDisconnectServer() {
        for (int i = 0; i < hmAVChatObservers.size(); i++) {
            hmAVChatObservers.get(i).onDisconnectServer();
        }
    }

    /**
     * Generated fresh for each room in createAVChat and persisted by saveRoomName. It is sent to
     * customers in every response.
     */
    private String roomName;

    /**
     * Incremented per join message and decremented per leave message. It is reset to
     * avchatCustomers.size() when a heartbeat times out. onSessionStats logs only while it is
     * positive.
     */
    private int roomMemberCount;

    /**
     * Preferences are read only when the field is null. The method returns null if neither memory
     * nor preferences holds a name.
     */
    private String loadRoomName() {
        if (roomName == null && preferences.contains(KEY_ROOM_NAME)) {
            roomName = preferences.getString(KEY_ROOM_NAME, "");
        }
        return roomName;
    }

    /**
     * The field is set first, so loadRoomName returns the new name at once. commit then writes it
     * to disk synchronously on the calling thread.
     */
    private void saveRoomName(String roomName) {
        this.roomName = roomName;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ROOM_NAME, roomName);
        editor.commit();
    }

    /**
     * Plays the new-order sound. It is created per order only when no sound is playing, and the
     * two listeners below release it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call
     * onCompletionListener. The field is cleared so the next order creates a fresh player.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mediaPlayer != null) {
                // reset() is valid in the error state, where stop() would throw.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            return true;
        }
    };

    /**
     * Releases and forgets the player after the sound finishes, so receiveServerOrderMessage
     * builds a new one for the next order.
     */
    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    };

    /**
     * Built by initMessageConfig and passed to every custom message this class sends.
     */
    private CustomMessageConfig messageConfig;

    public Context getContext() {
        return context;
    }

    /**
     * Writes one debug line for each recognised attachment type, tagged by the time check in
     * incomingMessageObserver. Server orders are logged without the tag or the time, and other
     * attachment types are not logged at all.
     */
    private void logMessage(IMMessage imMessage, boolean valid) {
        String validTag = valid ? "[valid]" : "[invalid]";
        if (imMessage.getAttachment() instanceof EnterShopAttachment) {
            LogUtils.d(IM_TAG, validTag + "receive enter shop time: "
                    + formatTime(imMessage.getTime()) + ", "
                    + imMessage.getAttachment().toJson(false));
        } else if (imMessage.getAttachment() instanceof RequestAVChatAttachment) {
            LogUtils.d(IM_TAG, validTag + "request avchat time:  "
                    + formatTime(imMessage.getTime()) + ", "
                    + imMessage.getAttachment().toJson(false));
        } else if (imMessage.getAttachment() instanceof JoinAVChatAttachment) {
            LogUtils.d(IM_TAG, validTag + "join avchat time: "
                    + formatTime(imMessage.getTime()) + ", "
                    + imMessage.getAttachment().toJson(false));
        } else if (imMessage.getAttachment() instanceof LeaveAVChatAttachment) {
            LogUtils.d(IM_TAG, validTag + "leave avchat time: "
                    + formatTime(imMessage.getTime()) + ", "
                    + imMessage.getAttachment().toJson(false));
        } else if (imMessage.getAttachment() instanceof ExitShopAttachment) {
            LogUtils.d(IM_TAG, validTag + "exit shop time: "
                    + formatTime(imMessage.getTime()) + ", "
                    + imMessage.getAttachment().toJson(false));
        } else if (imMessage.getAttachment() instanceof HeartbeatCustomerAttachment) {
            LogUtils.d(IM_TAG, validTag + "heartbeat customer time: "
                    + formatTime(imMessage.getTime()) + ", "
                    + imMessage.getAttachment().toJson(false));
        } else if (imMessage.getAttachment() instanceof ServerOrderAttachment) {
            LogUtils.d(IM_TAG, "receive server order " + imMessage.getAttachment().toJson(false));
        }
    }


    /**
     * Dumps the queue, the in-shop list, the joined list and the permitted set. It runs after
     * every valid incoming message.
     */
    private void logCustomers() {
        LogUtils.d(IM_TAG, "trigger messages:");
        for (int i = 0; i < triggerMessages.size(); i++) {
            LogUtils.d(IM_TAG, "\t" + i + triggerMessages.get(i).toJson(false));
        }
        LogUtils.d(IM_TAG, "in shop customers:");
        for (int i = 0; i < inShopCustomers.size(); i++) {
            LogUtils.d(IM_TAG, "\t" + i + inShopCustomers.get(i).toString());
        }
        LogUtils.d(IM_TAG, "avchat customers:");
        for (int i = 0; i < avchatCustomers.size(); i++) {
            LogUtils.d(IM_TAG, "\t" + i + avchatCustomers.get(i).toString());
        }
        LogUtils.d(IM_TAG, "permitted avchat customers:");
        int i = 0;
        for (IMCustomer imCustomer : permittedAVChatCustomersTimeoutMap.keySet()) {
            LogUtils.d(IM_TAG, "\t" + i + imCustomer.toString());
            i++;
        }
    }

    /**
     * Used only to format message timestamps for logs: month, day and time to the millisecond, in
     * the default locale.
     */
    private DateFormat imTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());

    private String formatTime(long time) {
        return imTimeFormat.format(time);
    }

    /**
     * Messages sent with this config are kept out of history and roaming and carry no push
     * nickname. Push stays on, so the push content set on responses and heartbeats can still reach
     * the customer's device.
     */
    private void initMessageConfig() {
        messageConfig = new CustomMessageConfig();
        messageConfig.enableHistory = false;
        messageConfig.enableRoaming = false;
        messageConfig.enablePushNick = false;
        messageConfig.enablePush = true;
    }

    /**
     * Shared by customNotificationObserver to turn notification content into JSON.
     */
    private static final JsonParser parser = new JsonParser();

    /**
     * 超过一段时间的请求不做处理
     */
    public boolean checkOfflineOutTime(CustomNotification message) {
        // Compares the notification time with TimeUtils.currentTimeMillis(). Example: a
        // notification sent 50 000 ms ago gives a gap of 50 000 > 45 000 and returns true, so it
        // is dropped. One stamped 10 s in the future gives −10 000 and is kept.
        long timeGap = TimeUtils.currentTimeMillis() - message.getTime();
        if (timeGap > OFFLINE_EXPIRY || timeGap < -OFFLINE_EXPIRY) {
            return true;
        }
        return false;
    }

    /**
     * 处理自定义通知
     */
    private Observer<CustomNotification> customNotificationObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification notification) {
            // Custom notifications carry a voice request as raw JSON. The notification is ignored
            // when the shop is closed or the notification is stale. Otherwise it is parsed into a
            // RequestAVChatAttachment, handled the same way as an IM request, and the live screen
            // is opened. Any exception is printed and swallowed.
            try {
                LogUtils.d(IM_TAG, "notification: " + notification.getContent());
                if (!MerchantManager.getInstance().loadShopOpen()) {
                    return;
                }
                if (checkOfflineOutTime(notification)) {
                    return;
                }
                // The content must be a JSON object. Anything else throws here and ends in the
                // catch block without handling the request.
                JsonObject jsonObject = parser.parse(notification.getContent()).getAsJsonObject();
                RequestAVChatAttachment attachment = new RequestAVChatAttachment();
                attachment.fromJson(jsonObject);
                receiveRequestAVChat(attachment);
                // The screen is opened even when receiveRequestAVChat ignored the request as a
                // duplicate.
                OnLiveActivity.start(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 收到语音请求，存放此消息直至语音连接成功
     */
    private List<RequestAVChatAttachment> triggerMessages = new ArrayList<>();

    /**
     * 是否有等待语音房间的请求
     */
    public boolean hasTriggerMessages() {
        // Stays true from the first queued request until joinAVChatChannel answers the queue or a
        // create or join failure clears it.
        return !triggerMessages.isEmpty();
    }

    /**
     * 店内顾客，通过进店和离店来判断
     */
    private List<IMCustomer> inShopCustomers = new ArrayList<>();

    /**
     * Returns the field itself, so callers see later changes and can modify the list.
     */
    public List<IMCustomer> getInShopCustomers() {
        return inShopCustomers;
    }

    /**
     * 允许顾客加入语音房间的超时handler
     */
    private Map<IMCustomer, Runnable> permittedAVChatCustomersTimeoutMap = new HashMap<>();

    /**
     * 在语音房间的顾客
     */
    private List<IMCustomer> avchatCustomers = new ArrayList<>();

    /**
     * Returns the field itself, like getInShopCustomers.
     */
    public List<IMCustomer> getAvChatCustomers() {
        return avchatCustomers;
    }

    /**
     * Keyed by accid. It holds each joined customer's drop runnable, so heartbeats can cancel it
     * and post it again, and leave or finishAVChat can cancel it.
     */
    private Map<String, Runnable> heartbeatCustomerMap = new HashMap<>();

    /**
     * All timeouts and the heartbeat loop are posted here, so they run on the main thread.
     */
    private Handler imCountdownHandler = new Handler(Looper.getMainLooper());

    /**
     * Must be called before any message arrives. It sets context and the static preferences,
     * builds messageConfig, and registers the three SDK observers (true means register).
     */
    public void init(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // 初始化消息配置
        initMessageConfig();
        // 监听云信自定义通知（语音请求）
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, true);
        // 监听云信事件消息（进店，离店，语音请求，加入房间，离开房间）
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, true);
        // 监听云信用户在线状态
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(userStatusObserver, true);
    }

    /**
     * Returns the entries of LIVE_PERMISSIONS that are currently denied. An empty list means all
     * of them are granted.
     */
    public List<String> checkLivePermission() {
        List<String> permissions = new ArrayList<>();
        for (String permission : LIVE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                permissions.add(permission);
            }
        }
        return permissions;
    }

    /**
     * Permissions that must all be granted before startAVChat creates a room.
     */
    protected static final String[] LIVE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };

    // 用户在线状态观察者
    private Observer<StatusCode> userStatusObserver = code -> {
        LogUtils.d(IM_TAG, "IM 账号用户状态变化" + code.toString());
        // Acts only when the SDK reports it will not log in again by itself. Transient states keep
        // the current lists. The room is torn down only if one is open, because leaveAVChatChannel
        // would otherwise log a duplicate leave. In-shop customers are cleared here because
        // finishAVChat does not clear them.
        if (code.wontAutoLogin()) {
            if (AVChatManager.getInstance().getCurrentChatId() != 0) {
                finishAVChat();
            }
            inShopCustomers.clear();
            triggerMessages.clear();
        }
    };

    /**
     * Each message in the batch is handled on its own. Stale messages are logged as invalid and
     * skipped. Valid ones are dispatched by attachment type, and the customer lists are logged
     * after each one.
     */
    private Observer<List<IMMessage>> incomingMessageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> imMessages) {
            if (imMessages == null || imMessages.isEmpty()) {
                return;
            }
            for (IMMessage message : imMessages) {
                // Uses the device clock directly. Example: a message stamped 60 000 ms before now
                // gives 60 000 > 50 000, so it is skipped and changes no state.
                if (Math.abs(message.getTime() - System.currentTimeMillis()) > MESSAGE_INVALID_TIME) {
                    logMessage(message, false);
                    continue;
                }
                logMessage(message, true);
                if (message.getAttachment() instanceof EnterShopAttachment) {
                    receiveEnterShop(message);
                } else if (message.getAttachment() instanceof RequestAVChatAttachment) {
                    receiveRequestAVChatMessage(message);
                    // The live screen is opened after every valid request message, whether or not
                    // it was new.
                    OnLiveActivity.start(context);
                } else if (message.getAttachment() instanceof JoinAVChatAttachment) {
                    // 在语音房间的用户
                    receiveJoinAVChatMessage(message);
                } else if (message.getAttachment() instanceof LeaveAVChatAttachment) {
                    receiveLeaveAVChatMessage(message);
                } else if (message.getAttachment() instanceof ExitShopAttachment) {
                    receiveExitShopMessage(message);
                } else if (message.getAttachment() instanceof HeartbeatCustomerAttachment) {
                    receiveHeartbeatCustomerMessage(message);
                } else if (message.getAttachment() instanceof ServerOrderAttachment) {
                    receiveServerOrderMessage(message);
                }
                logCustomers();
            }
        }
    };

    /**
     * When all permissions are granted, the room is created at once. Otherwise the live screen is
     * opened with a marker extra and no room is created here. The queued request stays in
     * triggerMessages.
     */
    private void startAVChat() {
        List<String> permissions = checkLivePermission();
        if (permissions.isEmpty()) {
            createAVChat();
        } else {
            OnLiveActivity.start(context, "request-live-permission");
        }
    }

    /**
     * Every pending runnable is cancelled before the maps are cleared, because the maps are the
     * only references to those runnables. A timeout left queued would fire later against empty
     * state. inShopCustomers and roomName are kept.
     */
    private void finishAVChat() {
        imCountdownHandler.removeCallbacks(sendHeartbeatMerchantRunnable);
        for (Runnable timeoutRunnable : permittedAVChatCustomersTimeoutMap.values()) {
            imCountdownHandler.removeCallbacks(timeoutRunnable);
        }
        for (Runnable timeoutRunnable : heartbeatCustomerMap.values()) {
            imCountdownHandler.removeCallbacks(timeoutRunnable);
        }
        heartbeatCustomerMap.clear();
        triggerMessages.clear();
        permittedAVChatCustomersTimeoutMap.clear();
        avchatCustomers.clear();
        leaveAVChatChannel();
    }

    /**
     * 收到进店消息，增加店内顾客
     */
    private void receiveEnterShop(IMMessage message) {
        // The shop list is deduplicated by accid in addInShopCustomer, and observers are told even
        // when nothing changed.
        EnterShopAttachment attachment = (EnterShopAttachment) message.getAttachment();
        addInShopCustomer(attachment.getImCustomer());
        notifyCustomerChanged();
    }

    /**
     * Scans the whole list by accid and appends only when nothing matched. A repeated enter
     * message keeps the first IMCustomer object.
     */
    private void addInShopCustomer(IMCustomer imCustomer) {
        int index = -1;
        for (int i = 0; i < inShopCustomers.size(); i++) {
            if (imCustomer.getAccid().equals(inShopCustomers.get(i).getAccid())) {
                index = i;
            }
        }
        if (index < 0) {
            inShopCustomers.add(imCustomer);
        }
    }

    /**
     * 收到离店消息，移除店内顾客
     */
    private void removeInShopCustomer(String accid) {
        // The loop keeps the last matching index, and only that entry is removed. An unknown accid
        // leaves the list unchanged.
        int index = -1;
        for (int i = 0; i < inShopCustomers.size(); i++) {
            if (accid.equals(inShopCustomers.get(i).getAccid())) {
                index = i;
            }
        }
        if (index >= 0 && index < inShopCustomers.size()) {
            inShopCustomers.remove(index);
        }
    }

    private void receiveRequestAVChatMessage(IMMessage message) {
        RequestAVChatAttachment attachment = (RequestAVChatAttachment) message.getAttachment();
        receiveRequestAVChat(attachment);
    }

    public void clearNotifications() {
        // Uses the context held by DemoCache rather than this.context. cancelAll removes every
        // notification of the app, including the order notification.
        Context context = DemoCache.getContext();
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * 收到语音请求
     * <p>
     * 1、已经在语音房间，判断是否有空余位置加入房间
     * 2、未在语音房间，存放并启动语音房间流程
     */
    public void receiveRequestAVChat(RequestAVChatAttachment attachment) {
        // Runs first for every request, duplicates included.
        clearNotifications();
        // 避免多次收到语音请求
        if (isAVChatRequestHandled(attachment)) {
            return;
        }
        // 如果已经在语音房间
        if (AVChatManager.getInstance().getCurrentChatId() != 0) {
            AVChatResponseCode avChatResponseCode;
            // 房间里已经有三人
            if (avchatCustomers.size() >= MAX_AVCHAT_CUSTOMERS) {
                avChatResponseCode = AVChatResponseCode.DENY;
            } else {
                // 已允许但还没进房间的人包含在内
                int currentCustomerCount = avchatCustomers.size() + permittedAVChatCustomersTimeoutMap.size();
                // Example: 2 joined plus 1 permitted gives 3 ≥ 3, so the answer is DENY. 1 joined
                // plus 1 permitted gives 2, so the answer is PERMIT and the new customer takes the
                // third slot with a 30 s join window.
                if (currentCustomerCount >= MAX_AVCHAT_CUSTOMERS) {
                    avChatResponseCode = AVChatResponseCode.DENY;
                } else {
                    avChatResponseCode = AVChatResponseCode.PERMIT;
                    addPermittedAVChatCustomer(attachment);
                }
            }
            // A reply is sent for both outcomes, and each reply carries the current room name.
            sendRespondAVChat(attachment, avChatResponseCode);
        } else {
            // 如果语音房间创建流程未启动，启动此流程
            if (triggerMessages.isEmpty()) {
                // Only the first queued request starts the room chain. Requests that arrive while
                // the room is being created just join the queue.
                startAVChat();
            }
            addTriggerMessages(attachment);
        }
    }

    /**
     * 增加触发消息，如果未存放此消息，存放至队列末尾
     */
    private void addTriggerMessages(RequestAVChatAttachment attachment) {
        // Appends only when no queued request has an equal IMCustomer. Arrival order is kept, and
        // it decides who gets the PERMIT slots in joinAVChatChannel.
        int index = -1;
        for (int i = 0; i < triggerMessages.size(); i++) {
            if (attachment.getImCustomer().equals(triggerMessages.get(i).getImCustomer())) {
                index = i;
            }
        }
        if (index < 0) {
            triggerMessages.add(attachment);
        }
    }

    /**
     * 是否在请求队列、房间、允许的房间已经存在
     */
    private boolean isAVChatRequestHandled(RequestAVChatAttachment attachment) {
        // Checks the queue, the joined customers and the permitted customers in turn. A match in
        // any of them means the request is ignored with no reply.
        for (int i = 0; i < triggerMessages.size(); i++) {
            if (triggerMessages.get(i).getImCustomer().equals(attachment.getImCustomer())) {
                return true;
            }
        }
        for (int i = 0; i < avchatCustomers.size(); i++) {
            if (avchatCustomers.get(i).equals(attachment.getImCustomer())) {
                return true;
            }
        }
        return permittedAVChatCustomersTimeoutMap.containsKey(attachment.getImCustomer());
    }

    /**
     * 允许顾客加入语音房间，超时后如果没有加入房间，被拒绝，请重新发起语音请求
     */
    private void addPermittedAVChatCustomer(RequestAVChatAttachment attachment) {
        // An earlier timer for the same customer is cancelled before the new one is posted, so
        // re-permitting restarts the 30 s window instead of running two timers.
        Runnable timeoutRunnable = permittedAVChatCustomersTimeoutMap.get(attachment.getImCustomer());
        if (timeoutRunnable != null) {
            imCountdownHandler.removeCallbacks(timeoutRunnable);
        }
        // On expiry the reserved slot is freed. If nobody has joined and nobody else is waiting,
        // the room is closed. Example: permitted at t=0 with no join message by t=30 s means the
        // customer is removed, and in an otherwise empty room finishAVChat leaves it.
        timeoutRunnable = () -> {
            removePermittedAVChatCustomer(attachment.getImCustomer());
            if (avchatCustomers.isEmpty() && permittedAVChatCustomersTimeoutMap.isEmpty()) {
                finishAVChat();
            }
        };
        permittedAVChatCustomersTimeoutMap.put(attachment.getImCustomer(), timeoutRunnable);
        imCountdownHandler.postDelayed(timeoutRunnable, JOIN_AVCHAT_TIMEOUT);
    }

    /**
     * Called on join, where the slot moves to avchatCustomers, and from the timeout runnable
     * itself.
     */
    private void removePermittedAVChatCustomer(IMCustomer imCustomer) {
        Runnable timeoutRunnable = permittedAVChatCustomersTimeoutMap.get(imCustomer);
        if (timeoutRunnable != null) {
            imCountdownHandler.removeCallbacks(timeoutRunnable);
        }
        permittedAVChatCustomersTimeoutMap.remove(imCustomer);
    }


    /**
     * 响应语音请求，发送消息给顾客，通知顾客是否接收请求
     */
    private void sendRespondAVChat(RequestAVChatAttachment receivedRequestAVChatAttachment, AVChatResponseCode code) {
        // The code travels as the enum ordinal, so reordering the AVChatResponseCode constants
        // changes the number sent to customers.
        int codeIndex = code.ordinal();
        RespondAVChat respondAVChat = new RespondAVChat(getInstance().loadRoomName(), codeIndex);
        IMMerchant imMerchant = MerchantManager.getInstance().loadIMMerchant();
        RespondAVChatAttachment respondAVChatAttachment = new RespondAVChatAttachment(respondAVChat, imMerchant);
        String accid = receivedRequestAVChatAttachment.getImCustomer().getAccid();
        IMMessage imMessage = MessageBuilder.createCustomMessage(accid, SessionTypeEnum.P2P, "商户端响应语音请求", respondAVChatAttachment, messageConfig);
        imMessage.setPushContent("商户端响应语音请求");
        LogUtils.d(IM_TAG, "send respond avchat " + respondAVChatAttachment.toJson(false));
        NIMClient.getService(MsgService.class).sendMessage(imMessage, true);
    }

    /**
     * Sends a heartbeat and reschedules itself every 30 s. It is first posted when a join succeeds
     * and is stopped only through removeCallbacks in finishAVChat and leaveAVChatChannel.
     */
    private Runnable sendHeartbeatMerchantRunnable = new Runnable() {
        @Override
        public void run() {
            sendHeartbeatMerchant();
            imCountdownHandler.postDelayed(sendHeartbeatMerchantRunnable, HEARTBEAT_SEND_INTERVAL);
        }
    };

    /**
     * Sends one P2P heartbeat to each joined customer, all sharing one attachment. With no joined
     * customers nothing is sent, but the runnable keeps rescheduling.
     */
    private void sendHeartbeatMerchant() {
        if (avchatCustomers.isEmpty()) {
            return;
        }
        IMMerchant imMerchant = MerchantManager.getInstance().loadIMMerchant();
        HeartbeatMerchantAttachment heartbeatMerchantAttachment = new HeartbeatMerchantAttachment(imMerchant);
        for (int i = 0; i < avchatCustomers.size(); i++) {
            String accid = avchatCustomers.get(i).getAccid();
            IMMessage imMessage = MessageBuilder.createCustomMessage(accid, SessionTypeEnum.P2P, "商户端心跳", heartbeatMerchantAttachment, messageConfig);
            imMessage.setPushContent("商户端心跳");
            LogUtils.d(IM_TAG, "send heartbeat merchant" + heartbeatMerchantAttachment.toJson(false));
            NIMClient.getService(MsgService.class).sendMessage(imMessage, true);
        }
    }


    /**
     * Collects accids from both lists into a HashSet, so a customer who is both in the shop and in
     * the room gets one close message. Sending order follows the set, and no list is cleared here.
     */
    public void sendCloseShop() {
        IMMerchant imMerchant = MerchantManager.getInstance().loadIMMerchant();
        CloseShopAttachment closeShopAttachment = new CloseShopAttachment(imMerchant);
        Set<String> accidSet = new HashSet<>();
        for (int i = 0; i < inShopCustomers.size(); i++) {
            accidSet.add(inShopCustomers.get(i).getAccid());
        }
        for (int i = 0; i < avchatCustomers.size(); i++) {
            accidSet.add(avchatCustomers.get(i).getAccid());
        }
        for (String accid : accidSet) {
            IMMessage imMessage = MessageBuilder.createCustomMessage(accid, SessionTypeEnum.P2P, closeShopAttachment.toString(), closeShopAttachment, messageConfig);
            LogUtils.d(IM_TAG, "send close shop " + closeShopAttachment.toJson(false));
            NIMClient.getService(MsgService.class).sendMessage(imMessage, true);
        }
    }

    private void receiveJoinAVChatMessage(IMMessage message) {
        // Incremented for every join message, including one for an accid that is already in
        // avchatCustomers.
        roomMemberCount ++;
        // The tip sound starts unless onAudioMixingEvent last reported the playing state. The
        // state is set to playing immediately, so several joins in a row start the mix only once.
        if (audioMixingState != AUDIO_MIXING_STATE_PLAYING) {
            audioMixingState = AUDIO_MIXING_STATE_PLAYING;
            String tipSoundPath = MerchantManager.getInstance().loadTipSoundPath();
            AVChatManager.getInstance().startAudioMixing(tipSoundPath, false, false, 1, 1);
        }
        JoinAVChatAttachment attachment = (JoinAVChatAttachment) message.getAttachment();
        // The permitted slot is released before the customer is added to avchatCustomers, so the
        // capacity count moves from one bucket to the other without being counted twice.
        removePermittedAVChatCustomer(attachment.getImCustomer());
        addAVChatCustomer(attachment.getImCustomer());
        notifyCustomerChanged();
        ToastManager.getInstance().showToast("有顾客进房间啦！");
        IMCustomer imCustomer = attachment.getImCustomer();
        // The drop action removes the customer and closes the room if nobody is joined or waiting.
        // It then resets roomMemberCount to the real joined count and notifies observers.
        Runnable timeoutRunnable = () -> {
            heartbeatCustomerMap.remove(imCustomer.getAccid());
            removeAVChatCustomer(imCustomer.getAccid());
            if (avchatCustomers.isEmpty() && permittedAVChatCustomersTimeoutMap.isEmpty()) {
                finishAVChat();
            }
            roomMemberCount = avchatCustomers.size();
            notifyCustomerChanged();
            ToastManager.getInstance().showToast("有顾客掉线了");
        };
        // The customer is dropped if no heartbeat arrives within 60 s. The merchant sends
        // heartbeats every 30 s, so one missed round does not cut anyone off. A repeated join
        // replaces the earlier timeout, which heartbeats could no longer reset.
        imCountdownHandler.removeCallbacks(heartbeatCustomerMap.get(imCustomer.getAccid()));
        heartbeatCustomerMap.put(imCustomer.getAccid(), timeoutRunnable);
        imCountdownHandler.postDelayed(timeoutRunnable, HEARTBEAT_RECEIVE_TIMEOUT);
        // A heartbeat goes to all joined customers right away, so the new customer does not wait
        // up to 30 s for the first one.
        sendHeartbeatMerchant();
    }

    private void receiveHeartbeatCustomerMessage(IMMessage message) {
        HeartbeatCustomerAttachment attachment = (HeartbeatCustomerAttachment) message.getAttachment();
        IMCustomer imCustomer = attachment.getImCustomer();
        // Only an existing timer is posted again. Heartbeats from customers not in the map (never
        // joined, or already dropped) are ignored. Example: a join at t=0 schedules the drop for
        // t=60 s, and a heartbeat at t=40 s moves it to t=100 s.
        Runnable timeoutRunnable = heartbeatCustomerMap.get(imCustomer.getAccid());
        if (timeoutRunnable != null) {
            imCountdownHandler.removeCallbacks(timeoutRunnable);
            imCountdownHandler.postDelayed(timeoutRunnable, HEARTBEAT_RECEIVE_TIMEOUT);
        }
    }

    /**
     * Deduplicates by accid in the same way as addInShopCustomer.
     */
    private void addAVChatCustomer(IMCustomer imCustomer) {
        int index = -1;
        for (int i = 0; i < avchatCustomers.size(); i++) {
            if (imCustomer.getAccid().equals(avchatCustomers.get(i).getAccid())) {
                index = i;
            }
        }
        if (index < 0) {
            avchatCustomers.add(imCustomer);
        }
    }

    /**
     * Removes the entry at the last matching index. An unknown accid leaves the list unchanged.
     */
    private void removeAVChatCustomer(String accid) {
        int index = -1;
        for (int i = 0; i < avchatCustomers.size(); i++) {
            if (accid.equals(avchatCustomers.get(i).getAccid())) {
                index = i;
            }
        }
        if (index >= 0 && index < avchatCustomers.size()) {
            avchatCustomers.remove(index);
        }
    }

    private void receiveLeaveAVChatMessage(IMMessage message) {
        // The leave path decrements the count, removes the customer, closes the room if nobody is
        // joined or waiting, then cancels and forgets that customer's heartbeat timer.
        roomMemberCount --;
        LeaveAVChatAttachment leaveAVChatAttachment = (LeaveAVChatAttachment) message.getAttachment();
        removeAVChatCustomer(leaveAVChatAttachment.getImCustomer().getAccid());
        if (avchatCustomers.isEmpty() && permittedAVChatCustomersTimeoutMap.isEmpty()) {
            finishAVChat();
        }
        ToastManager.getInstance().showToast("有顾客退出房间！");
        Runnable timeoutRunnable = heartbeatCustomerMap.get(leaveAVChatAttachment.getImCustomer().getAccid());
        imCountdownHandler.removeCallbacks(timeoutRunnable);
        heartbeatCustomerMap.remove(leaveAVChatAttachment.getImCustomer().getAccid());
        notifyCustomerChanged();
    }


    private void receiveExitShopMessage(IMMessage message) {
        ExitShopAttachment attachment = (ExitShopAttachment) message.getAttachment();
        // Only the shop list changes. A customer who leaves the shop while in the room stays in
        // avchatCustomers until a leave message or a heartbeat timeout.
        removeInShopCustomer(attachment.getImCustomer().getAccid());
        notifyCustomerChanged();
    }

    private void receiveServerOrderMessage(IMMessage message) {
        ServerOrderAttachment attachment = (ServerOrderAttachment) message.getAttachment();
        PushOrder pushOrder = attachment.getPushOrder();
        // A new sound starts only when none is playing, so orders that arrive close together do
        // not overlap. MediaPlayer.create returns null on failure, and then no sound plays.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            mediaPlayer = MediaPlayer.create(context, R.raw.notification);
            if (mediaPlayer != null) {
                mediaPlayer.setOnErrorListener(onErrorListener);
                mediaPlayer.setOnCompletionListener(onCompletionListener);
                mediaPlayer.start();
            }
        }
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.logo_shop)
                .setContentTitle("小田园商户端")
                .setContentText("您有新订单了")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID_ORDER_PUSH, builder.build());
        }
        // Only type "0" triggers printing. Every order push still broadcasts RefreshOrderEvent and
        // asks the repository for the appointment order count.
        if ("0".equals(pushOrder.getType())) {
            printOrder(pushOrder.getOrder_sn());
        } else if ("1".equals(pushOrder.getType())) {
        }
        EventBus.getDefault().post(new RefreshOrderEvent());
        Injection.provideOrderRepository(context).getAppointmentOrderCount();
    }

    public void printOrder(String orderSn) {
        // The server-side print request is always sent, and failures are reported by toast. A
        // non-200 ret shows the response message, and a non-zero data code shows the data message.
        // Success shows nothing.
        OrderApi.orderPrint(orderSn, new ApiCallback<Null>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力，打印订单失败！");
            }

            @Override
            public void onResponse(ApiResponse<Null> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }
                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
            }
        });
        // The local print runs only when PrinterManager has an activated printer. It fetches the
        // print data through bluetoothPrint and passes it to PrinterManager. The same two-level
        // error check applies before printing.
        if (PrinterManager.getInstance().getActivatedPrinter() != null) {
            OrderApi.bluetoothPrint(orderSn, new ApiCallback<OrderPrintData>() {
                @Override
                public void onFailure(IOException e) {
                    ToastManager.getInstance().showToast("网络不给力，打印订单失败！");
                }

                @Override
                public void onResponse(ApiResponse<OrderPrintData> response) {
                    if (response.getRet() != 200) {
                        ToastManager.getInstance().showToast(response.getMsg());
                        return;
                    }
                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                        return;
                    }
                    OrderPrintData orderPrintData = response.getData().getInfo();
                    PrinterManager.getInstance().printOrder(orderPrintData, new PrinterManager.PrinterCallback() {
                        @Override
                        public void printSuccess() {
                            ToastManager.getInstance().showToast("打印订单成功！");
                        }

                        @Override
                        public void printFail() {
                            ToastManager.getInstance().showToast("打印订单失败！");
                        }
                    });
                }
            });
        } else {
            ToastManager.getInstance().showToast("打印订单失败，打印机未连接");
        }
    }

    public void createAVChat() {
        // An open room is left first, so the new room name does not collide with a session in
        // progress.
        if (AVChatManager.getInstance().getCurrentChatId() != 0) {
            leaveAVChatChannel();
        }

        // Merchant pid plus the current milliseconds plus a random UUID, so each call makes a new
        // room name. It is saved before createAVChatChannel reads it back.
        String roomName = MerchantManager.getInstance().loadMerchant().getPid() + System.currentTimeMillis() + UUID.randomUUID();
        HMAVChatManager.getInstance().saveRoomName(roomName);

        createAVChatChannel();

        AudioUtils audioUtils = AudioUtils.getInstance(context);
        int maxMediaVolume = audioUtils.getMediaMaxVolume();
        int mediaVolume = audioUtils.getMediaVolume();
        // Raises media volume to at least two thirds of the maximum. Example: with a maximum of 15
        // the threshold is 10.0, so volume 8 becomes 10 and volume 12 is left as it is.
        if (mediaVolume < maxMediaVolume * 2d / 3) {
            audioUtils.setMediaVolume((int) (maxMediaVolume * 2d / 3));
        }
        AVChatManager.getInstance().setMicrophoneMute(false);
        // Registers this object for SDK state callbacks. leaveAVChatChannel unregisters it.
        AVChatManager.getInstance().observeAVChatState(this, true);
    }


    private void createAVChatChannel() {
        // Creates the room, then joins it on success. Failure code 417 is logged and still
        // proceeds to join. Codes 408 and 1000 clear the queue silently, and other codes and
        // exceptions clear it with a toast. Clearing the queue means queued customers get no
        // reply, and the next request starts the chain again.
        final String roomName = getInstance().loadRoomName();
        AVChatManager.getInstance().createRoom(roomName, "video", new AVChatCallback<AVChatChannelInfo>() {
            @Override
            public void onSuccess(AVChatChannelInfo avChatChannelInfo) {
                LogUtils.d(AVCHAT_TAG, "创建语音房间成功，roomName: " + roomName);
                joinAVChatChannel();
            }

            @Override
            public void onFailed(int code) {
                if (code == 417) {
                    LogUtils.d(AVCHAT_TAG, "创建语音房间失败，code: " + code + ", roomName: " + roomName);
                    joinAVChatChannel();
                } else if (code == 408 || code == 1000) {
                    triggerMessages.clear();
                } else {
                    triggerMessages.clear();
                    ToastManager.getInstance().showToast("创建房间失败");
                }
            }

            @Override
            public void onException(Throwable throwable) {
                LogUtils.d(AVCHAT_TAG, "创建语音房间异常, roomName: " + roomName, throwable);
                ToastManager.getInstance().showToast("创建房间异常");
                triggerMessages.clear();
            }
        });
    }

    private void joinAVChatChannel() {
        final String roomName = getInstance().loadRoomName();
        // A second join while a chat id is set is refused, and a stack trace is logged so the
        // caller can be found.
        if (AVChatManager.getInstance().getCurrentChatId() != 0) {
            LogUtils.d(AVCHAT_TAG, "重复加入房间, roomName: " + roomName, new Exception());
            return;
        }
        AVChatManager.getInstance().enableRtc();
        AVChatManager.getInstance().setParameter(AVChatParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0);
        // Speaker on also updates speakerLiveData through setSpeaker.
        setSpeaker(true);
        // A failure while setting audio parameters is logged and the join continues.
        // KEY_AUDIO_REPORT_SPEAKER enables the onReportSpeaker callbacks that are forwarded to
        // observers.
        try {
            AVChatParameters avChatParameters = new AVChatParameters();
            avChatParameters.set(AVChatParameters.KEY_AUDIO_CALL_PROXIMITY, false);
            avChatParameters.set(AVChatParameters.KEY_AUDIO_HIGH_QUALITY, true);
            avChatParameters.setBoolean(AVChatParameters.KEY_AUDIO_REPORT_SPEAKER, true);
            AVChatManager.getInstance().setParameters(avChatParameters);
        } catch (Exception e) {
            LogUtils.d(AVCHAT_TAG, "语音设置参数异常", e);
        }
        AVChatManager.getInstance().joinRoom2(roomName, AVChatType.AUDIO, new AVChatCallback<AVChatData>() {
            @Override
            public void onSuccess(AVChatData avChatData) {
                LogUtils.d(AVCHAT_TAG, "加入音视频房间成功，roomName: " + roomName);
                // Example: with five queued requests, i=0, 1 and 2 get PERMIT and a 30 s join
                // window, while i=3 and 4 get DENY. The queue is then cleared.
                for (int i = 0; i < triggerMessages.size(); i++) {
                    RequestAVChatAttachment attachment;
                    if (i < MAX_AVCHAT_CUSTOMERS) {
                        sendRespondAVChat(triggerMessages.get(i), AVChatResponseCode.PERMIT);
                        attachment = triggerMessages.get(i);
                        addPermittedAVChatCustomer(attachment);
                    } else {
                        sendRespondAVChat(triggerMessages.get(i), AVChatResponseCode.DENY);
                    }
                }
                triggerMessages.clear();
                // The heartbeat loop starts at once. sendHeartbeatMerchant sends nothing until a
                // customer has joined.
                imCountdownHandler.post(sendHeartbeatMerchantRunnable);
            }

            @Override
            public void onFailed(int code) {
                LogUtils.d(AVCHAT_TAG, "加入音视频房间失败，code: " + code + ", roomName: " + roomName);
                // As with creation failures, clearing the queue leaves the queued customers
                // without a reply.
                triggerMessages.clear();
            }

            @Override
            public void onException(Throwable throwable) {
                LogUtils.d(AVCHAT_TAG, "加入音视频房间异常, roomName: " + roomName, throwable);
                triggerMessages.clear();
            }
        });
    }

    private void leaveAVChatChannel() {
        final String roomName = getInstance().loadRoomName();
        // Without a current chat id there is nothing to leave, so the call is logged with a stack
        // trace and returns.
        if (AVChatManager.getInstance().getCurrentChatId() == 0) {
            LogUtils.d(AVCHAT_TAG, "重复离开房间, roomName: " + roomName, new Exception());
            return;
        }
        // Whatever the outcome, each callback resets audioMixingState to the initial value it is
        // declared with, so the next join plays the tip sound again.
        AVChatManager.getInstance().leaveRoom2(roomName, new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                audioMixingState = 3104;
                LogUtils.d(AVCHAT_TAG, "退出音视频房间成功，roomName: " + roomName);
            }

            @Override
            public void onFailed(int code) {
                audioMixingState = 3104;
                LogUtils.d(AVCHAT_TAG, "退出音视频房间失败，code: " + code + ", roomName: " + roomName);
            }

            @Override
            public void onException(Throwable throwable) {
                audioMixingState = 3104;
                LogUtils.d(AVCHAT_TAG, "退出音视频房间异常，roomName: " + roomName, throwable);
            }
        });
        // These steps run right after issuing the leave, without waiting for its callback: speaker
        // off, RTC disabled, observer unregistered and heartbeat loop cancelled.
        setSpeaker(false);
        AVChatManager.getInstance().disableRtc();
        AVChatManager.getInstance().observeAVChatState(this, false);
        imCountdownHandler.removeCallbacks(sendHeartbeatMerchantRunnable);
    }

    /**
     * Compared against in receiveJoinAVChatMessage. Any other value, including the initial one,
     * lets the tip sound start.
     */
    private final static int AUDIO_MIXING_STATE_PLAYING = 3101;
    private int audioMixingState = 3104;

    @Override
    public void onAudioMixingEvent(int event) {
        LogUtils.d(TAG, "onAudioMixingEvent,i -> " + event);
        audioMixingState = event;
    }

    //--------------------AVChatStateObserver-----------------------------------//
    @Override
    public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {
        LogUtils.d(AVCHAT_TAG, "onJoinedChannel, code: " + code + ", audioFile: " + audioFile
                + ", videoFile: " + videoFile + ", elapsed: " + elapsed);
    }

    @Override
    public void onLeaveChannel() {
        LogUtils.d(AVCHAT_TAG, "onLeaveChannel");
    }

    @Override
    public void onDisconnectServer(int code) {
        // Observers are told about the disconnect first. The room is then torn down, the shop list
        // is cleared, and observers are notified again so they redraw the empty lists.
        LogUtils.d(AVCHAT_TAG, "onDisconnectServer, code: " + code);
        notifyDisconnectServer();
        finishAVChat();
        inShopCustomers.clear();
        notifyCustomerChanged();
    }

    @Override
    public void onNetworkQuality(String userId, int quality, AVChatNetworkStats stats) {
        // Only qualities 0 to 3 are logged. Other values are ignored.
        switch (quality) {
            case 0:
                LogUtils.d(AVCHAT_TAG, "onNetworkQuality: 网络流畅");
                break;
            case 1:
                LogUtils.d(AVCHAT_TAG, "onNetworkQuality: 网络正常");
                break;
            case 2:
                LogUtils.d(AVCHAT_TAG, "onNetworkQuality: 网络较差");
                break;
            case 3:
                LogUtils.d(AVCHAT_TAG, "onNetworkQuality: 网络极差");
                break;
        }
    }

    @Override
    public void onCallEstablished() {
    }

    @Override
    public void onDeviceEvent(int code, String desc) {
    }

    @Override
    public void onConnectionTypeChanged(int netType) {
    }

    @Override
    public void onTakeSnapshotResult(String account, boolean success, String file) {
    }

    @Override
    public void onLiveEvent(int event) {
        LogUtils.d(AVCHAT_TAG, "onLiveEvent: " + event);
    }

    @Override
    public void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy) {
        // Forwards the speaker energy map to each non-null observer. These reports are enabled in
        // joinAVChatChannel.
        if (hmAVChatObservers == null) {
            return;
        }
        for (HMAVChatObserver hmAVChatObserver : hmAVChatObservers) {
            if (hmAVChatObserver != null) {
                hmAVChatObserver.onReportSpeaker(speakers, mixedEnergy);
            }
        }
    }

    @Override
    public boolean onVideoFrameFilter(AVChatVideoFrame avChatVideoFrame, boolean maybeDualInput) {
        return false;
    }

    @Override
    public boolean onAudioFrameFilter(AVChatAudioFrame avChatAudioFrame) {
        return false;
    }

    @Override
    public void onVideoFpsReported(String account, int value) {
    }

    @Override
    public void onFirstVideoFrameAvailable(String account) {
    }

    @Override
    public void onVideoFrameResolutionChanged(String account, int width, int height, int rotate) {
    }

    @Override
    public void onFirstVideoFrameRendered(String user) {
    }

    @Override
    public void onAudioRecordingCompletion(String filePath) {
    }

    @Override
    public void onAVRecordingCompletion(String account, String filePath) {
    }

    @Override
    public void onLowStorageSpaceWarning(long availableSize) {
    }

    @Override
    public void onUserJoined(String account) {
        // Logging only. The customer lists are driven by IM join and leave messages, not by these
        // SDK events.
        LogUtils.d(AVCHAT_TAG, "onUserJoined, roomMemberCount: " + roomMemberCount);
    }

    @Override
    public void onUserLeave(String account, int event) {
        LogUtils.d(AVCHAT_TAG, "onUserLeave, roomMemberCount: " + roomMemberCount);
    }

    @Override
    public void onAudioDeviceChanged(int device) {
    }

    @Override
    public void onProtocolIncompatible(int status) {
    }

    @Override
    public void onSessionStats(AVChatSessionStats avChatSessionStats) {
        // Stats are skipped while roomMemberCount is zero or below.
        if (roomMemberCount <= 0) {
            return;
        }
        // Locale.US keeps the digits ASCII. The nineteen positional placeholders match the fields
        // in the order they are passed.
        String info = String.format(Locale.US,
                "audioFreeze: %1$d, audioGapPacket: %2$d, audioTotalPacket: %3$d, rxBytes: %4$d, txBytes: %5$d, " +
                        "rxVideoPacketsPerSecond: %6$d, rxAudioPacketsPerSecond: %7$d, txVideoPacketsPerSecond: %8$d, " +
                        "txAudioPacketsPerSecond: %9$d, txAudioEncodedBitrate: %10$d, txAudioSentBitrate: %11$d, " +
                        "txVideoEncodedBitrate: %12$d, txVideoSentBitrate: %13$d, appCpuFreq: %14$d, appMemoryUse: %15$d, " +
                        "sysMemoryAvailable: %16$d, sessionDuration: %17$d, sysCpuRate: %18$d, appCpuRate: %19$d",
                avChatSessionStats.audioFreeze, avChatSessionStats.audioGapPacket, avChatSessionStats.audioTotalPacket,
                avChatSessionStats.rxBytes, avChatSessionStats.txBytes, avChatSessionStats.rxVideoPacketsPerSecond,
                avChatSessionStats.rxAudioPacketsPerSecond, avChatSessionStats.txVideoPacketsPerSecond,
                avChatSessionStats.txAudioPacketsPerSecond, avChatSessionStats.txAudioEncodedBitrate,
                avChatSessionStats.txAudioSentBitrate, avChatSessionStats.txVideoEncodedBitrate,
                avChatSessionStats.txVideoSentBitrate, avChatSessionStats.appCpuFreq, avChatSessionStats.appMemoryUse,
                avChatSessionStats.sysMemoryAvailable, avChatSessionStats.sessionDuration, avChatSessionStats.sysCpuRate,
                avChatSessionStats.appCpuRate);
        LogUtils.d(AVCHAT_TAG, info);
    }

}
