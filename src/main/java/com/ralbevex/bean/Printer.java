package com.ralbevex.bean;

import android.bluetooth.BluetoothDevice;

/**
 * A saved Bluetooth printer, kept as JSON, so it holds only the address and the name shown for it.
 */
public class Printer {
    private String address;
    private String aliasName;

    public Printer() {
    }

    /**
     * The alias starts as the device's own name.
     */
    public Printer(BluetoothDevice device) {
        this.address = device.getAddress();
        this.aliasName = device.getName();
    }

    public String getAddress() {
        return address;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }
}
