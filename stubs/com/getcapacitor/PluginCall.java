// Stand-in for Capacitor's PluginCall (see README.md): one call from the web layer, its JSON data and outcome.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final JSONObject data;
    private boolean resolved;
    private String errorMessage;

    public PluginCall(JSONObject data) {
        this.data = data;
    }

    /** The string under that key, or null when it is missing or not a string. */
    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolved = true;
    }

    public void reject(String message, Exception error) {
        errorMessage = message;
    }

    public boolean isResolved() {
        return resolved;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
