package com.ralbevex.message;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * Base of the app's custom IM messages. The JSON is flat: "type" plus the subclass's own keys at
 * the top level, so fromJson hands parseData the whole object and toJson returns packData as is.
 * packData is Gson of the attachment, which writes "type" from the field below.
 */
public abstract class BaseCustomAttachment implements MsgAttachment {

    @SerializedName(Constants.KEY_TYPE)
    protected int type;

    public BaseCustomAttachment(int type) {
        this.type = type;
    }

    public void fromJson(JsonObject data) {
        if (data != null) {
            parseData(data);
        }
    }

    @Override
    public String toJson(boolean send) {
        return packData();
    }

    protected abstract void parseData(JsonObject data);

    protected abstract String packData();
}
