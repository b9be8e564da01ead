/*
 * Mutable name and value string pair with plain accessors; both fields start out null.
 */
package com.welderex.element2;

public class NamedValue {

    String name;
    String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
