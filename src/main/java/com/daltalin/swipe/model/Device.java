/*
 * Immutable pair of a shoe's name and address, set once by the constructor; nothing here checks
 * either value.
 */
package com.daltalin.swipe.model;

/**
 * A chosen shoe: its advertised name and its MAC address.
 */
public class Device {
    private String name;
    private String address;

    public Device(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
