/*
 * Serializable holder of a market id and a name, both plain strings that stay null until set; its
 * id field is named marketidid, unlike Market's marketid.
 */
package com.ralbevex.bean;

import java.io.Serializable;

public class ItemMarket implements Serializable {
    private String marketidid;
    private String ename;

    public String getMarketidid() {
        return marketidid;
    }

    public void setMarketidid(String marketidid) {
        this.marketidid = marketidid;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }
}
