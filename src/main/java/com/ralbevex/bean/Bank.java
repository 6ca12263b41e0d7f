package com.ralbevex.bean;

import java.io.Serializable;

/**
 * A payout account of the merchant. Serializable, because it is passed back through an Intent.
 */
public class Bank implements Serializable {
    private String id;
    /** 1银行卡，2支付宝 */
    private String type;
    /** 1默认账户 */
    private String state;
    /** 卡号或支付宝账号 */
    private String bank;
    /** 银行名称 */
    private String name_bank;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public String getBank() {
        return bank;
    }

    public String getName_bank() {
        return name_bank;
    }
}
