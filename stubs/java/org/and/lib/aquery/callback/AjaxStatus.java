// Stand-in for the and-lib request status: the HTTP code, or -1 when no response was read.
package org.and.lib.aquery.callback;

public class AjaxStatus {
    private final int code;

    public AjaxStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
