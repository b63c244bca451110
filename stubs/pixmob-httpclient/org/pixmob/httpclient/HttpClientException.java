/*
 * Stand-in for the pixmob httpclient library (org.pixmob.httpclient), which no registry here
 * serves. Written from its only caller, Manager/HttpConnectionManager: thrown when the
 * connection fails.
 */
package org.pixmob.httpclient;

public class HttpClientException extends Exception {

    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
