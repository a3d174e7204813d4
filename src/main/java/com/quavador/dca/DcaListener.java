/*
 * Failure contract for OkHttp requests: onError carries an HTTP code and body, onFailure an I/O
 * exception.
 */
package com.quavador.dca;

import java.io.IOException;

public interface DcaListener {
    void onError(int code, String msg);

    void onFailure(IOException e);
}
