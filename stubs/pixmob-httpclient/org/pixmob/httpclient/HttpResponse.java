/*
 * Stand-in for the pixmob httpclient library (org.pixmob.httpclient), which no registry here
 * serves. Written from its only caller, Manager/HttpConnectionManager: the body is already read
 * when the response is handed back.
 */
package org.pixmob.httpclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HttpResponse {

    private final int statusCode;
    private final String contentCharset;
    private final InputStream payload;

    HttpResponse(int statusCode, String contentCharset, byte[] body) {
        this.statusCode = statusCode;
        this.contentCharset = contentCharset;
        this.payload = new ByteArrayInputStream(body);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The charset named by the Content-Type header, or null. */
    public String getContentCharset() {
        return contentCharset;
    }

    public InputStream getPayload() {
        return payload;
    }
}
