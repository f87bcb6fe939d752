package com.dortano.multicriteriasdk.utils;

/**
 * The answer of the SDK's authentication server: a code (0 when the app is authorised) and a message.
 */
public class AuthStatus {

    private final int code;
    private final String msg;

    /**
     * Both values are set once here and never change.
     */
    public AuthStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
