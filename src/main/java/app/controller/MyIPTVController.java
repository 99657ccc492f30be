/*
 * Adds nothing to AppController; it only passes the application and the RemoteConfig to the
 * superclass constructor.
 */
package app.controller;

import android.app.Application;

/**
 * The controller of this app, made by the Application at start.
 */
public class MyIPTVController extends AppController {

    public MyIPTVController(Application application, RemoteConfig remoteConfig) {
        super(application, remoteConfig);
    }
}
