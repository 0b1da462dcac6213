/*
 * Reports this device's push registration, unregistration and location to a JSON-RPC server. Each
 * call runs on a new background thread, so callers return at once. Registration and unregistration
 * share one cached client behind the synchronized makeRequest, while position reports build a
 * fresh client per call. The ID is saved under deviceRegistrationID only after a non-null
 * registration reply, removed on every unregistration attempt, and required before a position is
 * sent. Unregistration and position results go out as an UPDATE_UI broadcast carrying one of the
 * status codes below.
 */
package org.oblarel.gaoexpresstowingservices.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import org.oblarel.gaoexpresstowingservices.R;
import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods to register the device with our server
 * registration will be called by C2DMReceiver.onRegistered(...)
 *
 */

public class DeviceRegister {
    private static final String TAG = "DeviceRegistrar";
    /**
     * Used as both the connect timeout and the socket read timeout, 3 * 1000 = 3000 ms, for every
     * client this class creates.
     */
    public static final int REGISTRATION_TIMEOUT = 3 * 1000; // ms
    private static final String REGISTER_PATH = "/pm_api/c2dm_registration";
    private static final String UNREGISTER_PATH = "/pm_api/c2dm_unregistration";
    private static final String LOCATION_PATH ="/pm_api/positions_c2dm/";

    public static final String SERVICE_URL = "http://appmaker.example";
    public static final String SENDER_ID = "sender@appmaker.example";

    /**
     * Extra key of the status code in the UI update broadcast.
     */
    public static final String STATUS_EXTRA = "Status";

    /**
     * Status code used for 'registered' status message
     */
    public static final int REGISTERED_STATUS = 1;
    /**
     * Status code used for 'error' status message
     */
    public static final int AUTH_ERROR_STATUS = 2;
    /**
     * Status code used for 'unregistered' status message
     */
    public static final int UNREGISTERED_STATUS = 3;
    /**
     * Status code used for 'any error' status message
     */
    public static final int ERROR_STATUS = 4;

    /**
     * Cached client for registration and unregistration, read and replaced only on the
     * synchronized makeRequest path.
     */
    private static
    JSONRPCClient mHttpClient;
    /**
     * URL the cached client was built for; maybeCreateHttpClient compares against it to decide
     * whether to rebuild.
     */
    private static String mHttpClientUrl;



