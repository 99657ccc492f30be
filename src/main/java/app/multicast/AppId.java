/*
 * Gives a per-installation id: a random UUID made on first request and kept in ChatDatabase under
 * one key.
 */
package app.multicast;

import java.util.UUID;

import app.data.ChatDatabase;

/**
 * This installation's id, as the multicast peer knows the app.
 */
public class AppId {

    /**
     * This installation's id, made once and kept in ChatDatabase. With create false it stays null
     * until one has been made.
     */
    public static String get(boolean create) {
        String id = ChatDatabase.getInstance().getString("app_id_key");
        // Only a call with create true makes an id when none is stored. Later calls read that
        // stored id, so it stays the same.
        if (id == null && create) {
            id = UUID.randomUUID().toString();
            ChatDatabase.getInstance().setString("app_id_key", id);
        }
        return id;
    }
}
