/*
 * Wraps one String that is set at construction and can only be read afterwards.
 */
package com.cysavan.color.d;

public class StringHolder {

    private String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
