/*
 * Hands a result or an exception from any thread to a listener on the main thread. Each
 * constructor builds a Handler on the context's main looper whose handleMessage routes by
 * Message.what, 0 to onFinish and 1 to onError; doSuccess and doFail are the only senders. The
 * constructor chosen fixes how the success object is read, so what doSuccess gets must match it.
 */
package com.alveno.nim.utils.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ResponseCall<T> {

    Handler mHandler;

    public ResponseCall(Context act, HttpCallbackModelListener<T> listener) {
        mHandler = new Handler(act.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    listener.onFinish((T)msg.obj);

                } else if (msg.what == 1) {
                    listener.onError((Exception)msg.obj);
                }
            }
        };
    }

    public ResponseCall(Context act, HttpCallbackBytesListener listener) {
        mHandler = new Handler(act.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    // The object given to doSuccess must be a byte[], else this cast throws
                    // ClassCastException on the main thread.
                    listener.onFinish((byte[]) msg.obj);

                } else if (msg.what == 1) {
                    listener.onError((Exception) msg.obj);
                }

            }
        };
    }

    public ResponseCall(Context act, HttpCallbackStringListener listener) {
        mHandler = new Handler(act.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    // A null result reaches here as a null obj and toString throws
                    // NullPointerException; any other object is passed as its toString text.
                    listener.onFinish(msg.obj.toString());

                } else if (msg.what == 1) {
                    listener.onError((Exception) msg.obj);
                }

            }
        };
    }



    public void doSuccess(T rspResult) {
        Message message = Message.obtain();
        message.obj = rspResult;
        message.what = 0;
        mHandler.sendMessage(message);
    }


    public void doFail(Exception e) {
        Message message = Message.obtain();
        message.obj = e;
        message.what = 1;
        mHandler.sendMessage(message);
    }

}
