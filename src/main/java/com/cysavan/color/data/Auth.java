/*
 * Holds the auth section's expire and keepalive values as strings. Apis reads both behind a null
 * check on the section.
 */
package com.cysavan.color.data;

public class Auth {
    private String expire;
    private String keepalive;

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(String keepalive) {
        this.keepalive = keepalive;
    }
}
