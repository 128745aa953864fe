/*
 * One plain class here; the library reports failures through nested subclasses of this exception.
 */
package com.parse;

/**
 * Stands in for the LiveQuery client's exception (the LiveQuery client library is not served):
 * a LiveQuery connection or subscription failed.
 */
public class LiveQueryException extends Exception {

    LiveQueryException(String message) {
        super(message);
    }

    LiveQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
