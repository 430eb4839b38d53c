/*
 * Holds a single result that arrives later. resolve or reject settles it under the object's lock,
 * and callbacks still waiting are copied out and then called after the lock is released. A
 * callback registered after settling is answered at once, on the thread that registers it.
 */
package io.belriza;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that is known later. Each registered callback is called once: at once when the future
 * is already settled, else when it settles. Only the first resolve or reject counts.
 */
public class AsyncFuture<T> {
    private final List<Promise<T>> waiting = new ArrayList<>();
    private boolean settled;
    private T value;
    private Throwable error;

    /**
     * Settles before returning, so every callback registered later runs immediately.
     */
    public static <T> AsyncFuture<T> resolved(T value) {
        AsyncFuture<T> future = new AsyncFuture<>();
        future.resolve(value);
        return future;
    }

    /**
     * A callback added while unsettled runs later, on whichever thread settles the future.
     */
    public void registerPromiseCallback(Promise<T> callback) {
        synchronized (this) {
            if (!settled) {
                waiting.add(callback);
                return;
            }
        }
        deliver(callback);
    }

    public void resolve(T result) {
        settle(result, null);
    }

    public void reject(Throwable throwable) {
        settle(null, throwable);
    }

    private void settle(T result, Throwable throwable) {
        List<Promise<T>> callbacks;
        synchronized (this) {
            // A second resolve or reject stops here, so resolve(a) followed by reject(e) still
            // delivers a.
            if (settled) {
                return;
            }
            settled = true;
            value = result;
            error = throwable;
            // Copying and clearing inside the lock while calling outside it means callbacks never
            // run while this lock is held.
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Promise<T> callback : callbacks) {
            deliver(callback);
        }
    }

    private void deliver(Promise<T> callback) {
        // A non-null error means failure. A resolve with null is still success and delivers null.
        if (error != null) {
            callback.reject(error);
        } else {
            callback.resolve(value);
        }
    }
}
