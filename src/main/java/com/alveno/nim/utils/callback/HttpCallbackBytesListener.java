/*
 * Callback contract for an asynchronous result delivered as raw bytes, or an exception on failure.
 */
package com.alveno.nim.utils.callback;

public interface HttpCallbackBytesListener {
     void onFinish(byte[] json);
     void onError(Exception e);
}
