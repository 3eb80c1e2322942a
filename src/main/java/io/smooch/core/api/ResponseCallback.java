/*
 * Callback receiving a single result of type T.
 */
package io.smooch.core.api;

public interface ResponseCallback<T> {
    void onResult(T response);
}
