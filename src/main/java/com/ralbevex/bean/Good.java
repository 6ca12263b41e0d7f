package com.ralbevex.bean;

import java.io.Serializable;

/**
 * One goods line of an order. Serializable, because orders travel in an Intent.
 */
public class Good implements Serializable {
    private String gname;
    private String amount;
    private String unit;
    private String price;

    public String getGname() {
        return gname;
    }

    public String getAmount() {
        return amount;
    }

    public String getUnit() {
        return unit;
    }

    public String getPrice() {
        return price;
    }
}
