/*
 * Talks to a cloud REST service over HTTPS and to a log upload library, and stores authentication
 * and version results in MemeState. sendGet and sendPost build the URL, send the request, parse a
 * JSON body on success and dispatch to a ResponseHandler, whose status-code lists decide between
 * success, auth error and other failure. authenticateApp posts client credentials and, on success
 * or failure, chains into authenticateSdk, which then calls saveAuthResult to persist the outcome.
 * Later GETs build their Authorization header from getDeviceId and getDeviceSerial, the values
 * authenticateApp sets, so they depend on it having run first. Each request runs in an AsyncTask,
 * and handler callbacks run on that worker thread.
 */
package com.velnotor.meme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import bolts.Continuation;
import bolts.Task;

import com.rallalin.meme.library4cloud.LogRegistrar;
import com.rallalin.meme.library4cloud.common.exception.Library4CloudException;
import com.rallalin.meme.library4cloud.request.MEMEJsonLogRequest;
import com.rallalin.meme.library4cloud.request.MEMEJsonLogResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API wrapper class of MEME SDK.
 * This class is for internal use only. Methods are not able to be called from outside of MEME SDK.
 */
final class MemeApi {

    /**
     * Returns false when there is no active network; otherwise returns whether that network
     * reports itself connected. It does not contact the server.
     */
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(ni != null) {
            return ni.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Adds each entry as a percent-encoded query parameter; HashMap iteration order is
     * unspecified, so parameter order can differ between calls. Null params yields just the base
     * URL plus path.
     */
    private static String buildUrl(String path, HashMap<String, String> params) {
        String baseUrl = "https://cloud-api.example/v1/";
        Uri.Builder builder = Uri.parse(baseUrl + path).buildUpon();

        if(params != null) {
            for(Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();){
                Map.Entry<String, String> entry = it.next();
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return builder.build().toString();
    }

    private static void applyHeaders(HttpsURLConnection connection, HashMap<String, String> headers) {
        if(headers != null) {
            for(Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();){
                Map.Entry<String, String> entry = it.next();
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Blocks the calling thread, which is why every caller wraps it in an AsyncTask. On a default
     * success code (200 or 201) the body is read in 1024-byte chunks and parsed as one JSON object
     * before onSuccess. An IOException or JSONException is only printed, and then no handler
     * callback runs at all.
     */
    private static void sendGet(String path, HashMap<String, String> params,
                                HashMap<String, String> headers, ResponseHandler handler) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection)new URL(buildUrl(path, params)).openConnection();

            // Headers must be set before connect; a null map sends none.
            applyHeaders(connection, headers);
            connection.connect();

            if(handler.isSuccess(connection.getResponseCode())) {
                InputStream is = connection.getInputStream();
                StringBuffer bufferStr = new StringBuffer();

                while(true) {
                    byte buffer[] = new byte[1024];
                    int byteReadCount = is.read(buffer);
                    if(byteReadCount <= 0) {
                        break;
                    }
                    buffer = Arrays.copyOfRange(buffer, 0, byteReadCount);
                    bufferStr.append(new String(buffer, "utf-8"));
                }

                JSONObject json = new JSONObject(bufferStr.toString());
                if(null != handler) {
                    handler.onSuccess(json);
                }

            } else if(handler.isAuthError(connection.getResponseCode())) {
                MemeLog.logDebug("API failed with auth error");
                // Both flags are cleared before onFailure runs, so the handler sees them false and
                // may set them again, as authenticateSdk's onFailure does.
                MemeState.setAppAuthorized(false);
                MemeState.setSdkAuthorized(false);
                if(null != handler) {
                    handler.onFailure(connection.getResponseCode());
                }
            } else {
                MemeLog.logDebug("API failed with other error");
                if(null != handler) {
                    handler.onFailure(connection.getResponseCode());
                }
            }

        } catch(MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the parameters as a form body instead of a query string by splitting buildUrl's result
     * at '?'. For example, "…/oauth/token?grant_type=client_credentials" gives the request URL
     * "…/oauth/token" and the body "grant_type=client_credentials". Uri.Builder has already
     * percent-encoded the values, which fits the form content type.
     */
    private static void sendPost(String path, HashMap<String, String> params,
                                 HashMap<String, String> headers, ResponseHandler handler) {
        try {
            String[] url = buildUrl(path, params).split("\\?");
            HttpsURLConnection connection = (HttpsURLConnection)new URL(url[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            // With no params there is no '?', the split yields a single element, and an empty body
            // is posted.
            if(url.length == 2) {
                os.write(url[1].getBytes());
            }

            os.flush();
            os.close();

            // Status handling and body reading work as in sendGet, including clearing both
            // authorized flags on an auth error.
            if(handler.isSuccess(connection.getResponseCode())) {
                InputStream is = connection.getInputStream();
                StringBuffer bufferStr = new StringBuffer();

                while (true) {
                    byte buffer[] = new byte[1024];
                    int byteReadCount = is.read(buffer);
                    if (byteReadCount <= 0) {
                        break;
                    }
                    buffer = Arrays.copyOfRange(buffer, 0, byteReadCount);
                    bufferStr.append(new String(buffer, "utf-8"));
                }

                JSONObject json = new JSONObject(bufferStr.toString());
                if(null != handler) {
                    handler.onSuccess(json);
                }

            } else if(handler.isAuthError(connection.getResponseCode())) {
                MemeLog.logDebug("API failed with auth error");
                MemeState.setAppAuthorized(false);
                MemeState.setSdkAuthorized(false);
                if(null != handler) {
                    handler.onFailure(connection.getResponseCode());
                }
            } else {
                MemeLog.logDebug("API failed with other error");
                if(null != handler) {
                    handler.onFailure(connection.getResponseCode());
                }
            }

        } catch(MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when offline, leaving authorization state untouched. Otherwise it posts
     * client_credentials built from the device name and address, and on success passes token_type
     * to setDeviceId and access_token to setDeviceSerial. Either callback then starts
     * authenticateSdk, so the chain reaches saveAuthResult unless the request throws.
     */
    static void authenticateApp(Context context) {
        if(!isNetworkAvailable(context)) {
            return;
        }

        // API Parameter
        ResponseHandler handler = new ResponseHandler() {
            @Override
            void onSuccess(JSONObject jsonObject) {
                try {
                    MemeLog.logDebug("App Auth Successful");
                    // A missing key throws JSONException, which marks the app unauthorized, but
                    // authenticateSdk still runs after the catch.
                    MemeState.setDeviceId(jsonObject.getString("token_type"));
                    MemeState.setDeviceSerial(jsonObject.getString("access_token"));
                    MemeState.setAppAuthorized(true);

                } catch (JSONException e) {
                    MemeLog.logDebug("App Auth Failed");
                    MemeState.setAppAuthorized(false);
                    e.printStackTrace();
                }

                // In next step, authenticate API to check SDK status.
                authenticateSdk();
            }

            @Override
            void onFailure(int statusCode) {
                MemeLog.logDebug("App Auth Failed");

                MemeState.setAppAuthorized(false);

                // In next step, authenticate API to check SDK status.
                authenticateSdk();
            }
        };

        // Http Request
        new AsyncTask<ResponseHandler, String, String>() {
            @Override
            protected String doInBackground(ResponseHandler... params) {
                String path = "oauth/token";
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("grant_type", "client_credentials");
                p.put("client_id", MemeState.getDeviceName());
                p.put("client_secret", MemeState.getDeviceAddress());

                // params[0] is the handler passed to execute below.
                sendPost(path, p, null, params[0]);
                return null;
            }
        }.execute(handler);
    }

    /**
     * Requests the status of this SDK version with the Authorization header built from the token
     * values stored by authenticateApp; dots in the version are percent-encoded, so "1.3.0"
     * becomes "1%2E3%2E0" in the path.
     */
    private static void authenticateSdk() {
        // API Parameters
        ResponseHandler handler = new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    MemeLog.logDebug("SDK Auth Successful");
                    // Either key missing throws before setSdkAuthorized(true), so a partial body
                    // counts as an SDK auth failure.
                    if (jsonObject.getBoolean("latest_version_exists")) {
                        MemeLog.logDebug("SDK latest version exists");
                    }
                    if (jsonObject.getBoolean("requires_update")) {
                        MemeLog.logDebug("SDK requires update");
                    }
                    MemeState.setSdkAuthorized(true);
                    MemeState.setFirmwareUpdateNeeded(jsonObject.getBoolean("requires_update"));
                    MemeState.setVerboseMode(jsonObject.getBoolean("latest_version_exists"));
                } catch (JSONException e) {
                    MemeLog.logDebug("SDK Auth Failed");
                    MemeState.setSdkAuthorized(false);
                }
                saveAuthResult();
            }

            @Override
            public void onFailure(int statusCode) {
                MemeLog.logDebug("SDK Auth Failed");
                // A 404 counts as authorized. Because 404 is not an auth error code, sendGet did
                // not clear the flags; 400, 401 and 403 arrive here with both flags already
                // cleared.
                if(statusCode == 404) {
                    MemeState.setSdkAuthorized(true);
                } else {
                    MemeState.setSdkAuthorized(false);
                }
                saveAuthResult();
            }
        };

        // Http Request
        new AsyncTask<ResponseHandler, String, String>() {
            @Override
            protected String doInBackground(ResponseHandler... params) {
                String path = "sdks/android/" + "1.3.0".replaceAll("\\.", "%2E");
                HashMap<String, String> h = new HashMap<String, String>();
                h.put("Authorization", MemeState.getDeviceId() + " " + MemeState.getDeviceSerial());
                h.put("Accept", "application/json");

                sendGet(path, null, h, params[0]);
                return null;
            }
        }.execute(handler);
    }

    /**
     * Stores the outcome for the current device name in the database and mirrors it into
     * MemeState; the decision rests only on whether MemeState.getAuthStatus equals MEME_OK.
     */
    private static void saveAuthResult() {
        if(MemeState.getAuthStatus() == MemeStatus.MEME_OK) {
            MemeDatabaseHelper.getInstance().setAuthenticated(MemeState.getDeviceName(), true);
            MemeState.setAuthenticated(true);
        } else {
            MemeDatabaseHelper.getInstance().setAuthenticated(MemeState.getDeviceName(), false);
            MemeState.setAuthenticated(false);
        }
    }

    /**
     * Queries a path built from the model number and firmware version, with dots encoded as %2E,
     * so firmware "1.2" becomes "1%2E2". Failure leaves the version flags unchanged, though
     * sendGet still clears authorization on an auth error code.
     */
    static void checkLatestVersion(Context context) {
        if(!isNetworkAvailable(context)) {
            return;
        }

        ResponseHandler handle = new ResponseHandler() {
            @Override
            void onSuccess(JSONObject jsonObject) {
                try {
                    MemeState.setVerboseMode(jsonObject.getBoolean("latest_version_exists"));
                    MemeState.setFirmwareUpdateNeeded(jsonObject.getBoolean("requires_update"));
                    // if a device requires update, it is marked unauthenticated to enforce
                    // re-authentication.
                    if(MemeState.isFirmwareUpdateNeeded()){
                        MemeState.setAuthenticated(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            void onFailure(int statusCode) {

            }
        };

        // Http Request
        new AsyncTask<ResponseHandler, String, String>() {
            @Override
            protected String doInBackground(ResponseHandler... params) {
                String path = "meme/" + MemeState.getModelNo() + "/" + MemeState.getFwVersion().replaceAll("\\.", "%2E");
                HashMap<String, String> h = new HashMap<String, String>();
                h.put("Authorization", MemeState.getDeviceId() + " " + MemeState.getDeviceSerial());
                h.put("Accept", "application/json");

                sendGet(path, null, h, params[0]);
                return null;
            }
        }.execute(handle);
    }

    /**
     * Fills a log request with OS, address, firmware, hardware and model details plus the data as
     * JSON, and hands it to LogRegistrar, which returns a Bolts Task. The method returns before
     * the upload finishes; the continuation only logs the result status or the error.
     */
    static void uploadData(String bluetoothAddress, MemeStandardData data) {

        final MEMEJsonLogRequest logRequest = new MEMEJsonLogRequest();
        logRequest.setOsVersion(Build.VERSION.SDK_INT + "");
        logRequest.setMacAddress(bluetoothAddress);
        logRequest.setDeviceFwVersion(MemeState.getFwVersion());
        logRequest.setDeviceHwVersion(String.valueOf(MemeState.getHwVersion()));
        logRequest.setModelType(MemeState.getModelNo());

        // convert MemeStandardData to json string
        logRequest.setJsonLog(MemeDataDecoder.MemeStandardDataJson.toJson(data));

        LogRegistrar.registerLog(logRequest)
                .continueWith(new Continuation<MEMEJsonLogResult, Void>() {
                    @Override
                    public Void then(Task<MEMEJsonLogResult> task) {
                        if (task.getError() == null) {
                            MEMEJsonLogResult result = task.getResult();
                            MemeLog.logDebug(String.format("status = %s", result.getStatus()));
                        } else {
                            // In case of an error
                            final Library4CloudException error = (Library4CloudException) task.getError();
                            MemeLog.logDebug(String.format("error = %s, errorDescription = %s", error.getError(), error.getErrorDescription()));
                        }
                        return null;
                    }
                });
    }

    /**
     * Unlike the other requests, the caller supplies the handler here and no network check is
     * made. Its callbacks run on the AsyncTask worker thread, so any UI work inside them has to be
     * posted to the main thread.
     */
    static void fetchFocusAverages(final ResponseHandler responseHandler) {
        new AsyncTask<ResponseHandler, String, String>() {
            @Override
            protected String doInBackground(ResponseHandler... params) {
                String path = "users/me/focus_averages";
                HashMap<String, String> h = new HashMap<String, String>();
                h.put("Authorization", MemeState.getDeviceId() + " " + MemeState.getDeviceSerial());
                h.put("Accept", "application/json");

                sendGet(path, null, h, params[0]);
                return null;
            }
        }.execute(responseHandler);
    }

    /**
     * Callback contract for sendGet and sendPost; subclasses may override the code lists to change
     * which statuses count as success or auth error. Codes in neither list, such as 404 or 500,
     * still reach onFailure with their status.
     */
    abstract static class ResponseHandler {

        // These methods should be overridden when using filter response from API.
        int[] successCodes() {
            return new int[] { 200, 201 };
        }

        int[] authErrorCodes() {
            return new int[] { 400, 401, 403 };
        }

        /**
         * Linear scan of successCodes; with the defaults, 201 matches and 204 does not.
         */
        boolean isSuccess(int code) {
            for(int n : successCodes()) {
                if(n == code) {
                    return true;
                }
            }
            return false;
        }

        boolean isAuthError(int code) {
            for(int n : authErrorCodes()) {
                if(n == code) {
                    return true;
                }
            }
            return false;
        }

        /**
         * onSuccess receives the parsed body only for success codes; onFailure receives the raw
         * HTTP status.
         */
        abstract void onSuccess(JSONObject jsonObject);
        abstract void onFailure(int statusCode);
    }
}
