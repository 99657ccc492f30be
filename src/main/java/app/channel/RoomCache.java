/*
 * Keeps the user's rooms as one JSON array under ROOMS_KEY and mirrors them as ChatItem objects in
 * memory. saveRooms merges each server page into the stored array, then reloads memory from it.
 * getRooms loads from the store on its first call only. Each loaded room's nick is also added to
 * AppController.instance.rooms when the controller exists.
 */
package app.channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.controller.AppController;
import app.data.ChatDatabase;
import app.model.ChatItem;

/**
 * The classes (rooms) the user is in, as the server listed them, kept in ChatDatabase so the
 * list shows before the server answers. ROOM_CACHE_IS_COMPLETE tells that every page was stored.
 */
public class RoomCache {

    public static final String ROOMS_KEY = "ROOM_CACHE";
    public static final String COMPLETE_KEY = "ROOM_CACHE_IS_COMPLETE";
    /**
     * A page holding fewer rooms than this is taken as the last one.
     */
    public static final int PAGE_SIZE = 50;

    private final List<ChatItem> rooms = new ArrayList<>();
    /**
     * Set even when nothing is stored, so getRooms reads the store once rather than on every call.
     */
    private boolean loaded;

    /** Reads the stored rooms; with append the ones already in memory stay in front. */
    public synchronized void loadRooms(boolean append) throws JSONException {
        // Without append, the list is rebuilt from the store alone.
        if (!append) rooms.clear();
        loaded = true;
        String stored = ChatDatabase.getInstance().getString(ROOMS_KEY);
        if (stored == null) return;
        JSONArray array = new JSONArray(stored);
        for (int i = 0; i < array.length(); i++) {
            JSONObject room = array.getJSONObject(i);
            ChatItem item = new ChatItem(room.getString("channel"));
            item.name = room.optString("name", null);
            rooms.add(item);
            // The null check lets the cache load before the controller is set up.
            if (AppController.instance != null) AppController.instance.rooms.add(item.nick);
        }
    }

    /** The rooms in memory, read from the store on first use. */
    public synchronized List<ChatItem> getRooms() {
        if (!loaded) {
            try {
                loadRooms(false);
            } catch (JSONException e) {
                rooms.clear();
            }
        }
        return new ArrayList<>(rooms);
    }

    /** Stores one page of the server's room list: page 0 replaces the stored list, later pages add to it. */
    public synchronized void saveRooms(int page, JSONArray pageRooms) throws JSONException {
        // Page 0 starts from an empty array, which drops whatever was stored before.
        String stored = page == 0 ? null : ChatDatabase.getInstance().getString(ROOMS_KEY);
        JSONArray all = stored == null ? new JSONArray() : new JSONArray(stored);
        for (int i = 0; i < pageRooms.length(); i++) all.put(pageRooms.get(i));
        ChatDatabase.getInstance().setString(ROOMS_KEY, all.toString());
        // Example: pages of 50, 50 and 12 rooms set the flag to false, false, then true; a last
        // page of exactly 50 leaves it false.
        ChatDatabase.getInstance().setBoolean(COMPLETE_KEY, pageRooms.length() < PAGE_SIZE);
        // Reloading from the store keeps memory equal to the stored list after each page.
        loadRooms(false);
    }
}
