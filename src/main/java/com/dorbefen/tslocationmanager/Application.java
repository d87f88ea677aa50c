package com.dorbefen.tslocationmanager;

/**
 * Hidden strings of the library. Each method hands its argument back unchanged.
 */
public class Application {
    public static String yeIzHFIjC(String value) {
        return value;
    }

    public static String decodeString(String value) {
        return value;
    }

    public static String decryptString(String value) {
        return value;
    }
}
