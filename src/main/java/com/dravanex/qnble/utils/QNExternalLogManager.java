/*
 * A process-wide holder for the one listener that QNLogUtils.logAndWrite passes its lines to.
 */
package com.dravanex.qnble.utils;

/**
 * 持有外部日志监听，QNLogUtils 写出的日志交给它
 */
public class QNExternalLogManager {

    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();

    /**
     * Null means no listener; setting null stops the forwarding.
     */
    private QNExternalLogListener qnExternalLogListener;

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    public QNExternalLogListener getQnExternalLogListener() {
        return qnExternalLogListener;
    }

    public void setQnExternalLogListener(QNExternalLogListener qnExternalLogListener) {
        this.qnExternalLogListener = qnExternalLogListener;
    }
}
