/*
 * Callback contract for an asynchronous result of type T, or an exception on failure.
 */
package com.alveno.nim.utils.callback;

public interface HttpCallbackModelListener<T>{

     void onFinish(T json);
     void onError(Exception e);
}
