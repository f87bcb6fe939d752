/*
 * Static SDK logging: log, error and companyLog write to logcat only while logging is enabled.
 * logAndWrite also passes each line to the external listener, whether or not logcat output is on.
 */
package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * SDK 的日志：log 与 error 只写到系统日志（可关闭），logAndWrite 另外把每一行交给外部日志监听
 */
public class QNLogUtils {

    private static final String TAG = "QNSDK";

    /**
     * Off by default, so nothing reaches logcat until setLogEnable(true) is called.
     */
    private static boolean logEnable = false;

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (logEnable) {
            // String.valueOf turns a null message into "null" instead of failing.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        if (logEnable) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * 内部数据日志，各段拼接后记录
     */
    public static void companyLog(String tag, String... msgs) {
        StringBuilder sb = new StringBuilder();
        for (String msg : msgs) {
            sb.append(msg);
        }
        // Goes through log, so it is silent while logging is off. A null piece is appended as
        // "null".
        log(tag, sb.toString());
    }

    public static void logAndWrite(String msg) {
        logAndWrite(TAG, msg);
    }

    /**
     * 记录日志，并把 "tag:msg" 交给外部日志监听
     */
    public static void logAndWrite(String tag, String msg) {
        log(tag, msg);
        QNExternalLogListener listener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if (listener != null) {
            // Reached even when logging is off, so the listener still gets every line.
            listener.onExternalLog(tag + ":" + msg);
        }
    }

    /**
     * 字节数组转大写十六进制，字节之间以空格分隔，null 为空串
     */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // The & 0xFF turns a negative byte into 0–255. For example, {0x0A, -1} gives "0A FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
