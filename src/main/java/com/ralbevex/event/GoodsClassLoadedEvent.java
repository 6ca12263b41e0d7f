/*
 * Holds a list of Category objects as a mutable event payload; the constructor and setter keep the
 * given list reference as is, with no copy or null check.
 */
package com.ralbevex.event;

import com.ralbevex.bean.Category;

import java.util.List;

public class GoodsClassLoadedEvent {
    private List<Category> goodsClassList;

    public GoodsClassLoadedEvent(List<Category> goodsClassList) {
        this.goodsClassList = goodsClassList;
    }

    public List<Category> getGoodsClassList() {
        return goodsClassList;
    }

    public void setGoodsClassList(List<Category> goodsClassList) {
        this.goodsClassList = goodsClassList;
    }
}
