/*
 * An element of the withdrawal history: the month label as sent, and that month's withdrawals in
 * server order.
 */
package com.ralbevex.bean;

import java.util.List;

/**
 * The withdrawals of one month.
 */
public class MonthsBillBean {
    private String months;
    private List<MonthBill> list;

    public String getMonths() {
        return months;
    }

    public List<MonthBill> getList() {
        return list;
    }
}
