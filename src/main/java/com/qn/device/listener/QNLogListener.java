/*
 * Each call hands over one log entry as a plain string.
 */
package com.qn.device.listener;

/**
 * 接收SDK写出的日志
 */
public interface QNLogListener {
    void onLog(String log);
}
