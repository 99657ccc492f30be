/*
 * Shows a list of contacts or conversations, chosen by an intent extra type, and lets the caller
 * either browse profiles or pick one or several entries, which are returned as the activity
 * result. onCreate reads the extras, wires the views and calls loadUsers. loadUsers fills allUsers
 * from the local database, sorts it, marks preselected entries and copies it into displayedUsers
 * behind a new UserAdapter. Typing in the search box runs the adapter's Filter over allUsers and
 * replaces the adapter contents. When scrolling stops, missing info for the visible rows is
 * requested and a debounced redraw is scheduled. Single picks end through finishWithUser and
 * multiple picks through finishWithSelectedUsers, while relation events and network reconnection
 * can trigger a fresh loadUsers.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.call.ui.ProfileFragment;
import app.controller.AppController;
import app.controller.AuthBase;
import app.data.ChatDatabase;
import app.model.ChatSession;
import app.model.Conversation;
import app.model.GroupInfo;
import app.shared.core.ui.BaseActivity;
import app.util.ServerEvent;
import app.webview.CloseDialogListener;
import app.webview.LimitDialogListener;
import app.webview.UserComparator;
import app.webview.UserInfoCallback;

import common.ext.ui.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import tv.ip.conectaai.R;
import tv.ip.my.util.AppImageView;

/**
 * Keeps the list state in public fields shared by the adapter, its filter, the scroll listener and
 * the static finish helpers, so any of them may read or replace lists the others use.
 */
public class MyUserListActivity extends BaseActivity {
    private static final String TAG = "MyUserListActivity";

    public static final int DEFAULT_POSITION = 0;

    /**
     * Codes read from the EXTRA_TYPE extra. Only a negative code closes the activity at start. Any
     * other code not listed here keeps the activity open, but loadUsers then adds no entries.
     */
    private static final int LIST_TYPE_FOLLOWERS = 0;
    private static final int LIST_TYPE_FOLLOWINGS = 1;
    private static final int LIST_TYPE_BLOCKED = 2;
    private static final int LIST_TYPE_FRIENDS = 4;
    private static final int LIST_TYPE_FORWARD = 5;

    /**
     * Backing list handed to the current UserAdapter, so the adapter's clear and addAll act on it.
     * After a search it holds only the matching entries.
     */
    public ArrayList<ChatSession> displayedUsers;
    /**
     * Full result of the last loadUsers. Filtering always starts from it and
     * finishWithSelectedUsers scans it, so selections on rows hidden by the search still count.
     */
    public ArrayList<ChatSession> allUsers;
    public ListView listView;
    public UserAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;
    public ViewAnimator viewAnimator;
    public EditText searchInput;

    /**
     * Caller options taken from the extras. multipleChoice shows per-row select and remove
     * buttons, choseAction makes a tap return the row, and a selectionLimit of 0 means no limit is
     * enforced.
     */
    public boolean allowEmptySelection;
    public boolean multipleChoice;
    public boolean choseAction;
    public int selectionLimit = 0;
    /**
     * The default of -1 stays when there are no extras, which makes onCreate close the activity.
     */
    public int listType = -1;
    public List<String> preselectedUsers = new ArrayList<>();
    public String searchQuery;

    /**
     * Inclusive range of adapter positions on screen, kept up to date by the scroll listener.
     * loadUsers gives lastVisible a starting guess before the first scroll event.
     */
    public int firstVisible = 0;
    public int lastVisible = 0;
    /**
     * Number of selected rows. loadUsers recounts it and the row buttons adjust it, but it is only
     * compared when selectionLimit is above 0.
     */
    public int selectedCount = 0;
    public String limitReachedMessage = "";

    /**
     * Set by a swipe-to-refresh and cleared at the end of every loadUsers.
     */
    public boolean pendingRefresh = false;

