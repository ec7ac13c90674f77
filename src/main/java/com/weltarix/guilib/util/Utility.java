package com.weltarix.guilib.util;

public class Utility {

    /**
     * Prints the line to standard error.
     */
    public static void serr(String s) {
        System.err.println(s);
    }
}
