/*
 * JSON keys for the attachment type, its data, and the customer or merchant objects, shared by
 * parsing and packing.
 */
package com.ralbevex.message;

public class Constants {
    public static final String KEY_TYPE = "type";
    public static final String KEY_DATA = "data";
    public static final String KEY_IM_CUSTOMER = "im_customer";
    public static final String KEY_IM_MERCHANT = "im_merchant";

}
