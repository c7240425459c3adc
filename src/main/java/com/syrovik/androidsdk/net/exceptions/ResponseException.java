package com.syrovik.androidsdk.net.exceptions;

import java.io.IOException;

/**
 * The server answered with a status outside 2xx.
 */
public class ResponseException extends IOException {

    private final int code;

    public ResponseException(int code, String message) {
        super(code + " " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
