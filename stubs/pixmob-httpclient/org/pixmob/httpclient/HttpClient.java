/*
 * Stand-in for the pixmob httpclient library (org.pixmob.httpclient), which no registry here
 * serves. Written from its only caller, Manager/HttpConnectionManager: only the members it calls.
 */
package org.pixmob.httpclient;

import android.content.Context;

public class HttpClient {

    public HttpClient(Context context) {
    }

    public HttpRequestBuilder get(String url) {
        return new HttpRequestBuilder("GET", url);
    }

    public HttpRequestBuilder post(String url) {
        return new HttpRequestBuilder("POST", url);
    }
}
