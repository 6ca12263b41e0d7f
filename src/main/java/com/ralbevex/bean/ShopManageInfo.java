/*
 * Stores one snapshot of shop figures as a Room row in shop_manage_info_table: balance, the amount
 * being withdrawn, and current and previous-day turnover and order counts, all as strings. pid is
 * an int primary key without autoGenerate, so callers must set it; every row left unset shares the
 * key 0.
 */
package com.ralbevex.bean;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "shop_manage_info_table")
public class ShopManageInfo {

    /** 余额 */
    private String balance;

    /** 提现中 */
    private String withdraw;

    /** 当前营业额 */
    private String turnoverNow;

    /** 昨日营业额 */
    private String turnoverYes;

    /** 当前订单量 */
    private String countNow;

    /** 昨日订单量 */
    private String countYes;

    /**
     * Two snapshots with the same pid collide on this key; what happens then depends on the
     * conflict strategy of the insert.
     */
    @PrimaryKey
    private int pid;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getWithdraw() {
        return withdraw;
    }

    public void setWithdraw(String withdraw) {
        this.withdraw = withdraw;
    }

    public String getTurnoverNow() {
        return turnoverNow;
    }

    public void setTurnoverNow(String turnoverNow) {
        this.turnoverNow = turnoverNow;
    }

    public String getTurnoverYes() {
        return turnoverYes;
    }

    public void setTurnoverYes(String turnoverYes) {
        this.turnoverYes = turnoverYes;
    }

    public String getCountNow() {
        return countNow;
    }

    public void setCountNow(String countNow) {
        this.countNow = countNow;
    }

    public String getCountYes() {
        return countYes;
    }

    public void setCountYes(String countYes) {
        this.countYes = countYes;
    }
}
