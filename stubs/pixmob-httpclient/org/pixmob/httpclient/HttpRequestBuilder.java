/*
 * Stand-in for the pixmob httpclient library (org.pixmob.httpclient), which no registry here
 * serves. Written from its only caller, Manager/HttpConnectionManager. One request over
 * java.net.HttpURLConnection: GET sends the params in the query string; POST sends them as an
 * application/x-www-form-urlencoded body, or, when content(...) was given, sends those bytes as
 * the body and the params in the query string.
 */
package org.pixmob.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequestBuilder {

    private final String method;
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] content;
    private String contentType;
    private File toFile;

    HttpRequestBuilder(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public HttpRequestBuilder params(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public HttpRequestBuilder header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpRequestBuilder content(byte[] data, String mimeType) {
        content = data;
        contentType = mimeType;
        return this;
    }

    /** The response body is written to this file. */
    public HttpRequestBuilder to(File file) {
        toFile = file;
        return this;
    }

    public HttpResponse execute() throws HttpClientException {
        HttpURLConnection connection = null;
        try {
            String query = encode(params);
            boolean paramsInBody = "POST".equals(method) && content == null;
            String target = url;
            if (!paramsInBody && !query.isEmpty())
                target = url + (url.contains("?") ? "&" : "?") + query;

            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> h : headers.entrySet())
                connection.setRequestProperty(h.getKey(), h.getValue());

            if ("POST".equals(method)) {
                byte[] body = paramsInBody ? query.getBytes("UTF-8") : content;
                connection.setRequestProperty("Content-Type", paramsInBody
                        ? "application/x-www-form-urlencoded; charset=UTF-8" : contentType);
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }

            int statusCode = connection.getResponseCode();
            InputStream is = (statusCode >= 200 && statusCode < 300)
                    ? connection.getInputStream() : connection.getErrorStream();
            byte[] body = readAll(is);

            if (toFile != null) {
                // a download that the server refuses leaves no file
                if (statusCode < 200 || statusCode >= 300)
                    throw new HttpClientException("Error " + statusCode + " al descargar " + url, null);
                FileOutputStream fos = new FileOutputStream(toFile);
                fos.write(body);
                fos.close();
            }
            return new HttpResponse(statusCode, charsetOf(connection.getContentType()), body);
        } catch (IOException e) {
            throw new HttpClientException("Error de conexión con " + url + ": " + e.getMessage(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (is == null) return bos.toByteArray();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) bos.write(buffer, 0, read);
        is.close();
        return bos.toByteArray();
    }

    private static String charsetOf(String contentType) {
        if (contentType == null) return null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("charset="))
                return part.substring("charset=".length()).replace("\"", "").trim();
        }
        return null;
    }
}
