package com.daltalin.swipe.model;

public class HttpLink {
    public static String update = "http://update.example/energy/update.json";
}
