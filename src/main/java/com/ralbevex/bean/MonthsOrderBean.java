/*
 * An element of DailyOrderList's list: the month label as sent, and that month's orders.
 */
package com.ralbevex.bean;

import java.util.List;

/**
 * The orders of one month.
 */
public class MonthsOrderBean {
    private String months;
    private List<TodayOrder> list;

    public String getMonths() {
        return months;
    }

    public List<TodayOrder> getList() {
        return list;
    }
}
