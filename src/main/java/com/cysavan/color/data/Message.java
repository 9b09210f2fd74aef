/*
 * Holds the message section's single detail value. Apis reads it through getGet_message_detail
 * behind a null check.
 */
package com.cysavan.color.data;

public class Message {
    private String get_message_detail;

    public String getGet_message_detail() {
        return get_message_detail;
    }

    public void setGet_message_detail(String get_message_detail) {
        this.get_message_detail = get_message_detail;
    }

}
