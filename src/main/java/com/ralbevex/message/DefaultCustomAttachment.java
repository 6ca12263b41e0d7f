package com.ralbevex.message;

import com.google.gson.JsonObject;

public class DefaultCustomAttachment extends BaseCustomAttachment {

    public DefaultCustomAttachment() {
        super(CustomAttachmentType.DEFAULT); // 默认消息类型是CustomAttachmentType.DEFAULT
    }

    /**
     * The payload is ignored, and packData() returns an empty string.
     */
    @Override
    protected void parseData(JsonObject object) {

    }

    @Override
    protected String packData() {
        return "";
    }

}
