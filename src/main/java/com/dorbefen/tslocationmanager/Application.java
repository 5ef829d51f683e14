package com.dorbefen.tslocationmanager;

/**
 * The library's hidden strings pass through here. Nothing is decoded in this build:
 * both methods hand back what they are given.
 */
public class Application {

    /**
     * Returns the same string as decode for every input.
     */
    public static String deobfuscate(String value) {
        return decode(value);
    }

    public static String decode(String value) {
        return value;
    }
}
