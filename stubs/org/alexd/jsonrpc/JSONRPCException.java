/*
 * Part of the small working replacement for the JSON-RPC client library DeviceRegister uses,
 * which no registry serves: a failed call.
 */
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

    public JSONRPCException(String message) {
        super(message);
    }

    public JSONRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
