/*
 * Callback contract for an asynchronous result delivered as a String, or an exception on failure.
 */
package com.alveno.nim.utils.callback;

public interface HttpCallbackStringListener{

     void onFinish(String json);
     void onError(Exception e);
}
