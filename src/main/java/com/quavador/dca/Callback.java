/*
 * Asynchronous result contract: onSuccess receives the value, onError a numeric code and a
 * message.
 */
package com.quavador.dca;

public interface Callback<T> {
    void onSuccess(T result);

    void onError(int code, String errorMsg);
}
