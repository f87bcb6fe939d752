package com.dravanex.qnble.utils;

/**
 * 接收SDK通过 QNLogUtils.logAndWrite 写出的每一行日志
 */
public interface QNExternalLogListener {
    /**
     * Gets each line as "tag:msg", even while system logging is off.
     */
    void onExternalLog(String log);

    /** 保存日志文件的最大个数 */
    int maxFileSave();
}
