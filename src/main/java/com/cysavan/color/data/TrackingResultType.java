/*
 * Plain tracking-result record: an int status, the detected Component and an object id.
 */
package com.cysavan.color.data;

public class TrackingResultType {
    public int m_status;
    public Component m_self;
    public int m_objectID;
}
