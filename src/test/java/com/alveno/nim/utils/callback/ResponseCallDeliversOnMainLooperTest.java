/*
 * Checks that a ResponseCall built on the app context hands a success and a failure, both raised
 * on a worker thread, to its listener on the main thread. The worker reports 42 and then an
 * exception, and it is joined before any check. Nothing reaches the listener until the main looper
 * is idled. After that the listener has the result as its text and the very same exception object,
 * each delivered on the main looper's thread.
 */
package com.alveno.nim.utils.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResponseCallDeliversOnMainLooperTest {

    @Test
    public void successAndFailureFromWorkerReachListenerOnMainLooper() throws Exception {
        List<String> finished = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        ResponseCall<Object> call = new ResponseCall<>(RuntimeEnvironment.getApplication(),
                new HttpCallbackStringListener() {
                    @Override
                    public void onFinish(String json) {
                        finished.add(json);
                        threads.add(Thread.currentThread());
                    }

                    @Override
                    public void onError(Exception e) {
                        errors.add(e);
                        threads.add(Thread.currentThread());
                    }
                });
        Exception failure = new IllegalStateException("refused");
        Thread worker = new Thread(() -> {
            call.doSuccess(42);
            call.doFail(failure);
        });
        worker.start();
        worker.join();
        // Nothing has arrived once the worker has ended, so both results were posted to the main
        // looper rather than run on the worker.
        assertEquals(0, finished.size());

        shadowOf(Looper.getMainLooper()).idle();

        // The Integer 42 arrives as the text "42".
        assertEquals(List.of("42"), finished);
        assertEquals(1, errors.size());
        assertSame(failure, errors.get(0));
        for (Thread t : threads) {
            assertSame(Looper.getMainLooper().getThread(), t);
        }
    }
}
