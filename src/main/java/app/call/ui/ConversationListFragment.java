/*
 * Shows the user's conversations in a list backed by the local chat database, with
 * pull-to-refresh, a search filter and a long-press menu. loadConversations reads a fresh list
 * into conversations and a copy into allConversations. The adapter draws conversations, and the
 * search filter rebuilds conversations from allConversations plus matching followed contacts.
 * Server and state events arrive through the refresh listener and MainActivityCallbacks and end in
 * either a full reload or a one-second debounced redraw. A long press on a row builds group and
 * delete actions, which hand off to LeaveGroupCallback, GroupUpdateCallback and
 * ConversationMenuItemListener.
 */
package app.call.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.controller.AppController;
import app.controller.AuthBase;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.data.ChatDatabase;
import app.util.ServerEvent;
import app.model.ChatItem;
import app.model.ChatSession;
import app.model.Conversation;
import app.model.GroupInfo;
import common.ext.ui.util.UiUtils;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.util.AppImageView;

/**
 * Registers itself with MyMainActivity on attach, so the activity can push search, scroll and
 * status changes into it.
 */
public class ConversationListFragment extends BaseFragment implements MyMainActivity.MainActivityCallbacks {

    public ListView listView;
    public View emptyView;
    public SwipeRefreshLayout swipeRefresh;
    public int firstVisibleItem;
    /**
     * Last query passed to applySearchQuery. A non-empty value makes loadConversations re-run the
     * filter and makes getView highlight matches. clearConversations sets it to empty.
     */
    public String searchQuery;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. The debounce
     * below posts adapterRefreshTask onto it.
     */
    public Handler handler = new Handler();
    public ConversationAdapter adapter;
    /**
     * The list the adapter draws, and the list that click and context-menu positions index into.
     * It holds either the last database load or the filter's result, including any appended
     * contact rows.
     */
    public List<Conversation> conversations;
    /**
     * Full, unfiltered snapshot of the last reload. The search filter always reads from here,
     * never from conversations. A reload replaces it and never changes it in place.
     */
    public volatile List<Conversation> allConversations;

