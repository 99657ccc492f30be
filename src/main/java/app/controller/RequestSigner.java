/*
 * Holds one JSON media type, parsed once and shared by every request body that DeviceClient
 * builds.
 */
package app.controller;

import okhttp3.MediaType;

/**
 * Content types of the API requests.
 */
public class RequestSigner {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static MediaType jsonType() {
        return JSON;
    }
}
