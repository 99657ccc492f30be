/*
 * Fills a ClassesListFragment's room list from the local room cache and sets the fragment's
 * fromCache flag and page number. It then refreshes the list, the empty view, the adapter and the
 * pull-to-refresh spinner, so it must run on the main thread.
 */
package app.call.ui;

import android.view.View;

import org.json.JSONException;

import app.channel.RoomCache;
import app.data.ChatDatabase;
import app.util.Logger;

public class CacheLoadTask implements Runnable {

    public final ClassesListFragment fragment;

    public CacheLoadTask(ClassesListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            // A JSONException is swallowed, and the rooms are still taken from whatever the cache
            // holds.
            fragment.controller.roomCache.loadRooms(false);
        } catch (JSONException e) {

        }
        fragment.classes = fragment.controller.roomCache.getRooms();

        Boolean cacheIsComplete = ChatDatabase.getInstance().getBoolean(RoomCache.COMPLETE_KEY);
        // A missing flag counts as incomplete; a complete cache sets fromCache without changing
        // page.
        if (cacheIsComplete != null && cacheIsComplete == true) {
            fragment.fromCache = true;
        } else {
            cacheIsComplete = false;
            Logger.log("ClassesListFragment", "loadClassesFromCache");
            fragment.fromCache = false;
            if (fragment.classes.size() > 0) {
                // For example, 120 cached rooms give page 120 / 50 = 2, and 120 % 50 = 20 sets
                // fromCache to true.
                fragment.page = fragment.classes.size() / RoomCache.PAGE_SIZE;
                // An exact multiple of PAGE_SIZE, such as two full pages, leaves fromCache false.
                if (fragment.classes.size() % RoomCache.PAGE_SIZE != 0) {
                    fragment.fromCache = true;
                }
            }
        }

        Logger.log("ClassesListFragment", "loadClassesFromCache cacheIsComplete: " + cacheIsComplete + ", fromCache: " + fragment.fromCache + ", lastPage: " + fragment.lastPage);
        fragment.updateList();

        if (!fragment.classes.isEmpty()) {
            fragment.emptyView.setVisibility(View.GONE);
        }
        fragment.adapter.notifyDataSetChanged();
        fragment.swipeRefreshLayout.setRefreshing(false);
    }
}
