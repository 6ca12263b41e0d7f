// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): a custom message, sent or received.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

public class IMMessage {

    private final String sessionId;
    private final String content;
    private final MsgAttachment attachment;
    private final CustomMessageConfig config;
    private final long time;
    private String pushContent;

    /**
     * @param sessionId the other party: the receiver of a sent message, the sender of a received one
     * @param time      the send time in ms
     */
    public IMMessage(String sessionId, String content, MsgAttachment attachment, CustomMessageConfig config, long time) {
        this.sessionId = sessionId;
        this.content = content;
        this.attachment = attachment;
        this.config = config;
        this.time = time;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getContent() {
        return content;
    }

    public MsgAttachment getAttachment() {
        return attachment;
    }

    public CustomMessageConfig getConfig() {
        return config;
    }

    public long getTime() {
        return time;
    }

    public String getPushContent() {
        return pushContent;
    }

    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }
}
