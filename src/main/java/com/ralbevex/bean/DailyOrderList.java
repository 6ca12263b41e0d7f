package com.ralbevex.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of orders grouped by month. total counts the month groups.
 */
public class DailyOrderList {
    @SerializedName("list")
    private List<MonthsOrderBean> monthsOrderBeans;
    private int total;

    public List<MonthsOrderBean> getMonthsOrderBeans() {
        return monthsOrderBeans;
    }

    public int getTotal() {
        return total;
    }
}
