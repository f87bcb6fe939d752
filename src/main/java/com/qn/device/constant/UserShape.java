/*
 * The codes are fixed in the constructor calls, from SHAPE_NONE 0 to SHAPE_PLIM 4.
 */
package com.qn.device.constant;

/**
 * 用户体型
 */
public enum UserShape {
    SHAPE_NONE(0), SHAPE_SLIM(1), SHAPE_NORMAL(2), SHAPE_STRONG(3), SHAPE_PLIM(4);

    private final int code;

    UserShape(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