    /**
     * Sends the registration ID on a new thread and returns at once; failures are only logged and
     * leave any previously stored ID in place.
     */
    public static void registerWithServer(final Context context, final String deviceRegistrationID) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {


                try {


                    JSONObject res = makeRequest(context, deviceRegistrationID, getC2DMUrl(context, REGISTER_PATH));
                    Log.d(TAG, "registerWithServer null resp: " + res);
                    // A null reply counts as failure, so the ID is saved only when the server
                    // answered with an object.
                    if (null != res) {
                        //after successful registration with Google C2DM server save new registration ID to the BO
                        SharedPreferences settings = Prefs.get(context);
                        SharedPreferences.Editor editor = settings.edit();

                        editor.putString("deviceRegistrationID", deviceRegistrationID);
                        // commit writes synchronously, which blocks only this background thread.
                        editor.commit();

                        
                        Log.d(TAG, "registerWithServer !null resp: " + res.toString());

                    } else {
                        Log.w(TAG, "Registration error");
                    }

                } catch (JSONRPCException e) {
                    e.printStackTrace();
                    Log.w(TAG, "Registration error " + e.getMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "Registration JSON error " + e.getMessage());
                    e.printStackTrace();
                }

            }
        });


        thread.start();
    }

    /**
     * Runs on a new thread. Whatever the server replies, the stored ID and account name are
     * cleared and an UNREGISTERED_STATUS broadcast follows.
     */
    public static void unregisterWithServer(final Context context, final String deviceRegistrationID) {


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Intent updateUIIntent = new Intent("com.google.ctp.UPDATE_UI");
                try {

                    JSONObject res = makeRequest(context, deviceRegistrationID, getC2DMUrl(context, UNREGISTER_PATH));

                    // A null reply is only logged; the finally block below still clears the local
                    // state.
                    if (null == res) {
                        Log.w(TAG, "Unregistration error");
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Unregistration error " + e.getMessage());
                } finally {
                    //clear registration ID
                    SharedPreferences settings = Prefs.get(context);
                    SharedPreferences.Editor editor = settings.edit();

                    editor.remove("deviceRegistrationID");
                    editor.remove("accountName");
                    editor.commit();

                    // Set in finally so the status extra is present even after an exception.
                    updateUIIntent.putExtra(STATUS_EXTRA, UNREGISTERED_STATUS);
                }
                // Sent after the finally block, so it goes out both on success and after any
                // caught exception.
                context.sendBroadcast(updateUIIntent);
            }
        });
        thread.start();
    }

    /**
     * Sends a longitude and latitude pair for the registered device on a new thread. It broadcasts
     * REGISTERED_STATUS on a non-null reply and ERROR_STATUS on a null reply, an RPC failure or a
     * missing ID.
     */
    public static void sendPosition(final Context context, final Double lon, final Double lat){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Intent updateUIIntent = new Intent("com.google.ctp.UPDATE_UI");
                try {
                    //get c2dm token
                    SharedPreferences settings = Prefs.get(context);
                    String registrationId = settings.getString("deviceRegistrationID", null);

                    // Without an ID stored by a confirmed registration, no request is made; the
                    // exception is caught below and reported as ERROR_STATUS.
                    if(null==registrationId){
                        throw new IllegalStateException("Device haven't proceed server registration yet");
                    }

                    // Coordinates are sent as Double.toString text; for example, 12.5 becomes
                    // "12.5".
                    JSONObject res = makePositionRequest(context, registrationId, lon.toString(), lat.toString());

                    if (null != res) {
                        updateUIIntent.putExtra(STATUS_EXTRA, REGISTERED_STATUS);
                        Log.i(TAG, res.optString("message"));
                        Log.d(TAG, "responce: " + res.toString());
                    } else {
                        Log.e(TAG, "Send position error");
                        updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    }
                    context.sendBroadcast(updateUIIntent);

                } catch (JSONRPCException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Send position error "+e.getMessage());
                    updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    context.sendBroadcast(updateUIIntent);
                } catch (JSONException e) {
                    Log.e(TAG, "Send position JSON error " + e.getMessage());
                    e.printStackTrace();
                } catch (IllegalStateException e){
                    e.printStackTrace();
                    Log.e(TAG, "Send position error " + e.getMessage());
                    updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    context.sendBroadcast(updateUIIntent);
                }
            }
        });
        thread.start();
    }
    /**
     * Issue a JSON-RPC request to the server.
     *
     * /pm_api/c2dm_registration or /pm_api/c2dm_unregistration
     */
    private static synchronized JSONObject makeRequest(Context context, String deviceRegistrationID, String urlPath)  throws JSONRPCException, JSONException {

            // Registration and unregistration send the same fields and the same "register" method
            // name; only the URL differs.
            JSONObject params = new JSONObject();
            params.put("registration_id", deviceRegistrationID);
            params.put("viewuid", context.getString(R.string.viewuid));
            // ANDROID_ID may be null, and in that case the udid field is left out.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(null != deviceId){
                params.put("udid", deviceId);
            }

            // Must run before the call, because it replaces the cached client when urlPath
            // changes, for example from the registration URL to the unregistration URL.
            maybeCreateHttpClient(context, urlPath);
            // Being synchronized on the class keeps two threads from rebuilding or using the
            // shared client at the same time.
            return mHttpClient.callJSONObject("register", params);

    }

    /**
     * Unlike makeRequest, this method is not synchronized and uses its own client, so it shares no
     * state with registration calls.
     */
    private static JSONObject makePositionRequest(Context context, String deviceRegistrationID, String lon, String lat) throws JSONRPCException, JSONException {

        JSONObject params = new JSONObject();
        params.put("registration_id", deviceRegistrationID);
        params.put("latitude", lat);
        params.put("longitude", lon);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(null != deviceId){
            params.put("udid", deviceId);
        }

        JSONRPCClient httpClient = JSONRPCClient.create(DeviceRegister.SERVICE_URL + LOCATION_PATH, JSONRPCClient.Versions.VERSION_2);

        httpClient.setConnectionTimeout(REGISTRATION_TIMEOUT);
        httpClient.setSoTimeout(REGISTRATION_TIMEOUT);

        return httpClient.callJSONObject("new_position", params);
    }

    /**
     * Create HttpClient if it is absent or urlPath is different.
     */
    private static void maybeCreateHttpClient(Context context, String urlPath) {
        // Rebuilds only on first use or when the URL changes; repeated calls to the same URL reuse
        // one client.
        if (null == mHttpClient || !urlPath.equals(mHttpClientUrl)){
            mHttpClient = JSONRPCClient.create(urlPath, JSONRPCClient.Versions.VERSION_2);
            mHttpClientUrl = urlPath;

            mHttpClient.setConnectionTimeout(REGISTRATION_TIMEOUT);
            mHttpClient.setSoTimeout(REGISTRATION_TIMEOUT);

        }

    }

    private static String getC2DMUrl(Context context, String regPath){
        // Builds the URL from SERVICE_URL followed by the given path, used as a format string with
        // the viewuid resource as its argument.
        return String.format(SERVICE_URL + regPath, context.getString(R.string.viewuid));
    }
}
