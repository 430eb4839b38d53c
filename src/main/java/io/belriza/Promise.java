/*
 * Pair of outcomes that AsyncFuture calls: exactly one of them, once per registration.
 */
package io.belriza;

/**
 * Told once with the value of an AsyncFuture, or with why it failed.
 */
public interface Promise<T> {
    void resolve(T result);

    void reject(Throwable throwable);
}
