/*
 * Stand-in for the app's JSON-RPC server (DeviceRegister.SERVICE_URL), which can't be had: a
 * small server on loopback that keeps the push registrations and the positions reported for them.
 * The app reaches it through the JVM's http.proxyHost/http.proxyPort pointed at its port.
 */
package example.appmaker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppServer {

    /** Each known registration_id with the params it registered with, and its last position. */
    public final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    private final HttpServer server;

    private static final String INVALID_REQUEST =
            "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32600,\"message\":\"Invalid Request\"}}";

    /** Starts on a free loopback port. */
    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("app server stand-in: " + path + " " + body);
        String answer;
        try {
            answer = answer(path, new JSONObject(body)).toString();
        } catch (JSONException e) {
            answer = INVALID_REQUEST;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
        switch (path + " " + request.optString("method")) {
            case "/pm_api/c2dm_registration register": {
                JSONObject params = request.getJSONObject("params");
                registrations.put(params.getString("registration_id"), params);
                return answer.put("result", new JSONObject().put("message", "registered"));
            }
            case "/pm_api/c2dm_unregistration register":
                registrations.remove(request.getJSONObject("params").getString("registration_id"));
                return answer.put("result", new JSONObject().put("message", "unregistered"));
            case "/pm_api/positions_c2dm/ new_position": {
                JSONObject params = request.getJSONObject("params");
                JSONObject known = registrations.get(params.getString("registration_id"));
                if (known == null) {
                    return answer.put("error", error(-32602, "unknown registration_id"));
                }
                known.put("latitude", params.get("latitude")).put("longitude", params.get("longitude"));
                return answer.put("result", new JSONObject().put("message", "position saved"));
            }
            default:
                return answer.put("error", error(-32601, "Method not found"));
        }
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}
