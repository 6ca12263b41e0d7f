/*
 * Represents one merchant account both as a Room row in merchant_table and as JSON: parse builds
 * an instance from a JSON string through the shared GsonManager instance, and toString writes it
 * back through that same instance. The copy constructor duplicates every field, so callers can
 * edit a copy without touching the original. Every value except is_appointment is a String,
 * including the money figures and the review code, so any arithmetic or numeric comparison has to
 * parse them first. The getters and setters are plain field access with no checks.
 */
package com.ralbevex.bean;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import com.ralbevex.manager.GsonManager;

import java.io.Serializable;

/**
 * Room stores each field as a column named after the field, so renaming a field here changes the
 * column name in merchant_table.
 */
@Entity(tableName = "merchant_table")
public class Merchant implements Serializable {
    /**
     * pid is the row key and Room requires it to be non-null, so a merchant parsed from JSON
     * without a pid cannot be stored.
     */
    @PrimaryKey
    @NonNull
    private String pid;
    private String pic;
    private String phone;
    private String sname;
    private String balance;
    private String un_getmoney;
    private String real_name;
    private String password;
    private String scope_business;
    /** 营业执照 */
    private String business_license;
    /** 食品经营许可证 */
    private String food_license;
    private String card_pic;
    private String money;
    private String address;
    private String accid;
    private String token;
    private String cameraid;
    private String status;
    private String roomid;
    private String marketid;
    private String classname;
    private String ename;
    private String device_number;
    /** 0审核中，1已通过，2未通过 */
    private String examine;
    /** 审核未通过 原因 */
    private String examine_info;

    /** 商家营业开始时间 */
    private String start_time;
    /** 0未开启预约，1开启预约 */
    private int is_appointment;

    /**
     * Keys absent from the JSON leave their fields at the values the no-argument constructor
     * gives, so strings stay null and is_appointment stays 0, which per its field comment means
     * appointments are not enabled.
     */
    public static Merchant parse(String json) {
        return GsonManager.getInstance().fromJson(json, Merchant.class);
    }

    /**
     * Returns the JSON form of every field rather than a short label, in the same format that
     * parse reads.
     */
    @Override
    public String toString() {
        return GsonManager.getInstance().toJson(this);
    }

    /**
     * Room needs a no-argument constructor here because the only other constructor takes a
     * Merchant, and Gson can use it so that unset fields keep their Java defaults.
     */
    public Merchant() {
    }

    /**
     * Copies all 27 fields one by one; a field added to the class must also be added here, or
     * copies will silently carry its default. Strings are immutable, so this shallow copy is
     * independent of the source for every field. A null argument throws NullPointerException on
     * the first assignment.
     */
    public Merchant(Merchant merchant) {
        this.pid = merchant.pid;
        this.pic = merchant.pic;
        this.phone = merchant.phone;
        this.sname = merchant.sname;
        this.balance = merchant.balance;
        this.un_getmoney = merchant.un_getmoney;
        this.real_name = merchant.real_name;
        this.password = merchant.password;
        this.scope_business = merchant.scope_business;
        this.business_license = merchant.business_license;
        this.food_license = merchant.food_license;
        this.card_pic = merchant.card_pic;
        this.money = merchant.money;
        this.address = merchant.address;
        this.accid = merchant.accid;
        this.token = merchant.token;
        this.cameraid = merchant.cameraid;
        this.status = merchant.status;
        this.roomid = merchant.roomid;
        this.marketid = merchant.marketid;
        this.classname = merchant.classname;
        this.ename = merchant.ename;
        this.device_number = merchant.device_number;
        this.examine = merchant.examine;
        this.examine_info = merchant.examine_info;
        this.start_time = merchant.start_time;
        this.is_appointment = merchant.is_appointment;
    }

    public String getMarketid() {
        return marketid;
    }

    public void setMarketid(String marketid) {
        this.marketid = marketid;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public String getDevice_number() {
        return device_number;
    }

    public void setDevice_number(String device_number) {
        this.device_number = device_number;
    }

    public String getAccid() {
        return accid;
    }

    public void setAccid(String accid) {
        this.accid = accid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getScope_business() {
        return scope_business;
    }

    public void setScope_business(String scope_business) {
        this.scope_business = scope_business;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getUn_getmoney() {
        return un_getmoney;
    }

    public void setUn_getmoney(String un_getmoney) {
        this.un_getmoney = un_getmoney;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getBusiness_license() {
        return business_license;
    }

    public void setBusiness_license(String business_license) {
        this.business_license = business_license;
    }

    public String getFood_license() {
        return food_license;
    }

    public void setFood_license(String food_license) {
        this.food_license = food_license;
    }

    public String getCard_pic() {
        return card_pic;
    }

    public void setCard_pic(String card_pic) {
        this.card_pic = card_pic;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCameraid() {
        return cameraid;
    }

    public void setCameraid(String cameraid) {
        this.cameraid = cameraid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The review code is a String, so test it with equals against a literal such as "2" rather
     * than parsing it as an int.
     */
    public String getExamine() {
        return examine;
    }

    public void setExamine(String examine) {
        this.examine = examine;
    }

    public String getExamine_info() {
        return examine_info;
    }

    public void setExamine_info(String examine_info) {
        this.examine_info = examine_info;
    }

    /**
     * start_time is kept as the raw string received, with no parsing or format check here.
     */
    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    /**
     * An int, unlike the String review code, so it is compared numerically; only 0 and 1 are
     * described for it.
     */
    public int getIs_appointment() {
        return is_appointment;
    }

    public void setIs_appointment(int is_appointment) {
        this.is_appointment = is_appointment;
    }
}
