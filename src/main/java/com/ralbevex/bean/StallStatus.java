/*
 * Server payload holding the stall's open or closed status as an int.
 */
package com.ralbevex.bean;

public class StallStatus {
    /** 0营业中，1已打烊 */
    private int status;

    public int getStatus() {
        return status;
    }
}
