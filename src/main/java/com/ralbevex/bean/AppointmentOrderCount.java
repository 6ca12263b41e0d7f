/*
 * Holds a single int order total, which reads 0 until the setter is called.
 */
package com.ralbevex.bean;

public class AppointmentOrderCount {

    private int orderTotal;

    public int getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(int orderTotal) {
        this.orderTotal = orderTotal;
    }
}
