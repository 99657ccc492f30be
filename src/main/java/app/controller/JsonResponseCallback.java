/*
 * Both outcomes are empty defaults, so a subclass overrides only what it handles. An error that is
 * not overridden is lost, because DeviceClient falls back to the controller only when the callback
 * is null.
 */
package app.controller;

import org.json.JSONException;

import app.util.ServerEvent;

/**
 * Receives a DeviceClient reply, off the UI thread: onSuccess with the whole reply JSON (its
 * result under "body"), or onError with the failure and the server's errors as a JSON array text.
 */
public abstract class JsonResponseCallback {

    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
    }

    public void onError(ApiResponse response, Object errors, ServerEvent.NotificationType type) {
    }
}
