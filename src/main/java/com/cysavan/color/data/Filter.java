/*
 * Holds a single client_id string that can be read either through its public field or its
 * accessors.
 */
package com.cysavan.color.data;

public class Filter {
    public String client_id;

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }


}
