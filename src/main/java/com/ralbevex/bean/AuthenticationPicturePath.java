package com.ralbevex.bean;

/**
 * Uses the same two photo field names as Merchant's pic and card_pic. An empty path means that
 * photo was not sent.
 */
public class AuthenticationPicturePath {
    /** 店铺照片 */
    private String pic;
    /** 身份证正面照 */
    private String card_pic;

    public String getPic() {
        return pic;
    }

    public String getCard_pic() {
        return card_pic;
    }
}
