package com.ralbevex.bean;

/**
 * One withdrawal. A name_bank of null or "null" means the money went to Alipay.
 */
public class MonthBill {
    private String ctime;
    private String name_bank;
    private String bank;
    private String money;

    public String getCtime() {
        return ctime;
    }

    public String getName_bank() {
        return name_bank;
    }

    public String getBank() {
        return bank;
    }

    public String getMoney() {
        return money;
    }
}
