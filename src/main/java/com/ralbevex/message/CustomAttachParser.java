/*
 * Turns the JSON of an incoming custom message into an attachment object. The integer under "type"
 * picks a subclass through the switch, and the new object then reads its own fields through
 * fromJson on the same JsonObject. Types with no case, for example 42, fall back to
 * DefaultCustomAttachment. Every exception is logged rather than thrown, so callers must handle a
 * null result.
 */
package com.ralbevex.message;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralbevex.message.server.ServerOrderAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

/**
 * 描述：云信SDK中用于解析自定义消息的类。
 */

public class CustomAttachParser implements MsgAttachmentParser {

    /**
     * A single parser instance serves every call.
     */
    private static final JsonParser parser = new JsonParser();

    @Override
    public MsgAttachment parse(String json) {
        BaseCustomAttachment attachment = null;
        try {
            JsonObject object = parser.parse(json).getAsJsonObject();
            // A message with no "type" key makes get return null and getAsInt throw, so parse
            // returns null.
            int type = object.get(Constants.KEY_TYPE).getAsInt();
            /**
             * 这里根据不同的type生产不同的CustomAttachment
             */
            switch (type) {
                case CustomAttachmentType.ENTER_SHOP:
                    attachment = new EnterShopAttachment();
                    break;
                case CustomAttachmentType.REQUEST_AVCHAT:
                    attachment = new RequestAVChatAttachment();
                    break;
                case CustomAttachmentType.RESPOND_AVCHAT:
                    attachment = new RespondAVChatAttachment();
                    break;
                case CustomAttachmentType.JOIN_AVCHAT:
                    attachment = new JoinAVChatAttachment();
                    break;
                case CustomAttachmentType.LEAVE_AVCHAT:
                    attachment = new LeaveAVChatAttachment();
                    break;
                case CustomAttachmentType.EXIT_SHOP:
                    attachment = new ExitShopAttachment();
                    break;
                case CustomAttachmentType.CLOSE_SHOP:
                    attachment = new CloseShopAttachment();
                    break;
                case CustomAttachmentType.SERVER_ORDER:
                    attachment = new ServerOrderAttachment();
                    break;
                case CustomAttachmentType.HEARTBEAT_CUSTOMER:
                    attachment = new HeartbeatCustomerAttachment();
                    break;
                case CustomAttachmentType.HEARTBEAT_MERCHANT:
                    attachment = new HeartbeatMerchantAttachment();
                    break;
                case CustomAttachmentType.DEFAULT:
                default:
                    attachment = new DefaultCustomAttachment();
                    break;
            }
            //进行自定义消息的解析。
            attachment.fromJson(object);

        } catch (Exception e) {
            Log.d("IMMessage", "消息解析出错", e);
        }
        // This is null when parsing failed before a subclass was chosen. If fromJson itself threw,
        // the partly filled attachment is still returned.
        return attachment;
    }
}
