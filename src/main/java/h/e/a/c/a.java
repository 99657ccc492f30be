package h.e.a.c;

import java.util.UUID;

import app.data.ChatDatabase;

/**
 * The app's helpers, under the names the build gave them.
 */
public class a {

    /**
     * This installation's id, made once and kept in ChatDatabase. With create false it stays null
     * until one has been made.
     */
    public static String N(boolean create) {
        String id = ChatDatabase.getInstance().getString("app_id_key");
        if (id == null && create) {
            id = UUID.randomUUID().toString();
            ChatDatabase.getInstance().setString("app_id_key", id);
        }
        return id;
    }
}
