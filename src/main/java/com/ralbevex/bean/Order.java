/*
 * Holds one order as the server sends it: its number, payment and order status codes, time, total,
 * remark, delivery time and goods lines. Gson fills the fields by their JSON names, which is why
 * they keep underscores. All values stay as the server's text.
 */
package com.ralbevex.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, because order lists are passed through an Intent.
 */
public class Order implements Serializable {
    private String order_sn;
    /** 0待支付，1已支付，2支付超时 */
    private String pay_status;
    /** 0、1待配货，6配送中 */
    private String order_status;
    private String ctime;
    private String total;
    /** 备注 */
    private String remark;
    /** 预约送达时间 */
    private String service_time;
    /**
     * Good is also Serializable, which passing an Order through an Intent needs.
     */
    private List<Good> goods;

    public String getOrder_sn() {
        return order_sn;
    }

    public String getPay_status() {
        return pay_status;
    }

    public String getOrder_status() {
        return order_status;
    }

    public String getCtime() {
        return ctime;
    }

    public String getTotal() {
        return total;
    }

    public String getRemark() {
        return remark;
    }

    public String getService_time() {
        return service_time;
    }

    public List<Good> getGoods() {
        return goods;
    }
}
