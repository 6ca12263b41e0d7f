/*
 * Carries a PushOrder in a SERVER_ORDER custom attachment. parseData reads the order from the
 * "data" member of the object it receives, and packData serializes this whole attachment, where
 * @SerializedName writes the order under that same "data" key.
 */
package com.ralbevex.message.server;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.ralbevex.bean.PushOrder;
import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.BaseCustomAttachment;
import com.ralbevex.message.CustomAttachmentType;

/**
 * @desc  自定义服务端订单消息
 */

public class ServerOrderAttachment extends BaseCustomAttachment {
    @SerializedName("data")
    private PushOrder pushOrder;   //自定义消息的变量名固定写为data。
    public ServerOrderAttachment() {
        super(CustomAttachmentType.SERVER_ORDER);
    }

    @Override
    protected void parseData(JsonObject data) {
        // If the "data" member is missing or not a JSON object, this line throws instead of
        // leaving pushOrder null.
        pushOrder = GsonManager.getInstance().fromJson(data.get("data").getAsJsonObject(), PushOrder.class);
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }

    public PushOrder getPushOrder() {
        return pushOrder;
    }
}
