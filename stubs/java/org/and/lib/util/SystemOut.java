// Stand-in for the and-lib console log.
package org.and.lib.util;

public class SystemOut {

    public static void print(String msg) {
        System.out.println(msg);
    }
}
