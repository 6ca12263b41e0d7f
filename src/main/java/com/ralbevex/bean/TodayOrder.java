/*
 * Holds one order inside a month group of DailyOrderList: its number, payment, confirmation and
 * appointment flags, time, total and goods lines. Unlike Order, it is not Serializable and has no
 * order status, remark or delivery time.
 */
package com.ralbevex.bean;

import java.util.List;

public class TodayOrder {
    private String order_sn;
    /** 0待支付，1已支付，2支付超时 */
    private String pay_status;
    /** 0未确认 */
    private String is_confirm;
    /** 1预约单 */
    private String is_appointment;
    private String ctime;
    private String total;
    private List<Good> goods;

    public String getOrder_sn() {
        return order_sn;
    }

    public String getPay_status() {
        return pay_status;
    }

    public String getIs_confirm() {
        return is_confirm;
    }

    public String getIs_appointment() {
        return is_appointment;
    }

    public String getCtime() {
        return ctime;
    }

    public String getTotal() {
        return total;
    }

    public List<Good> getGoods() {
        return goods;
    }
}
