/*
 * Holds one server-listed channel category with its display flags, and orders categories by their
 * index in the server's list. fromJson fills it from one JSON entry, and getTitle prefers a
 * packaged string over the server's title.
 */
package app.chat.attachment;

import android.content.Context;

import org.json.JSONObject;

/**
 * A channel category as the server lists it. The category bar and the category filter both show
 * it; the natural order is the server's listing order.
 */
public class Category implements Comparable<Category> {

    public String id;
    public String title;
    public String iconName;
    public int count;
    public int order;
    public boolean visible = true;
    public boolean internal;
    public boolean selected;

    public Category(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** Reads one entry of the server's category list. */
    public static Category fromJson(JSONObject json, int order) {
        // A missing id becomes an empty string rather than null, which getTitle needs when it
        // calls toLowerCase.
        Category category = new Category(json.optString("id"), json.optString("title", null));
        category.iconName = json.optString("icon", null);
        category.count = json.optInt("count", 0);
        // The server sends hidden, so a missing key leaves the category visible.
        category.visible = !json.optBoolean("hidden", false);
        category.internal = json.optBoolean("internal", false);
        category.order = order;
        return category;
    }

    /** The app's own text for the id (string category_<id>) when it has one, else the server's title. */
    public CharSequence getTitle(Context context) {
        // getIdentifier returns 0 when no such string exists; for example, id Sports looks up
        // category_sports.
        int res = context.getResources().getIdentifier("category_" + id.toLowerCase(), "string", context.getPackageName());
        if (res != 0) return context.getString(res);
        return title != null ? title : id;
    }

    @Override
    public int compareTo(Category other) {
        return Integer.compare(order, other.order);
    }
}
