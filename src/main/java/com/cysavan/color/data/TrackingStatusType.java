package com.cysavan.color.data;

/**
 * Tracking states, each carrying an int code from -1 to 2. value() returns the code, and
 * valueOf(int) maps a code back to its state.
 */
public enum TrackingStatusType {
    TRACKING_RESET_FAILED(-1), TRACKING_SUCCEED(0), TRACKING_LOST(1), TRACKING_OUTOFBOUNDARY(2);

    private int value = 0;

    private TrackingStatusType(int value) { // 必须是private的，否则编译错误
        this.value = value;
    }

    /**
     * This overloads the built-in valueOf(String), so both forms exist. valueOf(1) returns
     * TRACKING_LOST, and any code outside -1 to 2, such as 5, returns null, so callers must check
     * for null.
     */
    public static TrackingStatusType valueOf(int value) { // 手写的从int到enum的转换函数
        switch (value) {
            case -1:
                return TRACKING_RESET_FAILED;
            case 0:
                return TRACKING_SUCCEED;
            case 1:
                return TRACKING_LOST;
            case 2:
                return TRACKING_OUTOFBOUNDARY;
            default:
                return null;
        }
    }

    public int value() {
        return this.value;
    }
}
