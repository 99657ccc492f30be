package tv.ip.my.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import app.call.ui.ClassesListFragment;
import app.call.ui.ConversationListFragment;
import app.call.ui.WebViewFragment;
import app.channel.ChannelsFragment;
import app.controller.AppController;
import app.controller.AuthBase;
import app.data.ChatDatabase;
import app.data.Session;
import app.shared.core.ui.BaseActivity;
import app.util.ServerEvent;
import app.util.Tab;
import tv.ip.conectaai.R;

/**
 * The launcher: one tab per {@link Tab} (channels, conversations, classes, web page), the conversation
 * search bar and the receivers of the main screen's local broadcasts. Without a signed-in user it
 * hands over to the registration screen.
 */
public class MyMainActivity extends BaseActivity {

    /**
     * What the main screen asks of the fragment it shows. Each fragment overrides the part it
     * serves; the rest does nothing.
     */
    public interface MainActivityCallbacks {
        default void refreshView() {
        }

        /**
         * @return true when the fragment used the back press
         */
        default boolean onBackPressed() {
            return false;
        }

        default void dispatchOffScreenTouch() {
        }

        default void updateConversationStatus(long messageId, int status, boolean delivered) {
        }

        default void clearConversations() {
        }

        default void resetList() {
        }

        default boolean isSelectionActive() {
            return false;
        }

        default void onSyncStateChanged(boolean syncing) {
        }

        default void scrollToTop() {
        }

        default void onConversationUpdated(ServerEvent event) {
        }

        default void onConversationAdded(ServerEvent event) {
        }

        default void onConversationDeleted(ServerEvent event) {
        }

        default void onSearchChanged(CharSequence query, boolean force) {
        }

        default void clearSearch() {
        }

        default void onDataCleared() {
        }

        default void onConnectionStateChanged(boolean wasConnected, boolean isConnecting, boolean connected) {
        }
    }

    /** The web tab's fragment while it is shown. */
    public MainActivityCallbacks mainActivityCallbacks;
    /** The conversation list while it is shown. */
    public MainActivityCallbacks conversationListCallbacks;

    public TabLayout tabLayout;
    public View searchBar;
    public EditText searchText;
    public Tab currentTab;

    public final BroadcastReceiver searchBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("EXTRA_ACTION", 0) == 1)
                openSearchBar();
            else
                closeSearchBar();
        }
    };

    public final BroadcastReceiver categoryFilterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent().setClassName(MyMainActivity.this, "tv.ip.my.activities.MyChannelCategoryFilterActivity"));
        }
    };

    /**
     * A change of the conversations (messages or groups fetched, a chat event) reloads the list on
     * the UI thread.
     */
    @Override
    public AuthBase createEventListener() {
        return new AuthBase(this) {
            @Override
            public void onChatListChanged() {
                onChatEvent(null);
            }

            @Override
            public void onChatEvent(final ServerEvent event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (conversationListCallbacks != null)
                            conversationListCallbacks.onConversationUpdated(event);
                    }
                });
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController controller = AppController.instance;
        // The Application's onCreate has finished: the sponsored connection's first check.
        controller.remoteConfig.startSponsor();
        if (!Session.instance.isLoggedIn()) {
            controller.startRegistrationActivity(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        searchBar = findViewById(R.id.search_bar);
        searchText = findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (conversationListCallbacks != null && searchBar.getVisibility() == View.VISIBLE)
                    conversationListCallbacks.onSearchChanged(s, false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchBar();
            }
        });

        tabLayout = findViewById(R.id.tabs);
        int[] titles = {R.string.tab_channels, R.string.tab_conversations, R.string.tab_classes, R.string.tab_web};
        for (Tab tab : Tab.values())
            tabLayout.addTab(tabLayout.newTab().setText(titles[tab.ordinal()]).setTag(tab), false);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab((Tab) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab.getTag() == Tab.CONVERSATIONS && conversationListCallbacks != null)
                    conversationListCallbacks.scrollToTop();
            }
        });
        tabLayout.getTabAt(controller.settings.lastTab.ordinal()).select();

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.registerReceiver(searchBarReceiver, new IntentFilter("SEARCH_BAR_ACTIONS"));
        broadcasts.registerReceiver(categoryFilterReceiver, new IntentFilter("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY"));
    }

    /**
     * Puts the tab's screen in the container and remembers the tab for the next start.
     */
    public void showTab(Tab tab) {
        if (tab == currentTab) return;
        if (currentTab == Tab.WEB && mainActivityCallbacks != null)
            mainActivityCallbacks.dispatchOffScreenTouch();
        currentTab = tab;
        mainActivityCallbacks = null;
        conversationListCallbacks = null;
        if (tab != Tab.CONVERSATIONS) closeSearchBar();

        Fragment fragment;
        if (tab == Tab.CHANNELS)
            fragment = new ChannelsFragment();
        else if (tab == Tab.CONVERSATIONS)
            fragment = new ConversationListFragment();
        else if (tab == Tab.CLASSES)
            fragment = ClassesListFragment.newInstance(tab.ordinal());
        else
            fragment = WebViewFragment.createInstance(AppController.instance.settings.getWebViewUrl(), true, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();

        AppController.instance.settings.lastTab = tab;
        ChatDatabase.getInstance().setInt("last_tab_key", tab.ordinal());
    }

    public void openSearchBar() {
        if (currentTab != Tab.CONVERSATIONS)
            tabLayout.getTabAt(Tab.CONVERSATIONS.ordinal()).select();
        searchBar.setVisibility(View.VISIBLE);
        searchText.requestFocus();
    }

    public void closeSearchBar() {
        if (searchBar == null || searchBar.getVisibility() != View.VISIBLE) return;
        searchBar.setVisibility(View.GONE);
        searchText.setText("");
        if (conversationListCallbacks != null)
            conversationListCallbacks.clearSearch();
    }

    /**
     * Called by the conversation list after each refresh; scrollToTop brings its first row into
     * view.
     */
    public void onConversationListRefreshed(boolean scrollToTop) {
        if (scrollToTop && conversationListCallbacks != null)
            conversationListCallbacks.scrollToTop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            openSearchBar();
            return true;
        }
        if (id == R.id.action_privacy) {
            startActivity(new Intent(this, MyPrivacySettingsActivity.class));
            return true;
        }
        if (id == R.id.action_new_group || id == R.id.action_new_broadcast) {
            startActivity(new Intent(this, MyGroupProfileActivity.class).putExtra("EXTRA_IS_BROADCAST", id == R.id.action_new_broadcast));
            return true;
        }
        // MyUserListActivity's list types: followers 0, followings 1, blocked 2, friends 4.
        int listType = id == R.id.action_followers ? 0 : id == R.id.action_following ? 1 : id == R.id.action_blocked ? 2 : id == R.id.action_friends ? 4 : -1;
        if (listType >= 0) {
            startActivity(new Intent(this, MyUserListActivity.class).putExtra("EXTRA_TYPE", listType));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mainActivityCallbacks != null)
            mainActivityCallbacks.refreshView();
    }

    @Override
    public void onBackPressed() {
        if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) {
            closeSearchBar();
            return;
        }
        if (mainActivityCallbacks != null && mainActivityCallbacks.onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.unregisterReceiver(searchBarReceiver);
        broadcasts.unregisterReceiver(categoryFilterReceiver);
        super.onDestroy();
    }
}
