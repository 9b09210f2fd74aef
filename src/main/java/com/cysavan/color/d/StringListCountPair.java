/*
 * Pairs a string list with a separate count. The count is stored as given, not derived from the
 * list's size, and the list is kept by reference.
 */
package com.cysavan.color.d;

import java.util.ArrayList;

public class StringListCountPair {
    private ArrayList<String> list;
    private int count;

    public StringListCountPair(ArrayList<String> list, int count) {
        this.list = list;
        this.count = count;
    }

    public ArrayList<String> getList() {
        return list;
    }

    public int getCount() {
        return count;
    }
}
