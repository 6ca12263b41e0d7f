/*
 * Extends the NIM mixpush receiver for Huawei push. A new token is reported to the server for the
 * stored merchant. A pass-through payload becomes an incoming audio or video call request, but
 * only when a merchant is stored and the shop is open. Every override still calls its superclass
 * so the SDK's own handling runs.
 */
package com.ralbevex.mixpush;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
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
import com.netease.nimlib.sdk.mixpush.HWPushMessageReceiver;

import java.io.IOException;

/**
 * 华为PUSH消息接收器
 */

public class HMHWPushMessageReceiver extends HWPushMessageReceiver {

    /**
     * 收到token后上报给服务端
     */
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        super.onToken(context, token, extras);
        Log.d("HWPush" ,token+ extras.toString());
        // Without a stored merchant the token is not reported at all.
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        if (merchant!=null){
            // The token is sent with the type value "2", where the Mi receiver sends "1" with its
            // regId; both the server's response and any IOException are ignored.
            UserApi.updatePush(Integer.valueOf(merchant.getPid()), "2", token, new ApiCallback<Null>() {
                @Override
                public void onResponse(ApiResponse<Null> response) {

                }

                @Override
                public void onFailure(IOException e) {

                }
            });
        }
    }


    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // The raw payload bytes are decoded as UTF-8 text before being passed on.
            String content = new String(msg, "UTF-8");
            LogUtils.i("HWPush", "收到PUSH透传消息,消息内容为:" + content);
            //视频
            MerchantManager merchantManager = MerchantManager.getInstance();
            // With no stored merchant or a closed shop, the payload is only logged and no call
            // screen opens.
            if (merchantManager.loadMerchant() != null&&merchantManager.loadShopOpen()) {
                HMAVChatManager.getInstance().receiveRequestAVChat(new RequestAVChatAttachment(content));
                OnLiveActivity.start(context);
            }
        }catch (Exception e){
            e.printStackTrace();

        }
       // The superclass result is returned whether or not the call request was handled.
       return super.onPushMsg(context, msg, bundle);
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        Log.e("HWPush", extras.toString());
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
    }

}
