// Stand-in for the NetEase IM cloud behind the NIM SDK (com.netease.nimlib.sdk): not part of the SDK.
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other side of the IM stand-in: it keeps the login state, the observers the app registered, the
 * custom attachment parser and the messages the app sent, and it is the one entry through which tests
 * and tries play the customers and the server:
 * <ul>
 * <li>{@link #receiveMessage(String, String, long)}: a custom message (enter shop, ask for voice, join,
 * leave, heartbeat, exit shop, new order), its attachment made by the registered parser;</li>
 * <li>{@link #receiveNotification(String, long)}: a custom notification (a voice request);</li>
 * <li>{@link #changeStatus(StatusCode)}, {@link #otherClientsOnline(List)}: kick-out and other devices;</li>
 * <li>{@link #disconnectServer(int)}, {@link #reportSpeaker(Map, int)}: voice room events.</li>
 * </ul>
 * Everything reaches the observers on the main thread (posted to the main looper, so idle it).
 * {@link #getSentMessages()} reads back what the app sent, oldest first.
 */
public final class NIMHost {

    private static final int CODE_LOGIN_REFUSED = 302;

    private static final Services SERVICES = new Services();
    private static final List<Observer<StatusCode>> statusObservers = new CopyOnWriteArrayList<>();
    private static final List<Observer<List<OnlineClient>>> clientObservers = new CopyOnWriteArrayList<>();
    private static final List<Observer<List<IMMessage>>> messageObservers = new CopyOnWriteArrayList<>();
    private static final List<Observer<CustomNotification>> notificationObservers = new CopyOnWriteArrayList<>();
    private static final List<IMMessage> sentMessages = Collections.synchronizedList(new ArrayList<IMMessage>());

    private static volatile String account;
    private static volatile StatusCode status = StatusCode.UNLOGIN;
    private static volatile MsgAttachmentParser parser;

    private NIMHost() {
    }

    /**
     * Delivers a custom message from a customer (or the server) to the app's message observers.
     *
     * @param fromAccount the sender's accid, the message's session id
     * @param attachJson  the custom message JSON, e.g. {"type":1,"im_customer":{...}}
     * @param time        the send time in ms (the app drops messages more than 50 s off its clock)
     */
    public static void receiveMessage(final String fromAccount, final String attachJson, final long time) {
        post(() -> {
            MsgAttachmentParser current = parser;
            IMMessage message = new IMMessage(fromAccount, "", current == null ? null : current.parse(attachJson), null, time);
            List<IMMessage> messages = new ArrayList<>();
            messages.add(message);
            for (Observer<List<IMMessage>> observer : messageObservers) {
                observer.onEvent(messages);
            }
        });
    }

    /**
     * Delivers a custom notification (its content is the raw voice request JSON) to the app's observers.
     */
    public static void receiveNotification(String content, long time) {
        final CustomNotification notification = new CustomNotification();
        notification.setContent(content);
        notification.setTime(time);
        post(() -> {
            for (Observer<CustomNotification> observer : notificationObservers) {
                observer.onEvent(notification);
            }
        });
    }

    /**
     * The server changes the online status, e.g. KICKOUT; a status that won't log in again logs out.
     */
    public static void changeStatus(StatusCode code) {
        if (code.wontAutoLogin()) {
            account = null;
        }
        setStatus(code);
    }

    /**
     * Other devices logged in with the same account.
     */
    public static void otherClientsOnline(final List<OnlineClient> clients) {
        post(() -> {
            for (Observer<List<OnlineClient>> observer : clientObservers) {
                observer.onEvent(clients);
            }
        });
    }

    /**
     * The voice server drops the connection of the current room.
     */
    public static void disconnectServer(final int code) {
        post(() -> {
            for (AVChatStateObserver observer : AVChatManager.getInstance().getStateObservers()) {
                observer.onDisconnectServer(code);
            }
        });
    }

    /**
     * The voice room reports who is speaking and how loud (account to energy).
     */
    public static void reportSpeaker(final Map<String, Integer> speakers, final int mixedEnergy) {
        post(() -> {
            for (AVChatStateObserver observer : AVChatManager.getInstance().getStateObservers()) {
                observer.onReportSpeaker(speakers, mixedEnergy);
            }
        });
    }

    /**
     * The messages the app sent, oldest first (the live list: tests may clear it).
     */
    public static List<IMMessage> getSentMessages() {
        return sentMessages;
    }

    /**
     * The logged-in account, or null.
     */
    public static String getAccount() {
        return account;
    }

    static void reset() {
        statusObservers.clear();
        clientObservers.clear();
        messageObservers.clear();
        notificationObservers.clear();
        sentMessages.clear();
        account = null;
        status = StatusCode.UNLOGIN;
        parser = null;
        AVChatManager.getInstance().reset();
    }

    static void autoLogin(LoginInfo info) {
        if (isComplete(info)) {
            account = info.getAccount();
            setStatus(StatusCode.LOGINED);
        }
    }

    static <T> T service(Class<T> clazz) {
        if (clazz.isInstance(SERVICES)) {
            return clazz.cast(SERVICES);
        }
        throw new IllegalArgumentException("no such service: " + clazz.getName());
    }

    private static boolean isComplete(LoginInfo info) {
        return info != null && info.getAccount() != null && !info.getAccount().isEmpty()
                && info.getToken() != null && !info.getToken().isEmpty();
    }

    private static void setStatus(final StatusCode code) {
        if (status == code) {
            return;
        }
        status = code;
        post(() -> {
            for (Observer<StatusCode> observer : statusObservers) {
                observer.onEvent(code);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static <T> void observe(List<T> observers, T observer, boolean register) {
        // An observer is kept once, and removed by identity.
        if (!register) {
            observers.remove(observer);
        } else if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * One login: its result is settled on the main thread and handed to the callback once.
     */
    private static final class Login implements AbortableFuture<LoginInfo>, Runnable {

        private final LoginInfo info;
        private RequestCallback<LoginInfo> callback;
        private boolean done;
        private boolean success;

        Login(LoginInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            boolean ok = isComplete(info);
            account = ok ? info.getAccount() : null;
            setStatus(ok ? StatusCode.LOGINED : StatusCode.UNLOGIN);
            RequestCallback<LoginInfo> pending;
            synchronized (this) {
                done = true;
                success = ok;
                pending = callback;
                callback = null;
            }
            if (pending != null) {
                deliver(pending);
            }
        }

        @Override
        public void setCallback(final RequestCallback<LoginInfo> callback) {
            synchronized (this) {
                if (!done) {
                    this.callback = callback;
                    return;
                }
            }
            post(() -> deliver(callback));
        }

        private void deliver(RequestCallback<LoginInfo> callback) {
            if (success) {
                callback.onSuccess(info);
            } else {
                callback.onFailed(CODE_LOGIN_REFUSED);
            }
        }
    }

    private static final class Services implements AuthService, AuthServiceObserver, MsgService, MsgServiceObserve {

        @Override
        public AbortableFuture<LoginInfo> login(LoginInfo info) {
            Login login = new Login(info);
            post(login);
            return login;
        }

        @Override
        public void logout() {
            account = null;
            setStatus(StatusCode.UNLOGIN);
        }

        @Override
        public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
            observe(statusObservers, observer, register);
        }

        @Override
        public void observeOtherClients(Observer<List<OnlineClient>> observer, boolean register) {
            observe(clientObservers, observer, register);
        }

        @Override
        public void sendMessage(IMMessage message, boolean resend) {
            sentMessages.add(message);
        }

        @Override
        public void registerCustomAttachmentParser(MsgAttachmentParser attachmentParser) {
            parser = attachmentParser;
        }

        @Override
        public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
            observe(messageObservers, observer, register);
        }

        @Override
        public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
            observe(notificationObservers, observer, register);
        }
    }
}
