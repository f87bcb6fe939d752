package com.qn.device.listener;

/**
 * 接口调用结果，code 为 CheckStatus 的码
 */
public interface QNResultCallback {
    /**
     * 0 (CheckStatus.OK) means success; any other value is one of CheckStatus's error codes.
     */
    void onResult(int code, String msg);
}
