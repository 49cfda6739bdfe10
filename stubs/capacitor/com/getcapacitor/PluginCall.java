/*
 * Stand-in for Capacitor's PluginCall (com.getcapacitor): the published Capacitor Android library
 * needs androidx libraries that no reachable registry serves. It holds the JSON data of one web
 * call and records the first resolve or reject, which is what the web side's promise would get.
 */
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private boolean settled;
    private JSObject result;
    private String errorMessage;
    private String errorCode;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        if (settled) return;
        settled = true;
        result = value;
    }

    public void reject(String message, String code) {
        if (settled) return;
        settled = true;
        errorMessage = message;
        errorCode = code;
    }

    public void reject(String message, Exception exception) {
        reject(message, (String) null);
    }

    public boolean isSettled() {
        return settled;
    }

    /** What the call resolved with, or null while pending or when it rejected. */
    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        if (!settled) return "pending";
        return result != null ? "resolved " + result : "rejected [" + errorCode + "] " + errorMessage;
    }
}
