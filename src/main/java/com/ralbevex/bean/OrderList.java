package com.ralbevex.bean;

import java.util.List;

/**
 * One page of orders. total counts all orders of the query, not just this page.
 */
public class OrderList {
    private List<Order> list;
    private int total;

    public List<Order> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }
}
