package app.channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.chat.attachment.Category;
import app.core.client.model.ChannelDao;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.data.ChatDatabase;
import app.util.ServerEvent;

/**
 * The channel categories the server lists, kept in ChatDatabase, and the choice of the current one.
 */
public class ChannelSync {

    public static final String CATEGORIES_KEY = "channel_categories_key";

    private final List<Category> categories = new ArrayList<>();
    private final ChannelDao channelDao = new ChannelDao();

    /** Stores the server's category list (a JSON array) and keeps it in memory in its order. */
    public synchronized void saveCategories(JSONArray list) throws JSONException {
        ChatDatabase.getInstance().setString(CATEGORIES_KEY, list.toString());
        categories.clear();
        for (int i = 0; i < list.length(); i++) {
            categories.add(Category.fromJson(list.getJSONObject(i), i));
        }
    }

    /** The known categories, read from the store when none is in memory. */
    public synchronized List<Category> getCategories() {
        if (categories.isEmpty()) {
            String stored = ChatDatabase.getInstance().getString(CATEGORIES_KEY);
            if (stored != null) {
                try {
                    saveCategories(new JSONArray(stored));
                } catch (JSONException e) {
                    categories.clear();
                }
            }
        }
        return new ArrayList<>(categories);
    }

    /** Asks the server for its category list and stores it; done runs after, off the UI thread. */
    public void fetchCategories(final Runnable done) {
        AppController.instance.client.request("/categories", ServerEvent.NotificationType.NOTIFICATION_GET_CATEGORIES, new JsonResponseCallback() {
            @Override
            public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
                saveCategories(((JSONObject) response).getJSONObject("body").getJSONArray("categories"));
                done.run();
            }
        });
    }

    /** Makes the category with that id the current one. */
    public void selectCategory(String id) {
        AppController.instance.setCategory(id);
    }

    /** The channels the server listed, by id. */
    public ChannelDao channelDao() {
        return channelDao;
    }
}
