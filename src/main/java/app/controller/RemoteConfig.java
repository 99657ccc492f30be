/*
 * Implemented by the application and given to the controller's constructor, as MyIPTVController
 * passes it.
 */
package app.controller;

/**
 * What the controller asks of the application about the sponsored connection.
 */
public interface RemoteConfig {
    void startSponsor();

    String getLordatraState();

    boolean isVpnAccepted();
}
