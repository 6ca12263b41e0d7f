package com.ralbevex.bean;

/**
 * The data of a server order message. type "0" asks for the order to be printed.
 */
public class PushOrder {
    private String type;
    private String order_sn;

    public String getType() {
        return type;
    }

    public String getOrder_sn() {
        return order_sn;
    }
}
