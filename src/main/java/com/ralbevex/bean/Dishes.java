package com.ralbevex.bean;

import java.io.Serializable;

/**
 * One goods row of the home list, with the name of its category.
 */
public class Dishes implements Serializable {
    private String gname;
    private String price;
    private String unit;
    /** 分类名 */
    private String name;

    public String getGname() {
        return gname;
    }

    public String getPrice() {
        return price;
    }

    public String getUnit() {
        return unit;
    }

    public String getName() {
        return name;
    }
}
