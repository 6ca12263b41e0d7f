/*
 * Collects the text for one printed order: eight items come as title/value pairs, the title
 * holding a label and the value its data. Beside them are single strings such as specialStr,
 * service_time, appName and goodsTitle, plus a goods list. Every field except goodsList is a
 * String, so amounts and times arrive already formatted and nothing here computes or checks them.
 * Unset fields stay null; nothing here supplies defaults.
 */
package com.ralbevex.bean;

import java.util.List;

/**
 * Not Serializable, unlike Merchant and Market, and it has only the default constructor, so every
 * field starts null.
 */
public class OrderPrintData {
    private String specialStr; // (专送)
    private String service_time; // 预约时间 的显示
    private String appName; // 小程序名称

    private String uid; // 用户id
    private String goodsTitle; // （商品详情 标题）
    /**
     * Stored and returned by reference: the setter keeps the caller's list and the getter hands
     * back that same list, so later changes on either side show in both; it is null until set.
     */
    private List<OrderPrintGoods> goodsList; // 订单商品列表
    /**
     * goodsAmount and goodsPrice are display strings, not numbers derived from goodsList, so they
     * can disagree with the list if they are set separately.
     */
    private String goodsAmount; // 商品总数量（用于显示）
    private String goodsPrice; // 商品总金额（用于显示）
    /**
     * From here on, each item comes as a _title field holding its printed label and a _value field
     * holding its text, eight pairs in all; the two halves are set separately, so either one can
     * be null alone.
     */
    private String totalPrice_title;
    private String totalPrice_value;

    private String registerPhone_title;
    private String registerPhone_value; // 下单手机

    /**
     * The orderSn and orderTime values are kept as the strings given, so any date formatting has
     * to happen before they are set.
     */
    private String orderSn_title;
    private String orderSn_value; // 订单号
    private String orderTime_title;
    private String orderTime_value; // 下单时间

    /**
     * Address, consignee and consignee phone form three consecutive pairs; each value is plain
     * text with no splitting or trimming done here.
     */
    private String userAddress_title;
    private String userAddress_value; // 下单地址
    private String consignee_title;
    private String consignee_value; // 收货人
    private String consigneePhone_title;
    private String consigneePhone_value; // 预留手机

    /**
     * remark_value may be any user text; this class keeps it unchanged, including empty or
     * multi-line text.
     */
    private String remark_title;
    private String remark_value; // 备注remark

    public String getSpecialStr() {
        return specialStr;
    }

    public void setSpecialStr(String specialStr) {
        this.specialStr = specialStr;
    }

    public String getService_time() {
        return service_time;
    }

    public void setService_time(String service_time) {
        this.service_time = service_time;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGoodsTitle() {
        return goodsTitle;
    }

    public void setGoodsTitle(String goodsTitle) {
        this.goodsTitle = goodsTitle;
    }

    public String getGoodsAmount() {
        return goodsAmount;
    }

    public void setGoodsAmount(String goodsAmount) {
        this.goodsAmount = goodsAmount;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(String goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public String getTotalPrice_title() {
        return totalPrice_title;
    }

    public void setTotalPrice_title(String totalPrice_title) {
        this.totalPrice_title = totalPrice_title;
    }

    public String getTotalPrice_value() {
        return totalPrice_value;
    }

    public void setTotalPrice_value(String totalPrice_value) {
        this.totalPrice_value = totalPrice_value;
    }

    public String getRegisterPhone_title() {
        return registerPhone_title;
    }

    public void setRegisterPhone_title(String registerPhone_title) {
        this.registerPhone_title = registerPhone_title;
    }

    public String getRegisterPhone_value() {
        return registerPhone_value;
    }

    public void setRegisterPhone_value(String registerPhone_value) {
        this.registerPhone_value = registerPhone_value;
    }

    public String getOrderSn_title() {
        return orderSn_title;
    }

    public void setOrderSn_title(String orderSn_title) {
        this.orderSn_title = orderSn_title;
    }

    public String getOrderSn_value() {
        return orderSn_value;
    }

    public void setOrderSn_value(String orderSn_value) {
        this.orderSn_value = orderSn_value;
    }

    public String getOrderTime_title() {
        return orderTime_title;
    }

    public void setOrderTime_title(String orderTime_title) {
        this.orderTime_title = orderTime_title;
    }

    public String getOrderTime_value() {
        return orderTime_value;
    }

    public void setOrderTime_value(String orderTime_value) {
        this.orderTime_value = orderTime_value;
    }

    public String getUserAddress_title() {
        return userAddress_title;
    }

    public void setUserAddress_title(String userAddress_title) {
        this.userAddress_title = userAddress_title;
    }

    public String getUserAddress_value() {
        return userAddress_value;
    }

    public void setUserAddress_value(String userAddress_value) {
        this.userAddress_value = userAddress_value;
    }

    public String getConsignee_title() {
        return consignee_title;
    }

    public void setConsignee_title(String consignee_title) {
        this.consignee_title = consignee_title;
    }

    public String getConsignee_value() {
        return consignee_value;
    }

    public void setConsignee_value(String consignee_value) {
        this.consignee_value = consignee_value;
    }

    public String getConsigneePhone_title() {
        return consigneePhone_title;
    }

    public void setConsigneePhone_title(String consigneePhone_title) {
        this.consigneePhone_title = consigneePhone_title;
    }

    public String getConsigneePhone_value() {
        return consigneePhone_value;
    }

    public void setConsigneePhone_value(String consigneePhone_value) {
        this.consigneePhone_value = consigneePhone_value;
    }

    public String getRemark_title() {
        return remark_title;
    }

    public void setRemark_title(String remark_title) {
        this.remark_title = remark_title;
    }

    public String getRemark_value() {
        return remark_value;
    }

    public void setRemark_value(String remark_value) {
        this.remark_value = remark_value;
    }

    /**
     * Returns the stored list itself, or null if setGoodsList was never called.
     */
    public List<OrderPrintGoods> getGoodsList() {
        return goodsList;
    }

    /**
     * Accepts null or an empty list without complaint; the reference is kept, not copied.
     */
    public void setGoodsList(List<OrderPrintGoods> goodsList) {
        this.goodsList = goodsList;
    }
}
