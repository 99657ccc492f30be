package app.call.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.channel.RoomCache;
import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.model.ChatItem;
import app.util.Logger;
import app.util.ServerEvent;
import tv.ip.conectaai.R;
import tv.ip.my.activities.ChatRoomActivity;

/**
 * The user's classes: first the room cache (CacheLoadTask), then the server's pages until the
 * list is complete. Pull to refresh reloads from the first page; a tap opens the class's chat room.
 */
public class ClassesListFragment extends Fragment {

    public static final String ARG_TAB = "tab";

    public AppController controller;
    public List<ChatItem> classes = new ArrayList<>();
    public final List<ChatItem> shown = new ArrayList<>();
    public boolean fromCache;
    public int page;
    public int lastPage = -1;
    public int tab;

    public View emptyView;
    public ListView listView;
    public BaseAdapter adapter;
    public SwipeRefreshLayout swipeRefreshLayout;

    public static ClassesListFragment newInstance(int tab) {
        ClassesListFragment fragment = new ClassesListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB, tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = AppController.instance;
        if (getArguments() != null) tab = getArguments().getInt(ARG_TAB);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_classes_list, container, false);
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh);
        emptyView = root.findViewById(R.id.empty_view);
        listView = root.findViewById(R.id.classes_list);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return shown.size();
            }

            @Override
            public ChatItem getItem(int position) {
                return shown.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.classes_list_row, parent, false);
                }
                ChatItem item = getItem(position);
                String name = item.getDisplayName();
                ((TextView) convertView.findViewById(R.id.txt_name)).setText(name == null || name.isEmpty() ? item.nick : name);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openClass(shown.get(position));
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchPage(0);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new CacheLoadTask(this).run();
        if (!fromCache) {
            swipeRefreshLayout.setRefreshing(true);
            fetchPage(page);
        }
    }

    /** Shows the classes as they stand; the empty view when there are none. */
    public void updateList() {
        shown.clear();
        shown.addAll(classes);
        emptyView.setVisibility(classes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void openClass(ChatItem item) {
        Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
        intent.putExtra(ChatRoomActivity.EXTRA_CHANNEL, item.nick);
        startActivity(intent);
    }

    /** Fetches one page of the server's rooms into the room cache, then the next while pages come full. */
    public void fetchPage(final int requested) {
        controller.client.request(String.format("/device/%s/rooms?page=%d", controller.client.deviceId, requested), ServerEvent.NotificationType.NOTIFICATION_GET_ROOMS, new JsonResponseCallback() {
            @Override
            public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
                JSONArray rooms = ((JSONObject) response).getJSONObject("body").getJSONArray("rooms");
                controller.roomCache.saveRooms(requested, rooms);
                final boolean more = rooms.length() >= RoomCache.PAGE_SIZE;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        lastPage = requested;
                        page = requested + 1;
                        fromCache = !more;
                        classes = controller.roomCache.getRooms();
                        updateList();
                        adapter.notifyDataSetChanged();
                        if (more) fetchPage(page);
                        else swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onError(ApiResponse response, Object errors, ServerEvent.NotificationType type) {
                Logger.error("ClassesListFragment", "fetchPage " + response, null);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.runOnUiThread(runnable);
    }
}