    @Override
    public void onAttach(Context con) {
        super.onAttach(con);

        try {
            ((MyMainActivity) con).conversationListCallbacks = this;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public AuthBase createRefreshListener() {
        return new AuthBase() {
            @Override
            public void onDataChanged() {
                refreshView();
            }

            @Override
            public void onUserUpdated(String username) {
                refreshView();
            }

            @Override
            public void onGroupUpdated(GroupInfo group) {
                refreshView();
            }

            @Override
            public void onStateChanged() {
                refreshView();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        if (AppController.debugLogging)
            Log.d("ConversationListFrag", "onCreate");
    }

    /**
     * Reloads from ChatDatabase 50 ms later, on a Handler bound to the calling thread's looper, so
     * the caller needs a looper, normally the main thread. Any exception inside the task is
     * printed, and the previous list stays shown.
     */
    public final void loadConversations() {
        if (AppController.debugLogging)
            Log.d("ConversationListFrag", "loadConversationList");
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        // A fresh list replaces the old reference, so views built against the old
                        // list are not affected.
                        conversations = ChatDatabase.instance.getConversations();
                        // A new snapshot replaces the old one, so a search still reading the
                        // old one on the filter's thread sees it unchanged.
                        allConversations = new ArrayList<>(conversations);
                        adapter.notifyDataSetChanged();
                        // Stops the pull-to-refresh spinner whether or not the reload came from a
                        // swipe.
                        swipeRefresh.setRefreshing(false);

                        // The empty view is only ever hidden here, never shown again, so it stays
                        // hidden once a non-empty list has loaded.
                        if (conversations.size() > 0)
                            emptyView.setVisibility(View.GONE);

                        // The fresh load has just replaced the filtered list with the full one, so
                        // the filter is run again to keep an active search in effect. Until the
                        // filter publishes, the full list is briefly shown.
                        if (searchQuery != null && !searchQuery.isEmpty())
                            applySearchQuery(searchQuery);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Debounces: each call cancels any pending run and schedules a new one 1000 ms out. Calls at
     * 0, 300 and 800 ms give a single redraw at 1800 ms.
     */
    public final void notifyAdapterChangedDelayed() {
        if (AppController.debugLogging)
            Log.d("ConversationListFrag", "notifyAdapterDataSetChanged");
        handler.removeCallbacks(adapterRefreshTask);
        handler.postDelayed(adapterRefreshTask, 1000);
    }

    /**
     * Redraws the rows from the current list without reading the database, then tells the main
     * activity that the list was refreshed.
     */
    public Runnable adapterRefreshTask = new Runnable() {
        @Override
        public void run() {
            if (AppController.debugLogging)
                Log.d("ConversationListFrag", "adapterDataSetChangedRunnable run");
            if (adapter != null)
                adapter.notifyDataSetChanged();
            try {
                if (getActivity() != null) {
                    // Compares canonical class names instead of using instanceof, so only an
                    // activity whose exact class matches MyMainActivity gets the callback; a
                    // subclass does not.
                    String name = getActivity().getClass().getCanonicalName();
                    if (name.equalsIgnoreCase(MyMainActivity.class.getCanonicalName()))
                        ((MyMainActivity) getActivity()).onConversationListRefreshed(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The result is handled by LeaveGroupCallback for this fragment and the given group.
     */
    public final void leaveGroup(String groupId, final String localUsername) {
        LeaveGroupCallback callback = new LeaveGroupCallback(this, groupId);
        controller.client.removeMember(groupId, localUsername, callback);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_conversation_list_fragment, menu);

        // The search entry is inflated but hidden, so the search branch in onOptionsItemSelected
        // only runs if something else makes the entry visible.
        menu.findItem(R.id.menu_search).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the search bar by a local broadcast with EXTRA_ACTION 1 instead of a direct call.
        // Returning false leaves the item unconsumed for other handlers.
        if (item.getItemId() == R.id.menu_search) {
            Intent openSearchBar = new Intent("SEARCH_BAR_ACTIONS");
            openSearchBar.putExtra("EXTRA_ACTION", 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(openSearchBar);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppController.debugLogging)
            Log.d("ConversationListFrag", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        listView = rootView.findViewById(R.id.list_view);
        // Context-menu requests from the list arrive in onCreateContextMenu, which checks for the
        // list_view id.
        listView.setOnCreateContextMenuListener(this);
        swipeRefresh = rootView.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads the local list and asks the controller to fetch messages and
                // groups. This method does not wait for those fetches.
                loadConversations();
                controller.fetchMessages(false);
                controller.fetchGroups();
                try {
                    if (getActivity() != null) {
                        String name = getActivity().getClass().getCanonicalName();
                        if (name.equalsIgnoreCase(MyMainActivity.class.getCanonicalName()))
                            ((MyMainActivity) getActivity()).onConversationListRefreshed(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accentColor);
        emptyView = rootView.findViewById(R.id.empty_list_view);
        // The empty view starts out visible; loadConversations hides it once a non-empty list
        // arrives.
        emptyView.setVisibility(View.VISIBLE);
        // The lists start empty so that getCount, scrollToTop and the filter see an empty list,
        // not null, before the first delayed load completes.
        conversations = new ArrayList<>();
        allConversations = new ArrayList<>();
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the displayed list. During a search, a tap therefore opens the
                // filtered row, including a contact row that the filter appended.
                Conversation conversation = conversations.get(position);
                Intent chatIntent = new Intent(getContext(), MyPrivateMessageActivity.class);
                chatIntent.putExtra("EXTRA_TARGET_USER", conversation.target);
                chatIntent.putExtra("EXTRA_IS_GROUP", conversation.isGroup);
                startActivity(chatIntent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ConversationListFragment.this.firstVisibleItem = firstVisibleItem;
            }
        });

        // onResume calls loadConversations again right after this, so two independent delayed
        // reloads are queued on first display.
        loadConversations();
        controller.fetchGroups();
        return rootView;
    }

    @Override
    public void refreshView() {
        if (AppController.debugLogging)
            Log.d("ConversationListFrag", "refreshView");
        notifyAdapterChangedDelayed();
    }

    @Override
    public void updateConversationStatus(long messageId, int status, boolean delivered) {
        if (AppController.debugLogging)
            Log.d("ConversationListFrag", "updateConversationStatus 2");
        for (Conversation c : conversations) {
            if (c.lastMessageId == messageId) {
                c.status = status;
                break;
            }
        }
        notifyAdapterChangedDelayed();
    }

    @Override
    public void clearConversations() {
        searchQuery = "";
        conversations.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void resetList() {
        // Empties the shown list in place and leaves searchQuery as it is.
        conversations.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        if (AppController.debugLogging)
            Log.d("ConversationListFrag", "onResume");
        super.onResume();

        loadConversations();
    }

    /**
     * Builds the long-press menu: the group's data and an optional leave/delete-broadcast entry
     * for groups (leaving only when unlocked), then the clean/delete entry for every row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.list_view) {
            final ListView lv = (ListView) v;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final Conversation conversation = (Conversation) lv.getItemAtPosition(info.position);
            String actionName;

            // Groups get a 'clean' action and users get 'delete'; further down, an inactive group
            // is switched to 'delete'.
            if (conversation.isGroup)
                actionName = getString(R.string.clean);
            else
                actionName = getString(R.string.delete);

            final String title;
            final String message;
            if (conversation.isGroup) {
                menu.add(R.string.goup_data).setIntent(new Intent(getContext(), MyGroupProfileActivity.class)
                        .putExtra("EXTRA_TARGET_GROUP", conversation.target).putExtra("EXTRA_IS_BROADCAST", conversation.isBroadcast));
                // The leave entry is added only when the settings allow leaving and the group
                // isn't locked. Broadcasts get delete wording instead of leave wording.
                if (!controller.settings.disableLeaveGroup && !ChatDatabase.instance.isLockedGroup(conversation.target)) {
                    if (conversation.isBroadcast) {
                        title = getString(R.string.delete_broadcast);
                        message = getString(R.string.delete_broadcast_dialog_text);
                    } else {
                        title = getString(R.string.leave_group);
                        message = getString(R.string.leave_group_dialog_text);
                    }
                    MenuItem.OnMenuItemClickListener deleteGroupListener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The group is looked up again when Yes is pressed.
                                                    // If it is no longer found, nothing is sent, but the
                                                    // dialog still closes and the list reloads.
                                                    final GroupInfo group = ChatDatabase.instance.getGroup(conversation.target);
                                                    if (group != null) {
                                                        GroupUpdateCallback groupUpdateCallback = new GroupUpdateCallback(ConversationListFragment.this, group);
                                                        List<ChatSession> gusers = ChatDatabase.instance.getGroupMembers(group.id);
                                                        // There are three cases: an owner with other members
                                                        // transfers ownership, an owner alone deletes the
                                                        // group, and anyone else leaves it.
                                                        if (group.owner && gusers.size() > 1) {
                                                            // admin with other members left - hand the group to the first member that isn't the local user
                                                            String newOwner = gusers.get(0).nick; // first user
                                                            int index = 0;
                                                            // Skips members whose nick equals the local channel,
                                                            // ignoring case. Example: members [me, bob, carol]
                                                            // with local channel "ME" pick index 1, bob.
                                                            while (newOwner.equalsIgnoreCase(controller.getLocalChannel())) { // Check recipient isn't local user
                                                                index++;
                                                                newOwner = gusers.get(index).nick;
                                                            }
                                                            controller.client.transferOwnership(group.id, newOwner, true, true, groupUpdateCallback);
                                                        } else if (group.owner && gusers.size() <= 1) {
                                                            // admin and no other members
                                                            controller.client.deleteGroup(group.id, groupUpdateCallback);
                                                        } else {
                                                            // not an admin
                                                            leaveGroup(group.id, controller.getLocalChannel());
                                                        }
                                                    }
                                                    dialog.dismiss();
                                                    // Reloads as soon as the request call returns,
                                                    // without waiting for the callback's result.
                                                    loadConversations();
                                                }
                                            })
                                    .setNegativeButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .show();
                            // Returning false leaves the click unconsumed; the dialog has already
                            // been shown at this point.
                            return false;
                        }
                    };
                    MenuItem item = menu.add(title);
                    item.setOnMenuItemClickListener(deleteGroupListener);
                }
            }

            // If the lookup fails, for example when getGroup returns null and reading inactive
            // throws, the exception is swallowed and the action stays 'clean'.
            if (conversation.isGroup) {
                try {
                    GroupInfo group = ChatDatabase.instance.getGroup(conversation.target);
                    if (group.inactive)
                        actionName = getString(R.string.delete);
                } catch (Exception e) {
                }
            }

            // Every row, group or user, gets this clean/delete entry. The confirmation dialog
            // comes from ConversationMenuItemListener, and ConfirmActionListener performs the
            // deletion.
            MenuItem.OnMenuItemClickListener clickListener = new ConversationMenuItemListener(this, actionName, conversation);
            MenuItem item = menu.add(actionName + " " + getString(R.string.conversation));
            item.setOnMenuItemClickListener(clickListener);
        }
    }

    @Override
    public boolean isSelectionActive() {
        return false;
    }

    @Override
    public void onSyncStateChanged(boolean syncing) {
    }

    @Override
    public void scrollToTop() {
        // Jumps to the first row only when there is at least one row and the list view exists.
        if (!conversations.isEmpty() && listView != null)
            listView.setSelection(0);
    }

    @Override
    public void onConversationUpdated(ServerEvent event) {
        if (AppController.debugLogging)
            Log.d("ConversationListFrag", "updateConversation");
        loadConversations();
    }

    @Override
    public void onConversationAdded(ServerEvent event) {
    }

    @Override
    public void onConversationDeleted(ServerEvent event) {
    }

    @Override
    public void onSearchChanged(CharSequence query, boolean force) {
        applySearchQuery(query);
    }

    /**
     * A non-empty query disables pull-to-refresh and runs the adapter filter, which works off the
     * main thread and then replaces the displayed list. An empty query re-enables refresh and
     * reloads from the database, which restores the full list. Example: typing "bo" filters the
     * list, and clearing the box reloads it.
     */
    public void applySearchQuery(CharSequence query) {
        searchQuery = query.toString();

        if (query.length() > 0) {
            swipeRefresh.setEnabled(false);
            if (adapter != null)
                adapter.getFilter().filter(query);
        } else {
            swipeRefresh.setEnabled(true);
            loadConversations();
        }
    }

    @Override
    public void clearSearch() {
        applySearchQuery("");
    }

    @Override
    public void onDataCleared() {
    }

    @Override
    public void onConnectionStateChanged(boolean wasConnected, boolean isConnecting, boolean connected) {
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById calls.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView time;
        public AppImageView icon;
        public View badge;
        public TextView badgeText;
        public ImageView mutedIcon;
        public ImageView errorIcon;
        public ImageView sendingIcon;
        public ImageView serverReceivedIcon;
        public ImageView clientReceivedIcon;
        public ImageView readIcon;
        public ImageView onlineBadge;
        public ViewGroup header;
        public ViewGroup margin;
        public TextView headerTitle;
    }

    /**
     * Draws the enclosing fragment's conversations list and filters from allConversations; it
     * keeps no data of its own.
     */
    public class ConversationAdapter extends BaseAdapter implements Filterable {

        public Filter getFilter() {
            return filter;
        }

        public Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Conversation> filterList = new ArrayList<>();

                // The snapshot is read once, since a reload may replace it meanwhile. A null
                // constraint returns the whole snapshot list itself, not a copy.
                List<Conversation> snapshot = allConversations;
                if (constraint != null && snapshot != null) {
                    int length = snapshot.size();
                    int i = 0;
                    while (i < length) {
                        Conversation item = snapshot.get(i);

                        boolean targetMatches = false;
                        boolean nameMatches = false;

                        if (item.target != null)
                            targetMatches = (item.target.toLowerCase()).contains(constraint.toString().toLowerCase());

                        if (item.getDisplayName() != null)
                            nameMatches = (item.getDisplayName().toLowerCase()).contains(constraint.toString().toLowerCase());

                        // Users match on target or display name, groups only on display name, both
                        // ignoring case. Example query "ana": a user with target "ana.lima"
                        // matches, but a group whose target contains "ana" and whose name is
                        // "Team" does not.
                        if ((!item.isGroup && targetMatches) || nameMatches) {
                            filterList.add(item);
                        }
                        i++;
                    }
                    results.values = filterList;
                    results.count = filterList.size();

                } else {
                    results.values = snapshot;
                    results.count = snapshot.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                conversations = (ArrayList<Conversation>) results.values;
                for (Conversation c : conversations)
                    c.showHeader = false;
                if (conversations.size() > 0)
                    conversations.get(0).showHeader = true;

                // This holds for any non-null constraint, so contacts are looked up even for an
                // empty one. A null constraint leaves the snapshot itself displayed and skips the
                // append, so the snapshot is never extended.
                if (constraint != null && constraint.length() >= 0) {

                    // followed users without an open conversation whose nick or name matches
                    String query = constraint.toString().toLowerCase();
                    ArrayList<ChatSession> contacts = new ArrayList<>();
                    ChatDatabase database = ChatDatabase.instance;
                    synchronized (database) {
                        // Selects users who are followed and not currently chatting and whose nick
                        // or name contains the query. The query is a bound argument, but any % or
                        // _ in it still act as LIKE wildcards.
                        String sql = String.format("SELECT * FROM %s WHERE %s=1 AND %s<>1 AND (%s LIKE ? OR %s LIKE ?)",
                                "my_user", "following", "chatting", "nick", "name");
                        String pattern = "%" + query + "%";
                        SQLiteDatabase db = database.getReadableDatabase();
                        Cursor cursor = null;
                        try {
                            cursor = db.rawQuery(sql, new String[]{pattern, pattern});
                            if (cursor.moveToFirst()) {
                                do {
                                    contacts.add(ChatSession.fromCursor(cursor));
                                } while (cursor.moveToNext());
                            }
                        } catch (Exception e) {
                            // A failed query is printed, and the contacts read up to that point
                            // are kept.
                            e.printStackTrace();
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    }

                    ArrayList<Conversation> filterList = new ArrayList<>();
                    // Builds one USER-type row per contact, with the display name as title and the
                    // nick as subtitle text. Without a display name, the nick is the title and
                    // lastMessage stays null.
                    for (ChatItem c : contacts) {
                        try {
                            Conversation conversation = new Conversation();
                            conversation.target = c.nick;
                            if (c.getDisplayName() != null && !c.getDisplayName().isEmpty()) {
                                conversation.displayName = c.getDisplayName();
                                conversation.lastMessage = c.nick;
                            } else
                                conversation.displayName = c.nick;

                            conversation.type = Conversation.Type.USER;
                            conversation.userData = c.userData;
                            conversation.isGroup = false;
                            filterList.add(conversation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The first contact row carries the 'people' header. Here conversations is the
                    // filter's own new list, so the append doesn't reach allConversations.
                    if (filterList.size() > 0) {
                        filterList.get(0).showHeader = true;
                        conversations.addAll(filterList);
                    }
                }

                // results.count counts only matched conversations, not the appended contacts, so a
                // search that matches only contacts calls notifyDataSetInvalidated.
                if (results.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }
        };

        public ConversationAdapter() {
        }

        @Override
        public int getCount() {
            // Treats an absent list as empty.
            return conversations != null ? conversations.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across reloads or searches.
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder holder;
            Conversation conversation = conversations.get(position);
            if (convertView == null) {
                rowView = getActivity().getLayoutInflater().inflate(R.layout.conversation_list_row, null);
                holder = new ViewHolder();
                holder.title = rowView.findViewById(R.id.listText);
                holder.subtitle = rowView.findViewById(R.id.listSubText);
                holder.time = rowView.findViewById(R.id.txt_time);
                holder.icon = rowView.findViewById(R.id.listIcon);
                holder.badge = rowView.findViewById(R.id.icon_badge);
                holder.badgeText = rowView.findViewById(R.id.txt_badge);
                holder.mutedIcon = rowView.findViewById(R.id.icon_muted);
                holder.errorIcon = rowView.findViewById(R.id.icon_status_error);
                holder.sendingIcon = rowView.findViewById(R.id.icon_status_sending);
                holder.serverReceivedIcon = rowView.findViewById(R.id.icon_status_srv_rcv);
                holder.clientReceivedIcon = rowView.findViewById(R.id.icon_status_cli_rcv);
                holder.readIcon = rowView.findViewById(R.id.icon_status_read);
                holder.onlineBadge = rowView.findViewById(R.id.img_online_badge);
                holder.header = rowView.findViewById(R.id.header);
                holder.margin = rowView.findViewById(R.id.margin);
                holder.headerTitle = rowView.findViewById(R.id.title);

                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            final SpannableString message;

            // During a search, the title is shown with the query highlighted in the accent color.
            if (searchQuery != null && !searchQuery.isEmpty())
                holder.title.setText(UiUtils.highlight(conversation.getDisplayName(), searchQuery, AppController.getColor(getActivity(), R.color.accentColor)));
            else
                holder.title.setText(conversation.getDisplayName());

            holder.subtitle.setVisibility(View.VISIBLE);
            int messageType = conversation.messageType;
            // Media and special types show a localized label after two spaces. The image span
            // replaces the first space with the icon, leaving one space before the label. Types 10
            // and 11 share one label, and type 13 reuses the image icon.
            if (messageType == 1) {
                String message_image = getContext().getString(R.string.notification_image);
                message_image = "  " + message_image;
                message = new SpannableString(message_image);
                Drawable drbl = ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_image_16dp);
                drbl.setBounds(0, 0, drbl.getIntrinsicWidth(), drbl.getIntrinsicHeight());
                ImageSpan spanImg = new ImageSpan(drbl);
                message.setSpan(spanImg, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            } else if (messageType == 2) {
                String message_audio = getContext().getString(R.string.notification_audio);
                message_audio = "  " + message_audio;
                message = new SpannableString(message_audio);
                Drawable drbl = ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_audio_16dp);
                drbl.setBounds(0, 0, drbl.getIntrinsicWidth(), drbl.getIntrinsicHeight());
                ImageSpan spanImg = new ImageSpan(drbl);
                message.setSpan(spanImg, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            } else if (messageType == 3) {
                String message_video = getContext().getString(R.string.notification_video);
                message_video = "  " + message_video;
                message = new SpannableString(message_video);
                Drawable drbl = ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_video_16dp);
                drbl.setBounds(0, 0, drbl.getIntrinsicWidth(), drbl.getIntrinsicHeight());
                ImageSpan spanImg = new ImageSpan(drbl);
                message.setSpan(spanImg, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            } else if (messageType == 4) {
                String message_location = getContext().getString(R.string.notification_location);
                message_location = "  " + message_location;
                message = new SpannableString(message_location);
                Drawable drbl = ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_location_16dp);
                drbl.setBounds(0, 0, drbl.getIntrinsicWidth(), drbl.getIntrinsicHeight());
                ImageSpan spanImg = new ImageSpan(drbl);
                message.setSpan(spanImg, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (messageType == 5) {
                String message_document = getContext().getString(R.string.notification_document);
                message_document = "  " + message_document;
                message = new SpannableString(message_document);
                Drawable drbl = ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_document_16dp);
                drbl.setBounds(0, 0, drbl.getIntrinsicWidth(), drbl.getIntrinsicHeight());
                ImageSpan spanImg = new ImageSpan(drbl);
                message.setSpan(spanImg, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (messageType == 6) {
                String message_contact = getContext().getString(R.string.notification_contact);
                message_contact = "  " + message_contact;
                message = new SpannableString(message_contact);
                Drawable drbl = ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_contact_16dp);
                drbl.setBounds(0, 0, drbl.getIntrinsicWidth(), drbl.getIntrinsicHeight());
                ImageSpan spanImg = new ImageSpan(drbl);
                message.setSpan(spanImg, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (messageType == 7) {
                String message_proposal = getContext().getString(R.string.notification_proposal);
                message_proposal = "  " + message_proposal;
                message = new SpannableString(message_proposal);
                Drawable drbl = ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_proposal_16dp);
                drbl.setBounds(0, 0, drbl.getIntrinsicWidth(), drbl.getIntrinsicHeight());
                ImageSpan spanImg = new ImageSpan(drbl);
                message.setSpan(spanImg, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            } else if (messageType == 10 || messageType == 11) {
                String message_input_choice = getContext().getString(R.string.notification_input_choice);
                message_input_choice = "  " + message_input_choice;
                message = new SpannableString(message_input_choice);
                Drawable drbl = ContextCompat.getDrawable(getContext(), R.drawable.ic_question_answer_16dp);
                drbl.setBounds(0, 0, drbl.getIntrinsicWidth(), drbl.getIntrinsicHeight());
                ImageSpan spanImg = new ImageSpan(drbl);
                message.setSpan(spanImg, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            } else if (messageType == 13) {
                String message_sticker = getContext().getString(R.string.notification_sticker);
                message_sticker = "  " + message_sticker;
                message = new SpannableString(message_sticker);
                Drawable drbl = ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_image_16dp);
                drbl.setBounds(0, 0, drbl.getIntrinsicWidth(), drbl.getIntrinsicHeight());
                ImageSpan spanImg = new ImageSpan(drbl);
                message.setSpan(spanImg, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            } else {
                // Any other type shows the last message text, or an empty subtitle when that text
                // is null.
                String body = conversation.lastMessage != null ? conversation.lastMessage : "";
                message = SpannableString.valueOf(body);
            }

            // Incoming group rows get a "sender: " prefix, except type 9. Contact rows show plain
            // text, highlighted during a search, which drops any icon span. Every other row keeps
            // the spanned message.
            if (conversation.isGroup && !conversation.isOutgoing && conversation.messageType != 9 && conversation.senderName != null)
                holder.subtitle.setText(TextUtils.concat(conversation.senderName + ": ", message));
            else if (conversation.type == Conversation.Type.USER) {

                if (searchQuery != null && !searchQuery.isEmpty()) {
                    holder.subtitle.setText(UiUtils.highlight(message.toString(), searchQuery, AppController.getColor(getActivity(), R.color.accentColor)));
                }else
                    holder.subtitle.setText(message.toString());
            } else
                holder.subtitle.setText(message);

            boolean typing = false;
            boolean recording = false;
            boolean online = false;

            holder.onlineBadge.setVisibility(View.GONE);
            // For one-to-one rows, typing and then recording override the subtitle. Groups never
            // show either state or the online badge.
            if (!conversation.isGroup) {
                typing = controller.isTyping(conversation.target);
                recording = controller.isRecording(conversation.target);
                online = controller.isOnline(conversation.target);
                if (typing)
                    holder.subtitle.setText(getString(R.string.typing));
                else if (recording)
                    holder.subtitle.setText(getString(R.string.recording));

                if (online)
                    holder.onlineBadge.setVisibility(View.VISIBLE);
            }

            final boolean isInfoMessage = conversation.isGroup && conversation.messageType == 9;
            final long time = conversation.getTime();
            final String df;

            // Times are compared with the server's clock, not the device's. A time before
            // AppController.startOfDay of the server time shows a short date; a later one shows a
            // 24- or 12-hour time, per the device setting.
            final long curTime = AppController.instance.getServerTime();

            final long startOfToday = AppController.startOfDay(curTime);

            holder.time.setVisibility(View.VISIBLE);
            if (time < startOfToday) {
                @SuppressLint("WrongConstant") DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                df = format.format(time);
                holder.time.setText(df);
            } else {
                String timePatten = android.text.format.DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "hh:mm a";
                df = timePatten;
                holder.time.setText(android.text.format.DateFormat.format(df, time));
            }

            // All badge and status icons start hidden, because the row may be recycled.
            holder.badge.setVisibility(View.GONE);
            holder.mutedIcon.setVisibility(View.GONE);
            holder.errorIcon.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);
            holder.serverReceivedIcon.setVisibility(View.GONE);
            holder.clientReceivedIcon.setVisibility(View.GONE);
            holder.readIcon.setVisibility(View.GONE);

            // Status icons appear only on outgoing rows that aren't showing typing or recording
            // and aren't a group type-9 message. Status 1 shows error; 2 or lower, including 0 and
            // negatives, shows sending; 3 shows server received; 4 client received; 5 read;
            // anything higher shows no icon.
            if (conversation.isOutgoing && !typing && !recording && !isInfoMessage) {
                int status = conversation.status;
                if (status == 1)
                    holder.errorIcon.setVisibility(View.VISIBLE);
                else if (status <= 2)
                    holder.sendingIcon.setVisibility(View.VISIBLE);
                else if (status == 3)
                    holder.serverReceivedIcon.setVisibility(View.VISIBLE);
                else if (status == 4)
                    holder.clientReceivedIcon.setVisibility(View.VISIBLE);
                else if (status == 5)
                    holder.readIcon.setVisibility(View.VISIBLE);
            }

            int badgeNum = conversation.unreadCount;
            // A negative unread count is read from the database and cached on the row object, so
            // the lookup isn't repeated on later binds.
            if (badgeNum < 0) {
                badgeNum = ChatDatabase.instance.getUnreadCount(conversation.target);
                conversation.unreadCount = badgeNum;
            }

            // Capped for display: 150 unread shows as "99".
            if (badgeNum > 99)
                badgeNum = 99;

            holder.badgeText.setText(String.format(Locale.ENGLISH, "%d", badgeNum));
            // Net effect: the badge shows for a nonzero count, except that a type-9 row also needs
            // the count to be above zero.
            if (conversation.messageType == 9) {
                if (badgeNum > 0)
                    holder.badge.setVisibility(View.VISIBLE);

            } else
                holder.badge.setVisibility(View.VISIBLE);

            if (badgeNum == 0)
                holder.badge.setVisibility(View.GONE);

            // Contact rows from a search never show a badge or time. Rows with no last message
            // also hide their subtitle.
            if (conversation.type == Conversation.Type.USER) {
                holder.badge.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);

            } else if (conversation.lastMessage == null || conversation.lastMessage.isEmpty()) {
                holder.badge.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
            }

            // Broadcasts use a fixed icon, and groups load the group avatar over a placeholder.
            // Users get initials or their avatar, depending on settings. Only groups can show the
            // muted icon.
            if (conversation.isGroup) {
                if (conversation.isBroadcast) {
                    holder.icon.setImageId(R.drawable.ic_broadcast_message);
                } else {
                    holder.icon.setPlaceholderId(R.drawable.ic_avatar_group_56dp);
                    holder.icon.setImageURI(Uri.parse(AppController.instance.settings.getGroupAvatarUrl(conversation.target)));
                }
                if (conversation.muted)
                    holder.mutedIcon.setVisibility(View.VISIBLE);
            } else {
                if (AppController.instance.settings.useNameInitials()) {
                    holder.icon.setNameInitials(conversation.target);
                } else {
                    holder.icon.setPlaceholderId(R.drawable.ic_avatar_person_list_56dp);
                    holder.icon.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarUrl(conversation.target)));
                }
            }

            // The header marks the first row of each section: 'conversations', or 'people' for
            // contact rows. The top margin is dropped at position 0.
            if (conversation.showHeader) {
                String title = getString(R.string.conversations);
                if (conversation.type == Conversation.Type.USER)
                    title = getString(R.string.people);

                if (position == 0)
                    holder.margin.setVisibility(View.GONE);
                else
                    holder.margin.setVisibility(View.VISIBLE);

                holder.headerTitle.setText(title);
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setClickable(true);
            } else
                holder.header.setVisibility(View.GONE);

            return rowView;
        }
    }
}
