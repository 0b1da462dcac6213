/*
 * Small working replacement for the JSON-RPC client library DeviceRegister uses, which no
 * registry serves: JSON-RPC 2.0 calls with named params, POSTed over HttpURLConnection.
 */
package org.alexd.jsonrpc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class JSONRPCClient {

    public enum Versions {
        VERSION_2
    }

    private final String url;
    private int connectionTimeout;
    private int soTimeout;
    private int lastId;

    /**
     * The version argument is ignored in this stub, which always sends JSON-RPC 2.0 requests,
     * whereas the library uses it to choose the protocol version.
     */
    public static JSONRPCClient create(String url, Versions version) {
        return new JSONRPCClient(url);
    }

    private JSONRPCClient(String url) {
        this.url = url;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /** The answer's result, or null when it is not an object. */
    public synchronized JSONObject callJSONObject(String method, JSONObject params) throws JSONRPCException {
        try {
            JSONObject request = new JSONObject().put("jsonrpc", "2.0").put("method", method)
                    .put("params", params).put("id", ++lastId);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(soTimeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new JSONRPCException("HTTP status " + status + " from " + url);
            }
            JSONObject answer;
            try (InputStream in = connection.getInputStream()) {
                answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (!answer.isNull("error")) {
                throw new JSONRPCException(answer.get("error").toString());
            }
            return answer.optJSONObject("result");
        } catch (IOException | JSONException e) {
            throw new JSONRPCException("JSON-RPC call " + method + " failed: " + e, e);
        }
    }
}