    /**
     * Created together with the activity on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    public Handler handler = new Handler();

    /**
     * Redraws whichever adapter is current when it runs, not the one current at posting time,
     * because it reads the field.
     */
    public Runnable adapterDataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "adapterDataSetChangedRunnable run");

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * For each position from firstVisible to lastVisible, clipped to the adapter size, contact
     * rows (section 1) either get a server info request carrying a UserInfoCallback for that row,
     * or trigger a redraw. Conversation rows are skipped. Example: firstVisible 3, lastVisible 14
     * and 10 rows check positions 3 to 9. An empty list with lastVisible -1 checks nothing.
     */
    public final void requestVisibleUserInfo() {
        for (int i = firstVisible; i <= lastVisible && i < adapter.getCount(); i++) {
            ChatSession user = adapter.getItem(i);

            if (user != null) {
                if (user.section == 1) {
                    if (user.needsInfo()) {
                        UserInfoCallback callback = new UserInfoCallback(this, user);
                        AppController.instance.client.requestUserInfo(user.nick, callback);
                    } else {
                        // Every complete row re-arms the same one-second timer, so many such rows
                        // still cause a single redraw.
                        scheduleAdapterRefresh();
                    }
                }
            }
        }
    }

    /**
     * Debounces redraws. Removing the pending runnable before posting means a burst of calls
     * collapses into one notifyDataSetChanged, run one second after the last call.
     */
    public final void scheduleAdapterRefresh() {
        Log.d(TAG, "notifyAdapterDataSetChanged");
        handler.removeCallbacks(adapterDataSetChangedRunnable);
        handler.postDelayed(adapterDataSetChangedRunnable, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getString(R.string.users);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Absent extras keep their defaults. preselectedUsers becomes null when USERLIST is
            // missing, and loadUsers checks for that.
            listType = extras.getInt("EXTRA_TYPE", -1);
            choseAction = extras.getBoolean("ACTION_CHOSE", false);
            multipleChoice = extras.getBoolean("ACTION_CHOSE_MULTIPLE", false);
            allowEmptySelection = extras.getBoolean("ACTION_CHOSE_MULTIPLE_ALLOW_EMPTY", false);
            selectionLimit = extras.getInt("ACTION_CHOSE_MULTIPLE_LIMIT", 0);
            limitReachedMessage = extras.getString("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", "");
            preselectedUsers = extras.getStringArrayList("USERLIST");

            // caso seja null - pega padrão do listType
            String tmpTitle = extras.getString("EXTRA_TITLE", null);
            if (tmpTitle == null) {
                switch (listType) {
                    case LIST_TYPE_FOLLOWERS:
                        title = getString(R.string.followers);
                        break;
                    case LIST_TYPE_FOLLOWINGS:
                        title = getString(R.string.following);
                        break;
                    case LIST_TYPE_BLOCKED:
                        title = getString(R.string.blocked);
                        break;
                    case LIST_TYPE_FRIENDS:
                        title = getString(R.string.friends);
                        break;
                    case LIST_TYPE_FORWARD:
                        title = getString(R.string.forward_to);
                        break;
                }
            } else {
                title = tmpTitle;
            }
        }

        // Only a negative type, including the -1 used when no extras exist, ends the activity
        // before any layout is set, so none of the view setup below runs.
        boolean finishActivity = (listType < 0);

        switch (listType) {
            case LIST_TYPE_FOLLOWERS:
            case LIST_TYPE_FOLLOWINGS:
            case LIST_TYPE_BLOCKED:
            case LIST_TYPE_FRIENDS:
                finishActivity = false;
                break;
            case LIST_TYPE_FORWARD:
                finishActivity = false;
                break;
        }

        if (finishActivity) { // Do not show activity
            finish();
            return;
        }

        setContentView(R.layout.activity_user_list);

        TextView txtTitle = findViewById(R.id.txt_title);
        txtTitle.setText(title);

        swipeRefresh = findViewById(R.id.swipeContainer);
        // Swipe-to-refresh is disabled a few lines below. When it is enabled, a pull reloads the
        // lists and loadUsers stops the spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pendingRefresh = true;
                loadUsers();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accentColor);
        swipeRefresh.setEnabled(false);

        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // What a tap does depends on the mode. In multiple choice it opens a non-group
                // profile, since selection goes through the row buttons. In choose mode it returns
                // the row, asking for confirmation first when forwarding. Otherwise it opens the
                // profile.
                final ChatSession user = adapter.getItem(position);
                if (user == null) return;

                if (multipleChoice) {
                    if (!user.isGroup) {
                        openProfile(user.nick);
                    }
                } else if (choseAction) {
                    if (listType == LIST_TYPE_FORWARD) {
                        // The confirmation text uses the nick when the row has no display name.
                        String name = user.getDisplayName() == null ? user.nick : user.getDisplayName();

                        dialog = new AlertDialog.Builder(MyUserListActivity.this)
                                .setTitle(R.string.share_confirmation_dialog_title)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.share_confirmation_dialog_message), name))
                                .setPositiveButton(R.string.forward, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Confirming returns the tapped conversation or contact as
                                        // the result and closes the list.
                                        finishWithUser(MyUserListActivity.this, user);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        finishWithUser(MyUserListActivity.this, user);
                    }
                } else {
                    openProfile(user.nick);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps the on-screen range for requestVisibleUserInfo. For example, first item 5
                // with 8 visible rows gives lastVisible 12.
                firstVisible = firstVisibleItem;
                lastVisible = firstVisibleItem + visibleItemCount - 1;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Info is requested only once scrolling comes to rest, not on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    requestVisibleUserInfo();
                }
            }
        });

        viewAnimator = findViewById(R.id.view_animator);

        ImageButton backButton = findViewById(R.id.btn_back);
        ImageButton clearButton = findViewById(R.id.btn_clear_search);
        ImageButton closeSearchButton = findViewById(R.id.btn_close_search);
        ImageButton openSearchButton = findViewById(R.id.btn_open_search);
        ImageButton okButton = findViewById(R.id.btn_ok);
        ImageButton okButton2 = findViewById(R.id.btn_ok2);
        FrameLayout searchViewParent = findViewById(R.id.search_view_parent);

        if (multipleChoice) {
            okButton.setVisibility(View.VISIBLE);
            okButton2.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchViewParent.getLayoutParams();
            // Moves the search box 56 dp in from the right edge so it does not cover the OK
            // buttons. density converts dp to pixels, for example 56 × 3.0 = 168 px.
            layoutParams.rightMargin = (int) (56 * getResources().getDisplayMetrics().density);
            searchViewParent.setLayoutParams(layoutParams);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithSelectedUsers(MyUserListActivity.this);
            }
        });

        okButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelectedUsers(MyUserListActivity.this);
            }
        });

        openSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the animator to child 1, which holds the search input, and raises the
                // keyboard on that input.
                viewAnimator.setDisplayedChild(1);
                searchInput.requestFocus();
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires the watcher, which filters with an empty query. An empty
                // string is contained in every nick, so all rows come back before the bar switches
                // to child 0.
                if (searchInput.getText().length() > 0) searchInput.setText("");
                viewAnimator.setDisplayedChild(0);
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press empties the query. A press on an already empty field closes the
                // search bar and the keyboard, like the close button does.
                if (searchInput.getText().length() > 0) {
                    if (searchInput.getText().length() > 0) searchInput.setText("");
                } else {
                    viewAnimator.setDisplayedChild(0);
                    InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs before searchInput is assigned, which is why loadUsers checks searchInput for null
        // before reapplying a query.
        loadUsers();

        searchInput = findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // adapter is read on every change, so after a reload the new adapter's filter is
                // used. Filtering runs in the background and results arrive later in
                // publishResults, which is why searchQuery is already set when the rows are bound.
                adapter.filter.filter(s);
                searchQuery = s.toString();
            }
        });

    }

    public final void loadUsers() {
        // Every load rebuilds both lists and the adapter and recounts selectedCount from the
        // preselected users. Toggled selections do not survive a reload; only preselectedUsers is
        // applied again.
        displayedUsers = new ArrayList<>();
        allUsers = new ArrayList<>();
        // A new adapter is created on each load, so the search filter and any pending redraw act
        // on this one from now on.
        adapter = new UserAdapter(this, displayedUsers);
        listView.setAdapter(adapter);

        ArrayList<ChatSession> conversations = new ArrayList<>();

        // Contact types read local tables or the friends list into allUsers. The forward type
        // instead collects conversations into a separate list that is put in front later.
        switch (listType) {
            case LIST_TYPE_FOLLOWERS:
                allUsers.addAll(queryUsers("follower"));
                break;
            case LIST_TYPE_FOLLOWINGS:
                allUsers.addAll(queryUsers("following"));
                break;
            case LIST_TYPE_BLOCKED:
                allUsers.addAll(queryUsers("blocked"));
                break;
            case LIST_TYPE_FRIENDS:
                allUsers.addAll(ChatDatabase.instance.getFriends());
                break;
            case LIST_TYPE_FORWARD:
                // Groups whose stored info marks them inactive are skipped, but a group with no
                // stored info is still listed. An exception on one conversation drops only that
                // entry.
                for (Conversation conversation : ChatDatabase.instance.getConversations()) {
                    try {
                        if (conversation.isGroup) {
                            GroupInfo groupInfo = ChatDatabase.instance.getGroup(conversation.target);
                            if (groupInfo != null && groupInfo.inactive) {
                                continue;
                            }
                        }

                        ChatSession item = new ChatSession();
                        item.nick = conversation.target;
                        item.name = conversation.getDisplayName();
                        item.userData = conversation.userData;
                        item.isGroup = conversation.isGroup;
                        // Section 2 marks conversation rows and section 1 marks contacts. The
                        // section decides which rows requestVisibleUserInfo looks up and which
                        // header text getView shows.
                        item.section = 2;
                        conversations.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        // Every contact is section 1, whatever the list type.
        for (ChatSession user : allUsers) {
            user.section = 1;
        }

        for (ChatSession user : allUsers) {
            // Contacts without a display name get their nick as name before sorting and display.
            if (user.getDisplayName() == null || user.getDisplayName().isEmpty()) {
                user.name = user.nick;
            }
        }

        // Only contacts are sorted. Conversations are inserted afterwards and keep the order the
        // database returned.
        Collections.sort(allUsers, new UserComparator(this));

        for (ChatSession user : allUsers) {
            // Preselection applies only in multiple choice and only when USERLIST was given.
            // Otherwise each entry keeps the selected flag it was loaded with.
            if (multipleChoice && preselectedUsers != null) {
                user.selected = preselectedUsers.contains(user.nick);
            }
        }

        // For forwarding, the first conversation and the first contact are flagged as section
        // headers, then conversations go to the front. For example, 3 conversations and 10
        // contacts give headers at positions 0 and 3.
        if (listType == LIST_TYPE_FORWARD) {
            if (allUsers.size() > 0)
                allUsers.get(0).header = true;
            if (conversations.size() > 0)
                conversations.get(0).header = true;

            allUsers.addAll(0, conversations);
        }

        // displayedUsers is the adapter's backing list, so this fills the adapter without a
        // notification. The visible redraw comes from the timer scheduled below.
        displayedUsers.addAll(allUsers);

        // Recounted from scratch over all rows, so after a reload it equals the number of entries
        // currently flagged selected.
        selectedCount = 0;
        for (ChatSession user : allUsers) {
            if (user.selected) selectedCount++;
        }

        swipeRefresh.postInvalidate();
        swipeRefresh.setRefreshing(false);
        scheduleAdapterRefresh();

        // Before any scroll event lastVisible is still 0 or less, so the first 13 rows are assumed
        // visible. With 5 rows it becomes 4, with 40 rows it becomes 12, and with no rows it
        // becomes -1.
        if (lastVisible <= 0) {
            if (adapter.getCount() <= 12) {
                lastVisible = adapter.getCount() - 1;
            } else {
                lastVisible = 12;
            }
        }

        requestVisibleUserInfo();

        pendingRefresh = false;

        // Reapplies the current query to the new adapter, so a reload during a search keeps the
        // list filtered.
        if (searchInput != null) {
            adapter.filter.filter(searchInput.getText());
            searchQuery = searchInput.getText().toString();
        }
    }

    // Reads the users of the local "my_user" table whose given relation flag is set
    private static ArrayList<ChatSession> queryUsers(String column) {
        // Holds the shared database helper's lock for the whole read, so code synchronizing on the
        // same helper cannot interleave with it.
        SQLiteOpenHelper helper = ChatDatabase.instance;
        ArrayList<ChatSession> users;

        synchronized (helper) {
            // column is one of the three literals loadUsers passes, and each names a relation flag
            // compared with 1.
            String query = String.format("SELECT * FROM %s WHERE %s=1", "my_user", column);
            SQLiteDatabase db = helper.getReadableDatabase();
            users = new ArrayList<>();
            Cursor cursor = null;

            try {
                cursor = db.rawQuery(query, null);
                // An empty result leaves the list empty. An exception is logged and returns
                // whatever rows were read before it, and the cursor is closed in every case.
                if (cursor.moveToFirst()) {
                    do {
                        users.add(ChatSession.fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return users;
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView text;
        public TextView subText;
        public AppImageView icon;
        public ImageButton mediaRequestButton;
        public ImageButton removeButton;

        public ImageView onlineBadge;

        public ViewGroup header;
        public ViewGroup margin;
        public TextView title;
    }

    /**
     * Inner class over displayedUsers. Its filter reads the activity's allUsers, listType and
     * adapter fields directly.
     */
    public class UserAdapter extends ArrayAdapter<ChatSession> implements Filterable {

        public UserAdapter(Context context, ArrayList<ChatSession> users) {
            super(context, 0, users);
        }

        public Filter filter = new Filter() {

            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                Log.d(TAG, "performFiltering: " + constraint);

                FilterResults filterResults = new FilterResults();
                ArrayList<ChatSession> values = new ArrayList<>();
                Log.d(TAG, "performFiltering: listItems.size(): " + displayedUsers.size());

                // Keeps rows whose nick or display name contains the query, ignoring case. For
                // example, query "AN" keeps nick "dana" or the name "Ann". A null constraint
                // returns the allUsers list object itself rather than a copy.
                if (constraint != null && allUsers != null) {
                    int length = allUsers.size();
                    for (int i = 0; i < length; i++) {
                        ChatSession user = allUsers.get(i);

                        boolean nickMatches = false;
                        if (user.nick != null) {
                            nickMatches = user.nick.toLowerCase().contains(constraint.toString().toLowerCase());
                        }

                        boolean nameMatches = false;
                        if (user.getDisplayName() != null) {
                            nameMatches = user.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase());
                        }

                        if (nickMatches || nameMatches) {
                            values.add(user);
                        }
                    }

                    filterResults.values = values;
                    filterResults.count = values.size();

                    Log.d(TAG, "performFiltering: filterResults.count 1: " + filterResults.count);

                    return filterResults;
                } else {
                    filterResults.values = allUsers;
                    filterResults.count = allUsers.size();

                    Log.d(TAG, "performFiltering: filterResults.count 2: " + filterResults.count);

                    return filterResults;
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    // Runs on the UI thread. For forwarding, headers are recomputed on the
                    // filtered list: a row gets a header when its section differs from the
                    // previous row's, so sections [2,2,1,1] mark positions 0 and 2. The flags are
                    // written on shared ChatSession objects, so allUsers sees them too.
                    ArrayList<ChatSession> list = (ArrayList<ChatSession>) results.values;

                    if (listType == LIST_TYPE_FORWARD && list.size() > 0) {
                        int section = 0;
                        for (ChatSession chatItem : list) {
                            if (chatItem.section != section) {
                                section = chatItem.section;
                                chatItem.header = true;
                            } else {
                                chatItem.header = false;
                            }
                        }
                    }

                    // With ArrayAdapter's default notify-on-change, clear and addAll redraw the
                    // list at once, without waiting for the debounce timer.
                    adapter.clear();
                    adapter.addAll(list);

                    Log.d(TAG, "performFiltering: results.values.count 2: " + ((ArrayList<ChatSession>) results.values).size());
                } catch (Exception e) {
                }
            }
        };

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Binds one row: name and nick with the query highlighted, select and remove buttons in
         * multiple choice, online badge, avatar and optional section header. Visibilities are set
         * again on each bind because recycled rows keep earlier states.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ChatSession user = getItem(position);

            if (user == null) {
                return convertView;
            }

            ViewHolder viewHolder; // view lookup cache stored in tag

            if (convertView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.person_list_row, parent, false);
                viewHolder.text = (TextView) convertView.findViewById(R.id.listText);
                viewHolder.subText = (TextView) convertView.findViewById(R.id.listSubText);
                viewHolder.icon = (AppImageView) convertView.findViewById(R.id.listIcon);
                viewHolder.mediaRequestButton = (ImageButton) convertView.findViewById(R.id.btn_mediarequest);
                viewHolder.removeButton = (ImageButton) convertView.findViewById(R.id.btn_removecolaboration);
                viewHolder.onlineBadge = convertView.findViewById(R.id.img_online_badge);
                viewHolder.header = convertView.findViewById(R.id.header);
                viewHolder.margin = convertView.findViewById(R.id.margin);
                viewHolder.title = convertView.findViewById(R.id.title);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Without a query the name and nick are shown plain. With one, the matching parts of
            // both are coloured in the accent colour.
            if (searchQuery == null || searchQuery.isEmpty()) {
                if (user.getDisplayName() != null) {
                    viewHolder.text.setText(user.getDisplayName());
                }

                viewHolder.subText.setText(user.nick);
            } else {
                if (user.getDisplayName() != null) {
                    viewHolder.text.setText(UiUtils.highlight(user.getDisplayName(), MyUserListActivity.this.searchQuery, AppController.getColor(getContext(), R.color.accentColor)));
                }
                viewHolder.subText.setText(UiUtils.highlight(user.nick, MyUserListActivity.this.searchQuery, AppController.getColor(getContext(), R.color.accentColor)));
            }

            viewHolder.subText.setVisibility(View.VISIBLE);

            if (multipleChoice) {
                // Making the buttons non-focusable keeps the row itself clickable, so onItemClick
                // still fires on rows that contain buttons.
                viewHolder.mediaRequestButton.setFocusable(false);
                viewHolder.removeButton.setFocusable(false);

                viewHolder.mediaRequestButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // With a limit, selecting is allowed only while selectedCount is below it.
                        // At the limit a dialog shows limitReachedMessage instead, and is skipped
                        // once the instance state has been saved. Example: with a limit of 3 and 3
                        // selected, the dialog appears and nothing changes.
                        if (selectionLimit > 0) {
                            if (selectedCount < selectionLimit) {
                                selectedCount++;
                                user.selected = !user.selected;
                            } else {
                                Log.d(TAG, "lockSelection");
                                try {
                                    dialog = new AlertDialog.Builder(MyUserListActivity.this)
                                            .setMessage(limitReachedMessage)
                                            .setPositiveButton(R.string.close, new LimitDialogListener(MyUserListActivity.this))
                                            .create();

                                    if (!isStateSaved()) {
                                        dialog.show();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            user.selected = !user.selected;
                        }
                        // The redraw swaps which of the two buttons the row shows.
                        adapter.notifyDataSetChanged();
                    }
                });

                viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Under a limit, unselecting gives back one slot of selectedCount.
                        if (selectionLimit > 0) {
                            selectedCount--;
                            Log.d(TAG, "lockSelection");
                        }

                        user.selected = !user.selected;
                        adapter.notifyDataSetChanged();
                    }
                });

                // Unselected rows show the select button and selected rows show the remove button.
                if (!user.selected) {
                    viewHolder.mediaRequestButton.setVisibility(View.VISIBLE);
                    viewHolder.removeButton.setVisibility(View.GONE);
                } else {
                    viewHolder.mediaRequestButton.setVisibility(View.GONE);
                    viewHolder.removeButton.setVisibility(View.VISIBLE);
                }
            }

            // Hidden first so that a recycled row does not keep a badge from an online user it
            // showed before.
            viewHolder.onlineBadge.setVisibility(View.GONE);

            if (AppController.instance.isOnline(user.nick)) { // online
                viewHolder.onlineBadge.setVisibility(View.VISIBLE);
            }

            // Groups hide the nick line and load the group avatar URL. Users load the user avatar
            // URL.
            if (user.isGroup) {
                viewHolder.subText.setVisibility(View.GONE);
                viewHolder.icon.setImageURI(Uri.parse(AppController.instance.settings.getGroupAvatarUrl(user.nick)));
            } else {
                viewHolder.icon.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarUrl(user.nick)));
            }

            // insert custom header
            if (user.header) {
                // Header text follows the row's section: 1 is other contacts and anything else is
                // conversations. The top margin is dropped only when the header is the first row.
                String sectionName = getString(R.string.conversations);
                if (user.section == 1)
                    sectionName = getString(R.string.other_contacts);

                if (position == 0)
                    viewHolder.margin.setVisibility(View.GONE);
                else
                    viewHolder.margin.setVisibility(View.VISIBLE);

                viewHolder.title.setText(sectionName);
                viewHolder.header.setVisibility(View.VISIBLE);
                viewHolder.header.setClickable(true);
            } else {
                viewHolder.header.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Does nothing when settings forbid profiles. Otherwise it adds a ProfileFragment over the
     * root view on the back stack, which onBackPressed pops, and hides the keyboard.
     */
    public void openProfile(String nick) {
        if (!appController.settings.canOpenProfile()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = ProfileFragment.newInstance(nick);
        ft.add(R.id.root, fragment);
        ft.addToBackStack("profile_fragment");
        ft.commit();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getDecorView().getRootView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns nick, name and IS_GROUP with RESULT_OK. A null user gives RESULT_CANCELED with no
     * data. In both cases the activity finishes.
     */
    public static void finishWithUser(MyUserListActivity activity, ChatSession user) {
        Intent intent = new Intent();

        if (user != null) {
            intent.putExtra("nick", user.nick);
            intent.putExtra("name", user.getDisplayName());
            intent.putExtra("IS_GROUP", user.isGroup);
            activity.setResult(RESULT_OK, intent);
        } else {
            activity.setResult(RESULT_CANCELED);
        }

        activity.finish();
    }

    /**
     * Builds a JSON array from every selected row of allUsers, including rows hidden by the
     * search. A selected group contributes its members' nicks instead of its own, so a nick that
     * is also selected on its own appears twice.
     */
    public static void finishWithSelectedUsers(MyUserListActivity activity) {
        JSONArray userList = new JSONArray();

        for (ChatSession user : activity.allUsers) {
            if (user.selected) {
                if (user.isGroup) {
                    ArrayList<ChatSession> members = ChatDatabase.instance.getGroupMembers(user.nick);
                    for (ChatSession member : members) {
                        userList.put(member.nick);
                    }
                } else {
                    userList.put(user.nick);
                }
            }
        }

        // Finishes when something was chosen or empty results are allowed. The users extra is
        // omitted when the array is empty, so the caller then gets RESULT_OK without that key.
        if (activity.allowEmptySelection || userList.length() > 0) {
            Intent intent = new Intent();
            if (userList.length() > 0)
                intent.putExtra("users", userList.toString());

            activity.setResult(RESULT_OK, intent);

            activity.finish();
        } else {
            // seleção vazia não permitida
            try {
                // Otherwise the activity stays open and a dialog asks for a selection, shown only
                // if the state is not yet saved.
                activity.dialog = new AlertDialog.Builder(activity)
                        .setMessage(R.string.missing_selection_dialog_message)
                        .setPositiveButton(R.string.close, new CloseDialogListener(activity)).create();

                if (!activity.isStateSaved()) {
                    activity.dialog.show();
                }

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public AuthBase createEventListener() {
        // Routes client callbacks. User updates and removals schedule a debounced redraw, while
        // session, server, state and connection events go to the activity's handler methods.
        return new AuthBase(this) {

            @Override
            public void onSessionRestored() {
                MyUserListActivity.this.handleSessionRestored();
            }

            @Override
            public void onServerEvent(ServerEvent event) {
                handleServerEvent(event);
            }

            @Override
            public void onUserRemoved(String nick) {
                scheduleAdapterRefresh();
            }

            @Override
            public void onUserUpdated(String nick) {
                scheduleAdapterRefresh();
            }

            @Override
            public void onStateChanged() {
                handleEngineStopped();
            }

            @Override
            public void onConnectionChanged(boolean connected, boolean reconnecting, boolean failed, String message) {
                handleConnectionState(connected, reconnecting, failed, message, true);
            }

            @Override
            public void onRelationsUpdated(ServerEvent event) {
                // Only this notification type reloads the list (on the UI thread, the event comes
                // with a server reply); other relation events are ignored.
                if (event.type == ServerEvent.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadUsers();
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "MyUserListActivity: onResume");
        // Returning to the list while the controller still reports a channel that is not
        // audio-only closes the list.
        if (appController.channelId != null && !appController.audioOnly) { // O canal não foi fechado ao sair
            Log.d(TAG, "MyUserListActivity: onResume: appController.getChannel() != null");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pops an open profile fragment, and only closes the activity when none is
        // left.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onNetworkReconnected() {
        // After reconnection the list is reloaded except for followers and in multiple choice. A
        // reload there would reset toggled selections to preselectedUsers.
        if (listType != LIST_TYPE_FOLLOWERS && !multipleChoice) {
            loadUsers();
        }
    }

}
