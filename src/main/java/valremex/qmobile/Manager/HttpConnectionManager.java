/*
 * Sends requests to server endpoints named in app configuration and returns each reply body as a
 * string, or writes it to a file. Every public method reads an endpoint URL and a query template
 * through TelephonyUtils. HttpParametersManager turns the template into a parameter map, and one
 * private executor then runs a GET, a form POST or a content POST. POST calls carry the bearer
 * token stored in shared preferences under "Token". When a reply contains "Acceso no autorizado",
 * the query and upload paths log in again with the stored credentials and retry once. Most
 * failures come back as strings starting with "Error>>" or "Error >>" rather than as exceptions.
 */
package valremex.qmobile.Manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.pixmob.httpclient.HttpClient;
import org.pixmob.httpclient.HttpClientException;
import org.pixmob.httpclient.HttpRequestBuilder;
import org.pixmob.httpclient.HttpResponse;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Objects.UploadFileActionEntry;
import valremex.qmobile.R;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.ImageUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class HttpConnectionManager {

    /**
     * Every method uses get() on this reference directly, so the manager may only be used while
     * the context it was built with is still alive.
     */
    private final WeakReference<Context> contextWeakReference;
    private final HttpClient httpClient;
    private final DatabaseFactory databaseFactory;

    public HttpConnectionManager(Context context) {
        contextWeakReference = new WeakReference<>(context);
        // One client is built per manager and shared by all the requests that manager sends.
        httpClient = new HttpClient(contextWeakReference.get());
        databaseFactory = new DatabaseFactory(context);
    }

    /**
     * Lets the request builder stream the GET body straight into the file. Any exception from
     * execute is caught and printed, so a failure shows up as false rather than as a thrown
     * exception.
     */
    public boolean downloadFile(String url, Map<String, String> postParameters
            , File fileToDownload) throws HttpClientException, IOException {
        Boolean fileCreated = false;
        // The Exception is built only to carry the log text into LogUtils and is never thrown.
        LogUtils.Log(contextWeakReference.get(), new Exception("Inicio " + fileToDownload.getName())
                , "downloadFile ", LogUtils.Level.DEBUG, true, true);
        HttpRequestBuilder httpRequestBuilder = httpClient.get(url);
        // A null map sends the bare URL with no query parameters.
        if (postParameters != null) httpRequestBuilder.params(postParameters);
        try {
            httpRequestBuilder.to(fileToDownload).execute();
            fileCreated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.Log(contextWeakReference.get(), new Exception("Fin " + fileCreated.toString()
                + " " + fileToDownload.getName()), "downloadFile ", LogUtils.Level.DEBUG, true, true);
        return fileCreated;
    }

    /**
     * Copies the payload into the file itself instead of using to(). An HttpClientException from
     * execute propagates to the caller, but an IOException during the copy is caught and gives
     * false.
     */
    private boolean executeDownloadFile(String url, Map<String, String> postParameters
            , File fileToDownload) throws HttpClientException {
        Boolean fileCreated = false;
        LogUtils.Log(contextWeakReference.get(), new Exception("Inicio")
                , "executeDownloadFile ", LogUtils.Level.DEBUG, true, true);
        HttpRequestBuilder httpRequestBuilder = httpClient.get(url);
        if (postParameters != null) httpRequestBuilder.params(postParameters);
        HttpResponse response = httpRequestBuilder.execute();
        if (response != null) {
            FileOutputStream fos = null;
            InputStream is = null;
            try {

                fos = new FileOutputStream(fileToDownload);
                is = response.getPayload();

                // The buffer is reused for every read, and only the filled part is written. For
                // example, a 250000-byte body is written as 100000, then 100000, then 50000 bytes.
                final byte[] b = new byte[100000];
                int read;
                while ((read = is.read(b)) != -1) {
                    fos.write(b, 0, read);
                }
                // fileCreated becomes true only after every byte has been written and flushed.
                fos.flush();
                fileCreated = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtils.Log(contextWeakReference.get(), new Exception("Fin " + fileCreated.toString()),
                "executeDownloadFile ", LogUtils.Level.DEBUG, true, true);
        return fileCreated;
    }

    /**
     * Returns "" when there is no response or the read fails. Unlike the POST path, it does not
     * check the status code, so the body of any status is returned.
     */
    private String executeGetConnection(String url, Map<String, String> parameter)
            throws HttpClientException {
        LogUtils.Log(contextWeakReference.get(), new Exception("Inicio")
                , "executeGetConnection ", LogUtils.Level.DEBUG, true, true);
        HttpRequestBuilder httpRequestBuilder = httpClient.get(url);
        if (parameter != null) httpRequestBuilder.params(parameter);
        HttpResponse response = httpRequestBuilder.execute();
        String responseFromServer = "";
        if (response != null) {
            String encoding = "UTF-8";
            if (response.getContentCharset() != null) encoding = response.getContentCharset();
            try {
                // hasNext waits for the body; available() only tells what is already buffered
                Scanner sc = new Scanner(response.getPayload(), encoding);
                // The "\\A" pattern matches only at the start of input, so the first next()
                // returns the whole remaining body as one token. A non-empty body therefore loops
                // once, and an empty body leaves "".
                sc.useDelimiter("\\A");
                while (sc.hasNext()) {
                    responseFromServer = sc.next();
                }
                // Scanner keeps read errors to itself. Rethrowing here sends them to the catch,
                // where they are only printed, so whatever text was already read is still
                // returned.
                if (sc.ioException() != null) throw sc.ioException();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.Log(contextWeakReference.get(), new Exception("Fin " + responseFromServer),
                "executeGetConnection ", LogUtils.Level.DEBUG, true, true);
        return responseFromServer;
    }

    public String getExecQueryHttpResult(String Operation, String Paramaters, String ParamatersType
            , String valores, String SPName, String SPType) {
        // Posts to "SynchronizerUrl" with parameters built from the "URLBuilder" template. The
        // method returns "" when that template is missing or empty.
        String res = "";
        try {
            String URL = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "SynchronizerUrl");
            String sURLBuilder = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "URLBuilder");
            if (sURLBuilder != null && !sURLBuilder.isEmpty()) {
                HashMap<String, String> keysAndValues = HttpParametersManager.getExecuteQuery(contextWeakReference.get()
                        , databaseFactory, Operation, Paramaters, ParamatersType, valores, SPName
                        , SPType, sURLBuilder);
                res = executePostConnection(URL, keysAndValues);
                // A connection failure is only logged; the error text itself still goes back to
                // the caller.
                if (res.contains("No se pudo establecer la conexión al servidor")) {
                    LogUtils.Log(contextWeakReference.get(), new Exception("No se pudo establecer " +
                                    "la conexión al servidor")
                            , "getExecQueryHttpResult ", LogUtils.Level.ERROR, true, true);
                }
                // Exactly one retry is made. On "OK" the same map is posted again, and that post
                // picks up the renewed token because executePostConnection reads the preferences
                // on every call. Any other re-login reply becomes the result.
                if (res.contains("Acceso no autorizado")) {
                    String result = getNewToken();
                    if (result == "OK") res = executePostConnection(URL, keysAndValues);
                    else res = result;

                    // The dialog is raised only when the re-login reply itself is unauthorized,
                    // not when the retried post is.
                    if (result.contains("Acceso no autorizado")) {
                        String msg = contextWeakReference.get().getResources().getString(R.string.ErrorConnectivity);
                        String contactarA = contextWeakReference.get().getResources().getString(R.string.ErrorVersionCaduca);
                        MessageUtils.ShowErrorConnectivity(contextWeakReference.get(), msg, contactarA);
                    }
                }
                keysAndValues.clear();
            }
        } catch (HttpClientException e) {
            e.printStackTrace();
            res = "Error>> " + e.getMessage();
        }
        return res;
    }

    public String getExecQueryHttpResultLogin(String Operation, String Paramaters, String ParamatersType
            , String valores, String SPName, String SPType) {
        // Follows the same path as getExecQueryHttpResult but has no token renewal, so an
        // unauthorized reply is returned unchanged.
        String res = "";
        try {
            String URL = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "SynchronizerUrl");
            String sURLBuilder = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "URLBuilder");
            if (sURLBuilder != null && !sURLBuilder.isEmpty()) {
                HashMap<String, String> keysAndValues = HttpParametersManager.getExecuteQuery(contextWeakReference.get()
                        , databaseFactory, Operation, Paramaters, ParamatersType, valores, SPName
                        , SPType, sURLBuilder);
                res = executePostConnection(URL, keysAndValues);
                keysAndValues.clear();
            }
        } catch (HttpClientException e) {
            e.printStackTrace();
            res = "Error>> " + e.getMessage();
        }
        return res;
    }

    public String getExecuteLogin(String sUser, String sPassword) {
        // The template here is fixed in code rather than read from config. #usrn#, #usrp# and #pr#
        // are filled with the user, the password and the project name. Because the map has the key
        // "usrp", executePostConnection masks it in its logs.
        String res = "";
        try {
            String URL = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "SynchronizerUrl");
            String sURLBuilder = "Service=Authentication&oper=DoLoginMobile&usrn=#usrn#&usrp=#usrp#&pr=#pr#";
            if (!sURLBuilder.isEmpty()) {
                HashMap<String, String> keysAndValues = HttpParametersManager
                        .getAuthenticationParameters(contextWeakReference.get(), databaseFactory
                                , sUser, sPassword, sURLBuilder);
                res = executePostConnection(URL, keysAndValues);
                keysAndValues.clear();
            }
        } catch (HttpClientException e) {
            e.printStackTrace();
            res = "Error>> " + e.getMessage();
        }
        return res;
    }

    /**
     * Metodo para generalizar llamanda de metodos
     */
    public String getServiceHttpResult(String URLURLKey, String URLBuilderKey, String Operation
            , String Parameters) {
        // Both the URL and the template come from config keys chosen by the caller. The template
        // is filled with the operation, the parameters, the format "JSON" and the project name,
        // and then sent as a GET.
        String res = "";
        try {
            String URL = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , URLURLKey);
            String sURLBuilder = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , URLBuilderKey);
            if (sURLBuilder != null && !sURLBuilder.isEmpty()) {
                HashMap<String, String> keysAndValues = HttpParametersManager
                        .getAuthenticationParameters(contextWeakReference.get(), databaseFactory
                                , Operation, Parameters, "JSON", sURLBuilder);
                // Returns straight from the GET, without an Authorization header and without
                // clearing the map.
                return executeGetConnection(URL, keysAndValues);
            }
        } catch (HttpClientException e) {
            e.printStackTrace();
            res = "Error>> " + e.getMessage();
        }
        return res;
    }

    public String getFileDownloadResult(String operacion, String nombreArchivo) {
        // Sends a GET to "DownloadFileUrl" and returns the body as text; downloadImageFile writes
        // the same kind of request to disk instead.
        String res = "";
        try {
            String URL = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "DownloadFileUrl");
            String sURLBuilder = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "FileDownloadBuilder");
            if (sURLBuilder != null && !sURLBuilder.isEmpty()) {
                HashMap<String, String> keysAndValues = HttpParametersManager.getDownloadFileParameters(contextWeakReference.get()
                        , databaseFactory, operacion, nombreArchivo, sURLBuilder);
                res = executeGetConnection(URL, keysAndValues);
                keysAndValues.clear();
            }
        } catch (HttpClientException e) {
            e.printStackTrace();
            res = "Error>> " + e.getMessage();
        }
        return res;
    }

    /**
     * Returns the body only for status 200. A null response or any other status gives "Error >> No
     * se pudo establecer la conexión al servidor. StatusCode: " followed by the code, for example
     * 401. The callers' "Acceso no autorizado" check can therefore only match text inside a 200
     * reply.
     */
    private String executePostConnection(String url, Map<String, String> parameter)
            throws HttpClientException {
        String responseFromServer = "";
        // the user password is not written to the log
        Map<String, String> loggedParameter = new HashMap<>(parameter);
        if (loggedParameter.containsKey("usrp")) loggedParameter.put("usrp", "***");
        String parameters = loggedParameter.toString();
        LogUtils.Log(contextWeakReference.get(), new Exception("Inicio " + parameters)
                , "executePostConnection ", LogUtils.Level.DEBUG, true, true);

        // The token is read fresh on each call, so a token saved by getNewToken is used by the
        // retry. With no stored token, the header is "Bearer " with an empty value.
        SharedPreferences sharedPreferences  = contextWeakReference.get().getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE);
        String sToken = "";
        String sTokenKey = "Token";
        if (sharedPreferences.contains(sTokenKey)) {
            sToken = sharedPreferences.getString(sTokenKey, "");
        }
        HttpRequestBuilder httpRequestBuilder = httpClient.post(url);
        // These headers ask any cache between the app and the server not to reuse an earlier
        // reply.
        httpRequestBuilder.header("cache-control", "no-cache");
        httpRequestBuilder.header("pragma", "no-cache");
        httpRequestBuilder.header("Authorization", "Bearer " +sToken);
        if (parameter != null) httpRequestBuilder.params(parameter);
        HttpResponse response = httpRequestBuilder.execute();

        if (response != null && response.getStatusCode() == 200) {
            String encoding = "UTF-8";
            if (response.getContentCharset() != null) encoding = response.getContentCharset();
            try {
                // hasNext waits for the body; available() only tells what is already buffered
                Scanner sc = new Scanner(response.getPayload(), encoding);
                sc.useDelimiter("\\A");
                while (sc.hasNext()) {
                    responseFromServer = sc.next();
                }
                if (sc.ioException() != null) throw sc.ioException();
            } catch (IOException e) {
                e.printStackTrace();
                responseFromServer = "Error >> " + e.getMessage();
            }
        } else
            responseFromServer = "Error >> No se pudo establecer la conexión al servidor. StatusCode: "
                    + ((response == null) ? "NULL" : (response.getStatusCode()));

        // the login reply carries the token and the password: it is not written to the log either
        LogUtils.Log(contextWeakReference.get(), new Exception("Fin " + (loggedParameter.containsKey("usrp") ? "***" : responseFromServer) + " " + parameters)
                , "executePostConnection ", LogUtils.Level.DEBUG, true, true);
        return responseFromServer;
    }

    /**
     * Logs in again with the stored Login and Password. Only the success text "Usuario guardado en
     * la base" maps to "OK"; any other reply is passed back unchanged so the callers can return or
     * inspect it.
     */
    private String getNewToken() {
        String appLogin = TelephonyUtils.getUserInfo(databaseFactory, "Login");
        String appPassword = TelephonyUtils.getUserInfo(databaseFactory, "Password");
        // The stored user logs in again: its row and the new token are saved as at first login.
        String res = TelephonyUtils.getNewLoginData(contextWeakReference.get(), databaseFactory, appLogin, appPassword);
        return res.equals("Usuario guardado en la base") ? "OK" : res;
    }

    /**
     * This is a checked exception. Java rejects a catch of a checked exception that its try block
     * cannot throw, so some call inside executePostConnectionMultipart's try declares it.
     */
    public static class FileTooBigException extends Exception {

        public FileTooBigException() {
            super();
        }

        public FileTooBigException(String message) {
            super(message);
        }

        public FileTooBigException(String message, Throwable cause) {
            super(message, cause);
        }

        public FileTooBigException(Throwable cause) {
            super(cause);
        }
    }

    public String getHttpUploadFileResult(UploadFileActionEntry entry, File fileToSend) {
        String res = "";
        // Uploads through the same flow as getExecQueryHttpResult, including the single
        // token-renewal retry, but uses the "UploadFileUrl" and "FileUploadBuilder" config keys
        // and the content POST.
        try {
            String URL = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "UploadFileUrl");
            String sURLBuilder = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "FileUploadBuilder");
            if (sURLBuilder != null && !sURLBuilder.isEmpty()) {
                HashMap<String, String> keysAndValues = HttpParametersManager.getUploadFileActionParameters(contextWeakReference.get()
                        , databaseFactory, entry, sURLBuilder);
                res = executePostConnectionMultipart(URL, keysAndValues, fileToSend);
                if (res.contains("No se pudo establecer la conexión al servidor")) {
                    LogUtils.Log(contextWeakReference.get(), new Exception("No se pudo establecer " +
                                    "la conexión al servidor")
                            , "getExecQueryHttpResult ", LogUtils.Level.ERROR, true, true);
                }
                if (res.contains("Acceso no autorizado")) {
                    String result = getNewToken();
                    if (result == "OK") res = executePostConnectionMultipart(URL, keysAndValues, fileToSend);
                    else res = result;

                    if (result.contains("Acceso no autorizado")) {
                        String msg = contextWeakReference.get().getResources().getString(R.string.ErrorConnectivity);
                        String contactarA = contextWeakReference.get().getResources().getString(R.string.ErrorVersionCaduca);
                        MessageUtils.ShowErrorConnectivity(contextWeakReference.get(), msg, contactarA);
                    }
                }
                keysAndValues.clear();
            }
        } catch (HttpClientException e) {
            // Client exceptions are logged at ERROR level under "EnvioEvidencia" as well as
            // returned as "Error>> " text.
            LogUtils.Log(contextWeakReference.get(), e, "EnvioEvidencia", LogUtils.Level.ERROR, true,true);
            res = "Error>> " + e.getMessage();
        }
        return res;
    }

    private String executePostConnectionMultipart(String url, HashMap<String, String> parameter
            , File fileToSend) throws HttpClientException {
        // A null file sends no request and returns "". This path sets no cache headers and checks
        // no status code. parameter must not be null because toString is called before any check.
        String responseFromServer = "";
        String parameters = parameter.toString();
        try {
            String encoding;
            LogUtils.Log(contextWeakReference.get(), new Exception("Inicio " + parameters)
                    , "executePostConnectionMultipart ", LogUtils.Level.DEBUG, true, true);
            if (fileToSend != null) {

                HttpRequestBuilder httpRequestBuilder = httpClient.post(url);
                SharedPreferences sharedPreferences  = contextWeakReference.get().getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE);
                String sToken= "";
                String sTokenKey = "Token";
                if(sharedPreferences.contains(sTokenKey)) {
                    sToken = sharedPreferences.getString(sTokenKey, "");
                }
                httpRequestBuilder.header("Authorization", "Bearer " + sToken);
                if (parameter != null) httpRequestBuilder.params(parameter);
                // The whole file is loaded into memory before sending, so memory use grows with
                // the file size.
                byte[] contenidoFicheroEnBytes = ImageUtils.getArrayBytesFromFile(fileToSend);
                final String mimeType = TelephonyUtils.getMimeType(fileToSend.getAbsolutePath());
                // The file bytes become the request content, tagged with the MIME type derived
                // from the file path.
                httpRequestBuilder.content(contenidoFicheroEnBytes, mimeType);
                HttpResponse response = httpRequestBuilder.execute();
                encoding = "UTF-8";
                if (response != null) {
                    if (response.getContentCharset() != null) encoding = response.getContentCharset();

                    // hasNext waits for the body; available() only tells what is already buffered
                    Scanner sc = new Scanner(response.getPayload(), encoding);
                    sc.useDelimiter("\\A");
                    while (sc.hasNext()) {
                        responseFromServer = sc.next();
                    }
                    if (sc.ioException() != null) throw sc.ioException();
                }
            }
        } catch (FileTooBigException e) {
            e.printStackTrace();
            LogUtils.Log(contextWeakReference.get(), e, "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
            responseFromServer = "Error>> El archivo es demasiado grande";
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.Log(contextWeakReference.get(), e, "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
            responseFromServer = "Error>> Error de lectura/escritura";
        }
        LogUtils.Log(contextWeakReference.get(), new Exception("Fin " + responseFromServer + " " + parameters)
                , "executePostConnectionMultipart ", LogUtils.Level.DEBUG, true, true);
        return responseFromServer;
    }

    /**
     * Uses the same config keys as getFileDownloadResult but writes the body to pathFile. It
     * returns true only when downloadFile reports the file was written; any exception, including
     * one from the config lookups, gives false.
     */
    public boolean downloadImageFile(String operacion, String nombreArchivo, File pathFile) {
        try {
            String URL = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "DownloadFileUrl");
            String sURLBuilder = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory
                    , "FileDownloadBuilder");
            if (sURLBuilder != null && !sURLBuilder.isEmpty()) {
                HashMap<String, String> keysAndValues = HttpParametersManager
                        .getDownloadFileParameters(contextWeakReference.get(), databaseFactory, operacion
                                , nombreArchivo, sURLBuilder);
                if (downloadFile(URL, keysAndValues, pathFile)) {
                    keysAndValues.clear();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
