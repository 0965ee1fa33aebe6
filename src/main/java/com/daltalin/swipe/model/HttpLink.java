package com.daltalin.swipe.model;

public class HttpLink {
    /**
     * Read by HttpModel.requestUpdate as the update-check address.
     */
    public static String update = "https://update.example/energy/update.json";
}
