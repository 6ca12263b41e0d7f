/*
 * Extends the NIM mixpush receiver for Xiaomi push. A pass-through message becomes an incoming
 * audio or video call request when a merchant is stored and the shop is open, and its content plus
 * one of topic, alias or user account is cached in fields. A successful register result reports
 * the regId to the server for the stored merchant. Other successful command results update the
 * cached alias, topic or accepted time window.
 */
package com.ralbevex.mixpush;

import android.content.Context;
import android.text.TextUtils;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.Null;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.Merchant;
import com.ralbevex.hemaishop.OnLiveActivity;
import com.ralbevex.manager.HMAVChatManager;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.message.RequestAVChatAttachment;
import com.ralbevex.utils.log.LogUtils;
import com.netease.nimlib.sdk.mixpush.MiPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.IOException;
import java.util.List;

/**
 * @desc 小米推送消息接收器
 */
public class HMMiPushMessageReceiver extends MiPushMessageReceiver {

    /**
     * Set from the first argument of a successful register command and then sent to the server.
     */
    private String mRegId;
    private String mTopic;
    private String mAlias;
    /**
     * Start and end of the accepted time window, taken from the first and second arguments of a
     * successful accept-time command.
     */
    private String mStartTime;
    private String mEndTime;
    private String mUserAccount;
    private String mContent;



    /**
     * 收到push透传消息时回调
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // Logged before the merchant and shop checks, so every pass-through message leaves a
        // trace.
        LogUtils.d("mipush",message.getContent());
        MerchantManager merchantManager = MerchantManager.getInstance();
        if (merchantManager.loadMerchant() != null&&merchantManager.loadShopOpen()) {
            // Exceptions from building the request or starting OnLiveActivity are not caught in
            // this method.
            HMAVChatManager.getInstance().receiveRequestAVChat(new RequestAVChatAttachment(message.getContent()));
            OnLiveActivity.start(context);
        }
        mContent = message.getContent();
        // Only the first non-empty value among topic, alias and user account is kept; a message
        // carrying both a topic and an alias updates mTopic only.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    /**
     * 点击通知栏消息时回调
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // Delegates to the superclass with no handling of its own.
        super.onNotificationMessageClicked(context, message);
    }

    /**
     * 通知消息到达时回调
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // Delegates to the superclass with no handling of its own.
        super.onNotificationMessageArrived(context, message);
    }

    /**
     * 客户端注册结果回调，注册成功后上报regId
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A null or too-short argument list gives null here instead of an index error; with one
        // argument, cmdArg1 is set and cmdArg2 is null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 is treated as success; any other code leaves the cached state
            // untouched.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Merchant merchant = MerchantManager.getInstance().loadMerchant();
                if (merchant!=null){
                    // The regId is reported with the type value "1", and the callback ignores both
                    // outcomes.
                    UserApi.updatePush(Integer.valueOf(merchant.getPid()), "1", mRegId, new ApiCallback<Null>() {
                        @Override
                        public void onResponse(ApiResponse<Null> response) {

                        }

                        @Override
                        public void onFailure(IOException e) {

                        }
                    });
                }
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                // Unsetting an alias also stores the command's argument, so mAlias ends up holding
                // the alias that was just removed.
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                // As with aliases, an unsubscribe stores the topic it names.
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    /**
     * 客户端命令执行结果回调
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Repeats the register handling of onReceiveRegisterResult; every other command is ignored
        // in this callback.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Merchant merchant = MerchantManager.getInstance().loadMerchant();
                if (merchant!=null){
                    UserApi.updatePush(Integer.valueOf(merchant.getPid()), "1", mRegId, new ApiCallback<Null>() {
                        @Override
                        public void onResponse(ApiResponse<Null> response) {

                        }

                        @Override
                        public void onFailure(IOException e) {

                        }
                    });
                }
            }
        }
    }


}
