/*
 * Integer codes carried under the "type" key. CustomAttachParser switches on them, so each must
 * stay distinct, and a code with no case is handled like DEFAULT.
 */
package com.ralbevex.message;

/**
 * 描述：自定义消息附件类型
 */

public class CustomAttachmentType {
    public static final int ENTER_SHOP = 1;
    public static final int REQUEST_AVCHAT = 2;
    public static final int RESPOND_AVCHAT = 3;
    public static final int JOIN_AVCHAT = 4;
    public static final int LEAVE_AVCHAT = 5;
    public static final int EXIT_SHOP = 6;
    public static final int CLOSE_SHOP = 7;
    public static final int HEARTBEAT_CUSTOMER = 8;
    public static final int HEARTBEAT_MERCHANT = 9;

    public static final int SERVER_ORDER = 1000;

    public static final int DEFAULT = 0; //表示未知的自定义消息

}
