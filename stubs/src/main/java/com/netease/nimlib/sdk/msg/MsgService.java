// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg): sending messages and the custom attachment parser.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface MsgService {

    /**
     * Sent messages are kept in order; NIMHost.getSentMessages() reads them back.
     */
    void sendMessage(IMMessage message, boolean resend);

    /**
     * The parser turns the JSON of every received custom message into its attachment.
     */
    void registerCustomAttachmentParser(MsgAttachmentParser parser);
}
