/*
 * An immutable name and value pair; both are fixed in the constructor, and neither is checked for
 * null.
 */
package com.elravo.fzmobile.fzsecurity;

/**
 * A named request field.
 */
public class KeyValuePair {
    private final String name;
    private final String value;

    public KeyValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
