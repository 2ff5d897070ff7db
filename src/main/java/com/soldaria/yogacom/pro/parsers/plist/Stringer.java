/*
 * Wraps one StringBuilder for reuse: newBuilder clears it in place and returns that same instance
 * rather than a fresh builder.
 */
package com.soldaria.yogacom.pro.parsers.plist;

public class Stringer {

    private StringBuilder builder;

    public Stringer() {
        builder = new StringBuilder();
    }

    public Stringer(String val) {
        builder = new StringBuilder(val);
    }

    public StringBuilder newBuilder() {
        builder.setLength(0);
        return builder;
    }

    public StringBuilder getBuilder(){
        return builder;
    }
}
