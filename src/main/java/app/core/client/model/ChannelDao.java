package app.core.client.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.ChatDatabase;

/**
 * Channels as the server listed them, read from the stored room list ("ROOM_CACHE").
 */
public class ChannelDao {
    public static final String ROOMS_KEY = "ROOM_CACHE";

    /**
     * The stored channel with that id, or null.
     */
    public ChannelEntry findById(String id) {
        String stored = ChatDatabase.getInstance().getString(ROOMS_KEY);
        if (id == null || stored == null) {
            return null;
        }
        try {
            JSONArray rooms = new JSONArray(stored);
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject room = rooms.getJSONObject(i);
                if (id.equalsIgnoreCase(room.optString("channel"))) {
                    ChannelEntry entry = new ChannelEntry(id);
                    entry.picture = room.optString("picture", "");
                    entry.backgroundImage = room.optString("background_image", "");
                    return entry;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
