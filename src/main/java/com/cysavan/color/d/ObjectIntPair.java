/*
 * Pairs any object with an int code. Both are fixed at construction and exposed only through
 * getters.
 */
package com.cysavan.color.d;

public class ObjectIntPair {

    private Object payload;
    private int code;

    public ObjectIntPair(Object payload, int code) {
        this.payload = payload;
        this.code = code;
    }

    public Object getPayload() {
        return payload;
    }

    public int getCode() {
        return code;
    }

}
