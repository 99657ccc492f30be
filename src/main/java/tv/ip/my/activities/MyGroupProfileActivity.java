/*
 * Shows one group or broadcast profile as a single ListView: a header row, the member rows and the
 * action rows, each drawn by GroupListAdapter according to its ChatSession type. With no group id
 * in the intent the screen is in creation mode, where the header collects a name and an avatar and
 * the member picker result feeds createGroup; otherwise it edits an existing group. In editing
 * mode, onCreate shows the cached GroupInfo and asks the server for a fresh copy; parseGroupInfo
 * stores that reply in the activity fields and the database, and loadMembersList rebuilds items
 * from the database. The adapter, the click handlers, the context menu and onActivityResult all
 * share the same activity fields: items, ownerNick, adminNicks, editedName, avatarId and
 * selectedUsers. Header redraws are batched through scheduleNotifyDataSetChanged.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.core.ui.AddMembersCallback;
import app.client.core.ui.AddUserListener;
import app.client.core.ui.AvatarClickListener;
import app.client.core.ui.AvatarOptionListener;
import app.client.core.ui.AvatarUploadListener;
import app.client.core.ui.BroadcastAddUserListener;
import app.client.core.ui.BroadcastCreateListener;
import app.client.core.ui.BroadcastFollowersListener;
import app.client.core.ui.CancelInviteListener;
import app.client.core.ui.AddUserCallback;
import app.client.core.ui.CreatingNameWatcher;
import app.client.core.ui.EditGroupCallback;
import app.client.core.ui.FollowersSwitchListener;
import app.client.core.ui.GroupInfoCallback;
import app.client.core.ui.GroupNameWatcher;
import app.client.core.ui.GroupAvatarUploadListener;
import app.client.core.ui.InviteUserListener;
import app.client.core.ui.LeaveGroupCallback;
import app.client.core.ui.MemberRoleCallback;
import app.client.core.ui.MuteSwitchListener;
import app.client.core.ui.RemoveMemberCallback;
import app.client.core.ui.ShareInviteListener;
import app.controller.AppController;
import app.controller.DeviceClient;
import app.controller.ApiResponse;
import app.controller.JsonResponseCallback;
import app.controller.RequestSigner;
import app.call.ui.ProfileFragment;
import app.data.ChatDatabase;
import app.chat.ChatMessage;
import app.model.GroupInfo;
import app.model.ChatSession;
import app.base.core.common.AppConstants;
import app.shared.core.ui.BaseActivity;
import app.util.ServerEvent;
import common.ext.ui.util.UiUtils;

import tv.ip.conectaai.R;
import tv.ip.my.util.AppImageView;

/**
 * Uses appController, dialog, showProgress and dismissProgress, which are not declared here and so
 * come from BaseActivity or above it; the listener and callback classes built in the adapter
 * receive the adapter or this activity and act on these public fields.
 */
public class MyGroupProfileActivity extends BaseActivity {

    public static final int NO_FLAGS = 0;

    /**
     * Null means creation mode, because onCreate sets isCreating only when EXTRA_TARGET_GROUP is
     * absent. Every server path that targets an existing group is built from this id.
     */
    public String groupId = null;
    /**
     * Filled from the EXTRA_FILE_ID extra of request code 100. While it is non-null, the header
     * shows this file instead of the group's server avatar, and createGroup sends it as avatar_id.
     */
    public String avatarId = null;

    public Toolbar toolbar;
    /**
     * Chooses the header layout and decides what the send menu item does: open the picker
     * (creating) or PATCH the name (editing).
     */
    public boolean isCreating = false;
    /**
     * Read from EXTRA_IS_BROADCAST. It hides the avatar and mute controls, removes the local user
     * and the leave row from the list, and adds the broadcast and followers flags when creating.
     */
    public boolean isBroadcast = false;

    /**
     * Nicks chosen for a new group or broadcast. Each OK result for code 102 rebuilds this list,
     * and openMemberPicker passes it back as USERLIST so the picker reopens with the earlier
     * choice.
     */
    public ArrayList<String> selectedUsers = new ArrayList<>();
    /**
     * Read only in createGroup, and there it counts only when isBroadcast is set.
     */
    public boolean followersEnabled = false;
    public boolean pendingFlag = false;

    /**
     * The group name as typed or as loaded from the cache. openMemberPicker refuses to continue
     * while it is null or empty, the send action PATCHes it, and createGroup posts it.
     */
    public String editedName = "";
    /**
     * Comma-separated display names of selectedUsers. An empty value hides the label in the
     * broadcast creation header.
     */
    public String selectedUsersText = "";

    /**
     * Stays null until onCreateOptionsMenu runs, which can happen after onCreate, so every use of
     * it is guarded.
     */
    public Menu menu;
    public GroupInfo groupInfo;
    /**
     * Both fields are filled by parseGroupInfo from the members array. They drive the badges, the
     * sort order in loadMembersList and the items offered in the context menu. The owner is never
     * added to adminNicks.
     */
    public String ownerNick;
    public List<String> adminNicks;
    public String groupName;
    public ListView listView;
    public GroupListAdapter adapter;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity; refreshTask therefore touches the adapter on that thread.
     */
    public Handler refreshHandler = new Handler();
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            Log.d("MyGroupProfileActivity", "notifyDataSetChanged->RUN");
            // Runs the one delayed refresh. Removing refreshTask afterwards drops any other copy
            // that is still queued, so a burst of calls ends in a single redraw.
            adapter.notifyDataSetChanged();
            refreshHandler.removeCallbacks(refreshTask);
        }
    };

    /**
     * Backing rows for the adapter. After loadMembersList it holds the header at index 0, then the
     * sorted members (type 0), then the action rows (type 2).
     */
    public List<ChatSession> items;

    /**
     * One holder class serves all three row layouts, and each layout fills only the fields it
     * uses. The action row reuses ownerBadge for its icon and muteView for its spacer.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public AppImageView avatar;
        public ImageView ownerBadge;
        public ImageView adminBadge;
        public EditText groupNameEdit;
        public AppImageView groupAvatar;
        public ImageButton uploadButton;
        public TextView uploadText;
        public Button addUserButton;
        public Button inviteUserButton;
        public View inviteView;
        public TextView inviteLink;
        public Button shareButton;
        public Button cancelInviteButton;
        public SwitchCompat muteSwitch;
        public View controlsView;
        public TextView memberCountText;
        public SwitchCompat followersSwitch;
        public SwitchCompat followersSwitch2;
        public View muteView;
        public View followersView;
        public View avatarContainer;
        public View broadcastControlsView;
        public Button createBroadcastButton;
        public Button addBroadcastUserButton;
        public TextView selectedUsersText;

        public ViewHolder() {
        }
    }

    /**
     * A non-static inner class, so getView reads the activity's fields and flags directly each
     * time it binds a row.
     */
    public class GroupListAdapter extends BaseAdapter {
        public final MyGroupProfileActivity activity = MyGroupProfileActivity.this;

        public GroupListAdapter() {
        }

        @Override
        public int getCount() {
            // The null check lets the ListView ask for a count before items has been created.
            return items != null ? items.size() : 0;
        }

        @Override
        public ChatSession getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the row types in use (0 member, 1 header, 2 action). The ListView only
            // recycles a view into a row whose type is the same, and types must lie between 0 and
            // this count minus one.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // The type field that loadMembersList or onCreate set decides the layout. Rows read
            // from the database take the default branch in getView.
            return getItem(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            ChatSession person = getItem(position);

            ViewHolder viewHolder;

            int type = getItemViewType(position);

            Log.d("FOCUSLOG", "getView: position: " + position + " - type: " + type);

            // Java matches the case labels before falling back to default, even though default is
            // written first. Type 0, and any value other than 1 or 2, draws a member row.
            switch (type) {
                default:
                    // Inflates and caches the holder only when no view can be recycled. Because
                    // the view types are declared, a recycled view always carries the holder of
                    // this same layout.
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.person_list_row, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = (TextView) convertView.findViewById(R.id.listText);
                        viewHolder.subtitle = (TextView) convertView.findViewById(R.id.listSubText);
                        viewHolder.avatar = (AppImageView) convertView.findViewById(R.id.listIcon);
                        viewHolder.ownerBadge = (ImageView) convertView.findViewById(R.id.img_owner_badge);
                        viewHolder.adminBadge = (ImageView) convertView.findViewById(R.id.img_admin_badge);
                        view = convertView;
                        view.setTag(viewHolder);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }
                    // A contact with an alias shows the alias as the title and the nick below it.
                    // Without one, the nick is the title and the subtitle line is removed.
                    if (person.getAlias() != null) {
                        viewHolder.title.setText(person.getAlias());
                        viewHolder.subtitle.setText(person.nick);
                        viewHolder.subtitle.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.title.setText(person.nick);
                        viewHolder.subtitle.setVisibility(View.GONE);
                    }
                    // Both badges are hidden first because a recycled row may still show the badge
                    // of the member it held before.
                    viewHolder.adminBadge.setVisibility(View.GONE);
                    viewHolder.ownerBadge.setVisibility(View.GONE);
                    // The owner test ignores case, but the admin test uses contains and is
                    // case-sensitive. An owner gets only the owner badge, never both.
                    if (person.nick.equalsIgnoreCase(ownerNick)) {
                        Log.d("GROUPLOG", person.nick + " - owner: " + ownerNick);
                        viewHolder.ownerBadge.setVisibility(View.VISIBLE);
                    } else if (adminNicks.contains(person.nick)) {
                        Log.d("GROUPLOG", person.nick + " - adms: " + adminNicks.toString());
                        viewHolder.adminBadge.setVisibility(View.VISIBLE);
                    }
                    // The avatar URL is derived from the member's nick alone, so no GroupInfo is
                    // needed to draw a member row.
                    viewHolder.avatar.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarUrl(person.nick)));
                    return view;
                case 1:
                    Log.d("FOCUSLOG", "getHeaderView()");

                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.group_header_list_row, null);
                        viewHolder = new ViewHolder();
                        Log.d("FOCUSLOG", "getHeaderView->inflate");
                        viewHolder.groupNameEdit = (EditText) convertView.findViewById(R.id.txt_group_name);
                        viewHolder.groupAvatar = (AppImageView) convertView.findViewById(R.id.imgAvatar);
                        viewHolder.memberCountText = (TextView) convertView.findViewById(R.id.txt_user_count);
                        viewHolder.uploadButton = (ImageButton) convertView.findViewById(R.id.btn_upload);
                        viewHolder.uploadText = (TextView) convertView.findViewById(R.id.btn_upload_txt);
                        viewHolder.addUserButton = (Button) convertView.findViewById(R.id.btn_add_user);
                        viewHolder.inviteUserButton = (Button) convertView.findViewById(R.id.btn_invite_user);
                        convertView.findViewById(R.id.btn_invite_here);
                        viewHolder.shareButton = (Button) convertView.findViewById(R.id.btn_invite_share);
                        viewHolder.cancelInviteButton = (Button) convertView.findViewById(R.id.btn_cancel_invite);
                        viewHolder.inviteLink = (TextView) convertView.findViewById(R.id.invite_link);
                        viewHolder.inviteView = convertView.findViewById(R.id.invite_user_view);
                        viewHolder.muteSwitch = (SwitchCompat) convertView.findViewById(R.id.btn_switch_mute);
                        viewHolder.controlsView = convertView.findViewById(R.id.view_controls_1);
                        viewHolder.muteView = convertView.findViewById(R.id.switch_mute_view);
                        viewHolder.followersView = convertView.findViewById(R.id.switch_followers_view);
                        viewHolder.avatarContainer = convertView.findViewById(R.id.avatar_container);
                        viewHolder.broadcastControlsView = convertView.findViewById(R.id.view_controls_create_broadcast);
                        viewHolder.addBroadcastUserButton = (Button) convertView.findViewById(R.id.btn_add_user_broadcast);
                        viewHolder.createBroadcastButton = (Button) convertView.findViewById(R.id.btn_create_broadcast);
                        viewHolder.followersSwitch = (SwitchCompat) convertView.findViewById(R.id.btn_switch_followers);
                        viewHolder.followersSwitch2 = (SwitchCompat) convertView.findViewById(R.id.btn_switch_followers2);
                        viewHolder.selectedUsersText = (TextView) convertView.findViewById(R.id.txt_selected_users);
                        convertView.setTag(viewHolder);
                    } else {
                        Log.d("FOCUSLOG", "getHeaderView->getTag");
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    // Creation header. The name field is always editable here, whatever the role,
                    // since no group exists yet.
                    if (isCreating) {
                        Log.d("FOCUSLOG", "getHeaderView: isCreating");

                        if (isBroadcast) {
                            // A new broadcast has no avatar. The name hint switches to a title,
                            // and the add-users, create and followers controls appear instead.
                            viewHolder.avatarContainer.setVisibility(View.GONE);
                            viewHolder.uploadButton.setVisibility(View.GONE);
                            viewHolder.avatarContainer.setVisibility(View.GONE);
                            viewHolder.groupNameEdit.setHint(R.string.title);
                            viewHolder.broadcastControlsView.setVisibility(View.VISIBLE);
                            viewHolder.addBroadcastUserButton.setOnClickListener(new BroadcastAddUserListener(this));
                            viewHolder.createBroadcastButton.setOnClickListener(new BroadcastCreateListener(this, viewHolder));
                            viewHolder.followersSwitch.setOnClickListener(new BroadcastFollowersListener(this, viewHolder));

                            // An empty selection also hides the label, so no blank line is left
                            // under the buttons.
                            if (selectedUsersText.isEmpty()) {
                                viewHolder.selectedUsersText.setText("");
                                viewHolder.selectedUsersText.setVisibility(View.GONE);
                            } else {
                                viewHolder.selectedUsersText.setText(selectedUsersText);
                                viewHolder.selectedUsersText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            viewHolder.avatarContainer.setVisibility(View.VISIBLE);

                            viewHolder.uploadText.setVisibility(View.VISIBLE);
                            viewHolder.uploadButton.setVisibility(View.VISIBLE);

                            viewHolder.groupNameEdit.setHint(R.string.group_name);
                            viewHolder.broadcastControlsView.setVisibility(View.GONE);
                            viewHolder.uploadButton.setOnClickListener(new AvatarUploadListener(this));
                            // Shows the uploaded picture once request code 100 has returned a file
                            // id; before that the default image in the layout stays in place.
                            if (avatarId != null) {
                                viewHolder.groupAvatar.setImageURI(Uri.parse(AppController.instance.settings.getAvatarUrl(avatarId)));
                            }
                        }

                        viewHolder.groupNameEdit.setEnabled(true);
                        viewHolder.groupNameEdit.setFocusableInTouchMode(true);
                        viewHolder.groupNameEdit.setFocusable(true);

                        // Focuses the name field and moves the cursor to the end of any text
                        // already typed. This is why the header is redrawn with care in creation
                        // mode.
                        viewHolder.groupNameEdit.requestFocus();
                        viewHolder.groupNameEdit.setSelection(viewHolder.groupNameEdit.getText().length());
                        viewHolder.groupNameEdit.addTextChangedListener(new CreatingNameWatcher(this));
                    } else {

                        // Editing header for an existing group or broadcast. groupInfo is read
                        // here without a null check, so this branch depends on groupInfo having
                        // been set first by the cache or by parseGroupInfo.
                        Log.d("FOCUSLOG", "getHeaderView: isEditing");

                        if (isBroadcast) {
                            // A broadcast shows the followers switch in place of the mute switch
                            // and has no avatar. A group keeps mute, and tapping its avatar opens
                            // AvatarClickListener.
                            viewHolder.broadcastControlsView.setVisibility(View.GONE);
                            viewHolder.avatarContainer.setVisibility(View.GONE);
                            viewHolder.uploadButton.setVisibility(View.GONE);
                            viewHolder.avatarContainer.setVisibility(View.GONE);
                            viewHolder.muteView.setVisibility(View.GONE);
                            viewHolder.followersView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.broadcastControlsView.setVisibility(View.GONE);
                            viewHolder.muteView.setVisibility(View.VISIBLE);
                            viewHolder.followersView.setVisibility(View.GONE);
                            viewHolder.groupAvatar.setOnClickListener(new AvatarClickListener(this));
                        }

                        viewHolder.controlsView.setVisibility(View.VISIBLE);
                        // Binds the stored name, so text typed before a redraw survives only if a
                        // watcher has copied it into editedName.
                        viewHolder.groupNameEdit.setText(editedName);
                        // Only member rows count, since the leave row is missing in guest mode.
                        int memberCount = countRegularMembers();
                        // The count is put into the group_members_count format string. For
                        // example, three member rows give the value 3.
                        viewHolder.memberCountText.setText(String.format(getString(R.string.group_members_count), memberCount));

                        // A freshly uploaded file, if there is one, wins over the avatar already
                        // stored on the server for this group id.
                        if (avatarId != null) {
                            viewHolder.groupAvatar.setImageURI(Uri.parse(AppController.instance.settings.getAvatarUrl(avatarId)));
                        } else {
                            viewHolder.groupAvatar.setImageURI(Uri.parse(AppController.instance.settings.getGroupAvatarUrl(groupInfo.id)));
                        }

                        viewHolder.muteSwitch.setChecked(groupInfo.muted);
                        viewHolder.muteSwitch.setOnClickListener(new MuteSwitchListener(this, viewHolder));

                        viewHolder.followersSwitch2.setChecked(groupInfo.followers);
                        viewHolder.followersSwitch2.setOnClickListener(new FollowersSwitchListener(this, viewHolder));

                        // Owners and admins get the editable name, add, invite, upload and share
                        // controls. The invite link is built by putting the group_url string in
                        // front of inviteLink().
                        if (groupInfo != null && (groupInfo.owner || groupInfo.admin)) {
                            Log.d("FOCUSLOG", "getHeaderView: isOwner || isAdmin");

                            viewHolder.groupNameEdit.setEnabled(true);
                            viewHolder.groupNameEdit.setFocusableInTouchMode(true);
                            viewHolder.groupNameEdit.setFocusable(true);
                            viewHolder.addUserButton.setVisibility(View.VISIBLE);
                            viewHolder.uploadText.setVisibility(View.VISIBLE);
                            viewHolder.uploadButton.setVisibility(View.VISIBLE);
                            viewHolder.inviteUserButton.setVisibility(View.VISIBLE);

                            viewHolder.inviteLink.setText(getString(R.string.group_url).concat(groupInfo.inviteLink()));
                            viewHolder.uploadButton.setOnClickListener(new GroupAvatarUploadListener(this));
                            viewHolder.inviteUserButton.setOnClickListener(new InviteUserListener(this, viewHolder));
                            viewHolder.addUserButton.setOnClickListener(new AddUserListener(this));
                            viewHolder.shareButton.setOnClickListener(new ShareInviteListener(this));
                            viewHolder.cancelInviteButton.setOnClickListener(new CancelInviteListener(this));
                            viewHolder.groupNameEdit.addTextChangedListener(new GroupNameWatcher(this));
                        }
                        // Não é admin nem dono
                        else {
                            Log.d("FOCUSLOG", "getHeaderView: isCommonUser");

                            // Ordinary members get a read-only name. TYPE_NULL stops the keyboard
                            // from being offered, and the upload listener is cleared so a recycled
                            // header cannot keep an admin's action.
                            viewHolder.groupNameEdit.setFocusable(false);
                            viewHolder.groupNameEdit.setEnabled(false);
                            viewHolder.groupNameEdit.setInputType(InputType.TYPE_NULL);
                            viewHolder.addUserButton.setVisibility(View.GONE);
                            viewHolder.uploadText.setVisibility(View.GONE);
                            viewHolder.uploadButton.setVisibility(View.GONE);
                            viewHolder.uploadButton.setOnClickListener(null);
                            viewHolder.inviteUserButton.setVisibility(View.GONE);
                            viewHolder.inviteView.setVisibility(View.GONE);
                        }
                    }

                    return convertView;
                // Action rows are clear conversation and leave group, which loadMembersList
                // creates.
                case 2:
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.button_list_row, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = (TextView) convertView.findViewById(R.id.listText);
                        viewHolder.ownerBadge = (ImageView) convertView.findViewById(R.id.listIcon);
                        viewHolder.muteView = convertView.findViewById(R.id.space);
                        view = convertView;
                        view.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                        view = convertView;
                    }
                    if (person.getAlias() != null) {
                        viewHolder.title.setText(person.getAlias());
                    }
                    // An iconRes of 0 means no icon. If the drawable cannot be loaded, the
                    // exception is swallowed and the row keeps whatever icon it had before.
                    if (person.iconRes != 0) {
                        try {
                            viewHolder.ownerBadge.setImageDrawable(ContextCompat.getDrawable(MyGroupProfileActivity.this, person.iconRes));
                        } catch (Exception e) {
                        }
                    }

                    // The spacer appears only under the clear-chat row. The nick serves as the row
                    // key both here and in the click handler.
                    if (person.nick.equalsIgnoreCase("btn_clear_chat")) {
                        viewHolder.muteView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.muteView.setVisibility(View.GONE);
                    }

                    return view;
            }
        }

    }

    /**
     * Sends the group request for the given activity; the reply is handled by GroupInfoCallback,
     * which this code does not show.
     */
    public static void fetchGroupInfo(MyGroupProfileActivity activity) {
        GroupInfoCallback cb = new GroupInfoCallback(activity);
        activity.appController.client.getGroup(activity.groupId, true, cb);
    }

    /**
     * Counts only type 0 rows, so the header and the action rows are left out. For example,
     * [header, ana, bia, carlos, clear, leave] gives 3.
     */
    public final int countRegularMembers() {
        int count = 0;
        for (ChatSession row : items) {
            if (row.type == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Expects a JSONObject with a body object and does nothing if body has no id. It starts from
     * the cached GroupInfo, so fields missing from the reply keep their stored values.
     */
    public static void parseGroupInfo(MyGroupProfileActivity activity, Object object) throws JSONException {
        GroupInfo groupInfo = null;
        JSONObject resp = (JSONObject) object;
        JSONObject jsonBody = resp.getJSONObject("body");
        if (jsonBody.has("id") && jsonBody.getString("id") != null) {
            groupInfo = ChatDatabase.instance.getGroup(jsonBody.getString("id"));
            if (groupInfo == null) {
                groupInfo = new GroupInfo();
            }
            groupInfo.id = jsonBody.getString("id");
            groupInfo.name = jsonBody.getString("name");

            int memCount = jsonBody.getInt("member_count");

            if (jsonBody.has("avatar_id")) {
                groupInfo.avatarId = jsonBody.getString("avatar_id");
            }

            // Each flag depends on whether its key is present, not on its value: a body holding
            // "mute": false still sets muted to true.
            if (jsonBody.has("mute")) {
                groupInfo.muted = true;
            } else {
                groupInfo.muted = false;
            }

            if (jsonBody.has("broadcast")) {
                groupInfo.broadcast = true;
            } else {
                groupInfo.broadcast = false;
            }

            if (jsonBody.has("followers")) {
                groupInfo.followers = true;
            } else {
                groupInfo.followers = false;
            }

            if (jsonBody.has("owner")) {
                groupInfo.owner = true;
            } else {
                groupInfo.owner = false;
            }

            if (jsonBody.has("admin")) {
                groupInfo.admin = true;
            } else {
                groupInfo.admin = false;
            }

            // A missing invite_token becomes null rather than an empty string.
            groupInfo.inviteToken = jsonBody.optString("invite_token", null);
            groupInfo.pending = false;

            // The new info is published on the activity before the members are read, so later
            // calls see the server's role flags.
            activity.groupInfo = groupInfo;

            ArrayList<String> list = new ArrayList<String>();

            // adminNicks is rebuilt from scratch on every reply, so a member who has been demoted
            // loses the badge. ownerNick is only overwritten when an owner entry appears.
            activity.adminNicks.clear();

            if (jsonBody.has("members")) {
                JSONArray members = jsonBody.getJSONArray("members");
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.getJSONObject(i);
                    String nick = member.getString("nick");

                    // Any member nick not yet in the local user table is added, so later lookups
                    // such as getDisplayName can find it.
                    if (ChatDatabase.instance.findUser(nick) == null) {
                        ChatDatabase.instance.addUser(nick, false);
                    }

                    // When an entry carries both keys, owner takes precedence, so the owner never
                    // appears in adminNicks.
                    if (member.has("owner")) {
                        activity.ownerNick = nick;
                    } else if (member.has("admin")) {
                        activity.adminNicks.add(nick);
                    }
                    list.add(nick);
                }
            }

            // Saves the info together with the member nick list, which loadMembersList reads back
            // through getGroupMembers.
            ChatDatabase.instance.saveGroup(groupInfo, list);
        }
    }

    /**
     * Rebuilds items from the database in display order. The result is [header, owner, admins,
     * other members, clear chat, leave group]; the leave row is added only when allowed.
     */
    public final void loadMembersList() {
        Log.d("MyGroupProfileActivity", "loadMembersList");

        items = ChatDatabase.instance.getGroupMembers(groupId);

        Log.d("MyGroupProfileActivity", "loadMembersList 1");

        // Sorting needs the owner's nick, so a list loaded before parseGroupInfo has set it stays
        // in database order.
        if (ownerNick != null) {

            // Sort order: the owner first, then admins, then everyone else by lowercased alias, or
            // by nick when there is no alias. With owner ana, admin bia and members carlos (no
            // alias) and zeca (alias "Beto"), the order is ana, bia, Beto, carlos.
            Collections.sort(items, new Comparator<ChatSession>() {
                @Override
                public int compare(ChatSession lhs, ChatSession rhs) {

                    /**
                     * O dono sempre corresponde a primeira entrada.
                     */
                    if (ownerNick.equalsIgnoreCase(lhs.nick)) {
                        return -1;
                    } else if (ownerNick.equalsIgnoreCase(rhs.nick)) {
                        return 1;
                    }

                    /**
                     * Os administradores vem logo na sequência do dono
                     */
                    if (adminNicks.contains(lhs.nick) && !adminNicks.contains(rhs.nick)) {
                        return -1;
                    } else if (!adminNicks.contains(lhs.nick) && adminNicks.contains(rhs.nick)) {
                        return 1;
                    }

                    /**
                     * Os demais membros
                     */
                    if (lhs.getAlias() != null && rhs.getAlias() == null) {
                        // Each side is compared by its visible label (alias if set, else nick),
                        // which matches what getView shows as the title.
                        return lhs.getAlias().toLowerCase().compareTo(rhs.nick.toLowerCase());
                    } else if (lhs.getAlias() == null && rhs.getAlias() != null) {
                        return lhs.nick.toLowerCase().compareTo(rhs.getAlias().toLowerCase());
                    } else if (lhs.getAlias() != null && rhs.getAlias() != null) {
                        return lhs.getAlias().toLowerCase().compareTo(rhs.getAlias().toLowerCase());
                    } else {
                        return lhs.nick.toLowerCase().compareTo(rhs.nick.toLowerCase());
                    }
                }
            });
        }

        Log.d("MyGroupProfileActivity", "loadMembersList 2");

        // em broadcast, o próprio usuário não aparece na lista
        if (isBroadcast) {
            for (ChatSession row : items) {
                // The break is required: removing from the list inside a for-each loop and then
                // continuing would throw ConcurrentModificationException. Only the first row
                // matching the local channel is removed.
                if (row.nick.equalsIgnoreCase(appController.getLocalChannel())) {
                    items.remove(row);
                    break;
                }
            }
        }

        Log.d("MyGroupProfileActivity", "loadMembersList 3");

        // The action rows are ChatSession objects whose nick is a fixed key ("btn_clear_chat",
        // "btn_leave_group"). The adapter and the click listener both match on that key.
        ChatSession btnClearChat = new ChatSession("btn_clear_chat");
        btnClearChat.type = 2;
        btnClearChat.title = getString(R.string.clear_conversation);
        btnClearChat.iconRes = R.drawable.ic_history_red_24dp;

        items.add(btnClearChat);

        // A broadcast never gets a leave row. Groups get one only while disableLeaveGroup is
        // false.
        if (!isBroadcast && !appController.settings.disableLeaveGroup) {
            ChatSession leaveGroup = new ChatSession("btn_leave_group");
            leaveGroup.type = 2;
            leaveGroup.title = getString(R.string.leave_group);
            leaveGroup.iconRes = R.drawable.ic_exit_red_24dp;

            items.add(leaveGroup);
        }

        // The header is inserted after sorting, so the comparator never sees it, and it sits at
        // index 0.
        ChatSession header = new ChatSession("group_info");
        header.type = 1;

        items.add(0, header);

        Log.d("FOCUSLOG", "loadMembersList->notifyDataSetChanged");

        // Notifies at once rather than through scheduleNotifyDataSetChanged, because the rows
        // themselves changed.
        adapter.notifyDataSetChanged();

        Log.d("MyGroupProfileActivity", "loadMembersList 5");
    }

    /**
     * Sets the toolbar title, the context menu registration and the row click handling for the
     * current mode, then schedules a redraw. In creation mode it installs no click listener.
     */
    public final void updateViewData() {
        if (isCreating) {
            if (isBroadcast) {
                toolbar.setTitle(R.string.new_broadcast);
                if (menu != null) {
                    // A new broadcast is finished with the header's create button, so the send
                    // item is hidden.
                    menu.findItem(R.id.btn_send).setVisible(false);
                }
            } else {
                toolbar.setTitle(R.string.new_group);
            }
        } else {

            if (isBroadcast) {
                toolbar.setTitle(R.string.broadcast);
            }

            // groupInfo is dereferenced here, so this branch runs only after the cache or
            // parseGroupInfo has set it.
            groupName = groupInfo.name;

            if (groupInfo != null && (groupInfo.owner || groupInfo.admin)) {
                if (menu != null) {
                    menu.findItem(R.id.btn_send).setVisible(false);
                }
                // Registering the list routes long presses to onCreateContextMenu, so only owners
                // and admins get the member menu. Both branches hide the send item.
                registerForContextMenu(listView);
            } else {
                if (menu != null) {
                    menu.findItem(R.id.btn_send).setVisible(false);
                }
                unregisterForContextMenu(listView);
            }

            // Replaces any earlier listener on each call. The handler reads the row type at click
            // time.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ChatSession item = adapter.getItem(position);
                    if (item.type == 2) {
                        if (item.nick.equalsIgnoreCase("btn_clear_chat")) {
                            // Any running progress dialog is closed before the confirmation dialog
                            // replaces the dialog field.
                            dismissProgress();
                            dialog = new AlertDialog.Builder(MyGroupProfileActivity.this).setMessage(R.string.clear_chat_message).setPositiveButton(R.string.yes_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Local messages are removed first, then the server history is
                                    // cleared. The null callback means no reply is handled.
                                    UiUtils.removeConversationData(MyGroupProfileActivity.this, groupId);
                                    AppController.instance.client.clearHistory(groupId, null);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else if (item.nick.equalsIgnoreCase("btn_leave_group")) {
                            dismissProgress();
                            dialog = new AlertDialog.Builder(MyGroupProfileActivity.this).setMessage(R.string.leave_group_message).setPositiveButton(R.string.yes_leave, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The setting is checked again when the user confirms, since
                                    // it may have changed after the list was built.
                                    if (!appController.settings.disableLeaveGroup) {
                                        LeaveGroupCallback cb = new LeaveGroupCallback(MyGroupProfileActivity.this);

                                        // An owner with other members hands ownership to someone
                                        // else and leaves. An owner alone deletes the group.
                                        // Anyone else removes their own nick.
                                        if (groupInfo.owner && countRegularMembers() > 1) {
                                            // transfere a posse para o primeiro membro que não seja o dono
                                            int count = 0;
                                            // Finds the first member row, which follows the
                                            // header. After sorting that row is the owner, and the
                                            // next loop steps past it: in [header, ana(owner),
                                            // bia, ...] count goes 1, then 2, and bia is picked.
                                            while (count < items.size()) {
                                                if (items.get(count).type == 0) break;
                                                count++;
                                            }

                                            String nick = items.get(count).nick;
                                            while (nick.equalsIgnoreCase(ownerNick) && count < items.size()) {
                                                nick = items.get(++count).nick;
                                            }

                                            appController.client.transferOwnership(groupId, nick, true, true, cb);
                                            showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                                        } else if (groupInfo.owner && countRegularMembers() <= 1) {
                                            // With one or no member rows, the owner's departure
                                            // deletes the whole group.
                                            appController.client.deleteGroup(groupId, cb);
                                            showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                                        } else {
                                            // A non-owner leaves by removing the local channel
                                            // nick. RemoveMemberCallback handles the reply, the
                                            // same as when an admin removes someone.
                                            String nick = appController.getLocalChannel();
                                            RemoveMemberCallback removeCb = new RemoveMemberCallback(MyGroupProfileActivity.this);
                                            appController.client.removeMember(groupId, nick, removeCb);
                                            showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                                        }
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    } else {
                        String nick = item.nick;
                        // Pops any profile already shown before adding a new one, so at most one
                        // ProfileFragment sits over R.id.root.
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            getSupportFragmentManager().popBackStack();
                        }
                        // Profiles open only when the settings allow it. The keyboard is hidden so
                        // it does not cover the fragment.
                        if (appController.settings.canOpenProfile()) {
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction transaction = fm.beginTransaction();
                            transaction.add(R.id.root, ProfileFragment.newInstance(nick, false));
                            transaction.addToBackStack("profile_fragment");
                            transaction.commit();
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                        }
                    }
                }
            });
        }

        Log.d("FOCUSLOG", "updateViewData->notifyDataSetChanged");

        scheduleNotifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only member rows of the user list get entries. Header and action rows, the owner and the
        // local user are all skipped, so no one can demote or remove the owner or themselves here.
        if (v.getId() == R.id.user_list) {
            ListView lv = (ListView) v;
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final ChatSession member = (ChatSession) lv.getItemAtPosition(acmi.position);
            if (member.type != 0) {
                return;
            }

            if (member.nick.equalsIgnoreCase(ownerNick)) {
                return;
            }

            String localNick = appController.getLocalChannel();
            if (member.nick.equalsIgnoreCase(localNick)) {
                return;
            }

            // Offers the opposite of the member's current role, judged by adminNicks, then always
            // offers removal.
            if (adminNicks.contains(member.nick)) {
                MenuItem dismissAdmin = menu.add(R.string.dismiss_as_admin);
                dismissAdmin.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem arg0) {
                        setMemberAdmin(MyGroupProfileActivity.this, member.nick, false);
                        return false;
                    }
                });
            } else if (!adminNicks.contains(member.nick)) {
                MenuItem makeAdmin = menu.add(R.string.make_admin);
                makeAdmin.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem arg0) {
                        setMemberAdmin(MyGroupProfileActivity.this, member.nick, true);
                        return false;
                    }
                });
            }

            MenuItem option = menu.add(R.string.remove_member);
            option.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem arg0) {
                    String nick = member.nick;
                    RemoveMemberCallback cb = new RemoveMemberCallback(MyGroupProfileActivity.this);
                    // Removal uses the same call and callback as leaving, but with the chosen
                    // member's nick.
                    appController.client.removeMember(groupId, nick, cb);
                    showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                    return false;
                }
            });
        }
    }

    /**
     * Shows progress, then PATCHes /device/{deviceId}/group/{groupId}/member/{nick} with {"admin":
     * isAdmin}. Without a device id or token it reports the missing session instead of sending
     * anything.
     */
    public static void setMemberAdmin(MyGroupProfileActivity activity, String nick, boolean isAdmin) {
        MemberRoleCallback responseCallback = new MemberRoleCallback(activity);
        activity.showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);

        DeviceClient client = activity.appController.client;

        String groupId = activity.groupId;

        if (client.deviceId != null && client.token != null) {
            if (groupId != null && nick != null) {
                // The nick is lowercased in the path; the other server paths in this file use the
                // group id unchanged.
                final String path = String.format("/device/%s/group/%s/member/%s", client.deviceId,
                        groupId, nick.toLowerCase());

                String content = null;
                JSONObject object = new JSONObject();
                try {
                    object.put("admin", isAdmin);
                    content = object.toString();
                    client.patch(path, RequestBody.create(RequestSigner.jsonType(), content),
                            ServerEvent.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY, responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            client.sessionHandler.onSessionMissing();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MyGroupProfileActivity", "onActivityResult");

        // Code 100 is the avatar upload result. The new file id only changes the header image; for
        // an existing group, nothing here sends it to the server.
        if (requestCode == 100) {
            Log.d("MyGroupProfileActivity", "onActivityResult: ACTION_UPLOAD_AVATAR");
            if (resultCode != Activity.RESULT_OK) ;
            else if (data != null && data.hasExtra("EXTRA_FILE_ID")) {
                avatarId = data.getStringExtra("EXTRA_FILE_ID");
                Log.d("FOCUSLOG", "onActivityResult->notifyDataSetChanged");
                scheduleNotifyDataSetChanged();
            }
        } else if (requestCode == 101) {
            Log.d("MyGroupProfileActivity", "onActivityResult: ACTION_CHOSE_MEMBER");
            if (resultCode == Activity.RESULT_OK) {
                String nicks = data.getStringExtra("users");
                if (nicks != null) {
                    // Null entries are skipped. If parsing fails partway, the array built so far
                    // is still sent.
                    JSONArray members = new JSONArray();
                    JSONObject member;
                    try {
                        JSONArray nickArray = new JSONArray(nicks);
                        for (int i = 0; i < nickArray.length(); i++) {
                            member = new JSONObject();
                            String nick = nickArray.getString(i);
                            if (nick != null) {
                                member.put("nick", nick);
                                members.put(member);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AddUserCallback responseCallback = new AddUserCallback(this);
                    DeviceClient client = appController.client;

                    if (client.deviceId != null && client.token != null) {
                        String content = null;

                        if (groupId != null) {
                            final String path = String.format("/device/%s/group/%s/member", client.deviceId, groupId);
                            content = members.toString();
                            client.post(path, RequestBody.create(RequestSigner.jsonType(), content),
                                    ServerEvent.NotificationType.NOTIFICATION_CREATE_GROUP, responseCallback);
                        }
                    } else {
                        client.sessionHandler.onSessionMissing();
                    }

                    // Progress is shown whenever a nick list came back, even when the session
                    // check failed.
                    showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                }
            }
        } else if (requestCode == 102) {
            Log.d("MyGroupProfileActivity", "onActivityResult: ACTION_CHOSE_MEMBERS");
            // A cancel keeps the previous selection; a result drops it before the new one is read.
            if (resultCode == Activity.RESULT_OK) {
                selectedUsers.clear();
                String nicks = data.getStringExtra("users");
                if (nicks != null) {
                    JSONArray members = new JSONArray();
                    JSONObject member;
                    selectedUsersText = "";
                    try {
                        JSONArray nickArray = new JSONArray(nicks);
                        for (int i = 0; i < nickArray.length(); i++) {
                            member = new JSONObject();
                            String nick = nickArray.getString(i);
                            if (nick != null) {
                                member.put("nick", nick);
                                members.put(member);

                                // A separator goes before every entry after the first. For ["ana",
                                // "bob"], where only ana has a stored display name ("Ana"), the
                                // text is "Ana, bob".
                                if (i > 0) {
                                    selectedUsersText += ", ";
                                }

                                String nomeContato1 = ChatDatabase.instance.getDisplayName(nick);

                                if (nomeContato1 == null) nomeContato1 = nick;

                                selectedUsersText += nomeContato1;

                                selectedUsers.add(nick);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A new broadcast only redraws its header to list the chosen users and waits
                    // for the create button. A new group is created immediately with this
                    // selection.
                    if (isCreating) {
                        if (isBroadcast) {
                            Log.d("FOCUSLOG", "onActivityResult->notifyDataSetChanged");
                            scheduleNotifyDataSetChanged();
                        } else {
                            createGroup(members);
                        }
                    } else {

                        // Existing group: PATCH /device/{deviceId}/group/{groupId} with
                        // {"members": [...]}; AddMembersCallback handles the reply.
                        AddMembersCallback cb = new AddMembersCallback(this);

                        DeviceClient client = appController.client;

                        if (client.deviceId != null && client.token != null) {
                            String content = null;
                            if (groupId != null) {
                                final String path = String.format("/device/%s/group/%s", client.deviceId, groupId);

                                JSONObject object = new JSONObject();

                                try {
                                    object.put("members", members);
                                    content = object.toString();

                                    client.patch(path, RequestBody.create(RequestSigner.jsonType(), content),
                                            ServerEvent.NotificationType.NOTIFICATION_CREATE_GROUP, cb);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            client.sessionHandler.onSessionMissing();
                        }
                    }
                } else if (isCreating && isBroadcast) {

                    selectedUsersText = "";
                    Log.d("FOCUSLOG", "onActivityResult->notifyDataSetChanged");
                    scheduleNotifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGroupProfileActivity", "onCreate");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getString("EXTRA_TARGET_GROUP", null);
            isBroadcast = extras.getBoolean("EXTRA_IS_BROADCAST", false);
        }

        // No target group in the intent means the screen creates a new one.
        if (groupId == null) {
            isCreating = true;
        }

        setContentView(R.layout.activity_group_profile);

        toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            if (isBroadcast) {
                toolbar.setTitle(R.string.broadcast);
            } else {
                toolbar.setTitle(R.string.goup_data);
            }
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        findViewById(R.id.view_controls_2);
        listView = (ListView) findViewById(R.id.user_list);
        // The list, admin list and adapter must exist before any load: getView reads adminNicks,
        // and parseGroupInfo clears it.
        items = new ArrayList<ChatSession>();
        adminNicks = new ArrayList<String>();
        adapter = new GroupListAdapter();
        listView.setAdapter(adapter);

        // Editing keeps the keyboard hidden on entry, shows the cached group at once, and asks the
        // server for a fresh copy in parallel.
        if (!isCreating) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            groupInfo = ChatDatabase.instance.getGroup(groupId);

            GroupInfoCallback cb = new GroupInfoCallback(this);

            appController.client.getGroup(groupId, true, cb);
            // A group not in the cache shows when the server's reply arrives.
            if (groupInfo == null) {
                return;
            }
            // Seeds the editable name from the cache, so the header and the send action start from
            // the stored name.
            editedName = groupInfo.name;
            loadMembersList();
        } else {
            // Creation starts with only the header row; there are no members or action rows yet.
            ChatSession header = new ChatSession("group_info");
            header.type = 1;
            items.add(0, header);
            Log.d("FOCUSLOG", "onCreate->notifyDataSetChanged");
            adapter.notifyDataSetChanged();
        }
        // Reached in creation mode and when a cached group exists. An uncached group returns
        // earlier and is drawn only after the server replies.
        updateViewData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_register_menu, menu);
        this.menu = menu;
        // Only a new group uses the send item, to go on to member selection. Editing and broadcast
        // creation hide it, as updateViewData does again later.
        if (isCreating && !isBroadcast) {
            menu.findItem(R.id.btn_send).setVisible(true);
        } else {
            menu.findItem(R.id.btn_send).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // In creation mode, send opens the multi-picker (code 102). Otherwise it PATCHes
            // {"name": editedName} to the group.
            case R.id.btn_send:
                if (isCreating) {
                    openMemberPicker(102);
                } else {
                    String content = null;
                    EditGroupCallback cb = new EditGroupCallback(this);

                    DeviceClient client = appController.client;

                    if (client.deviceId != null && client.token != null) {
                        if (groupId != null && editedName != null) {
                            final String path = String.format("/device/%s/group/%s", client.deviceId, groupId);
                            JSONObject object = new JSONObject();
                            try {
                                object.put("name", editedName);
                                content = object.toString();
                                client.patch(path, RequestBody.create(RequestSigner.jsonType(), content), ServerEvent.NotificationType.NOTIFICATION_UPDATE_GROUP, cb);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        client.sessionHandler.onSessionMissing();
                    }
                    // Progress is shown even when the session check failed or nothing was sent.
                    showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Closes any open dialog first, because the field holds only one. A group that exists adds a
     * third option to view the current image; path is passed through to AvatarOptionListener.
     */
    public static void showAvatarPicker(MyGroupProfileActivity activity, String path) {
        if (activity.dialog != null) {
            activity.dialog.dismiss();
        }

        String[] options;

        if (activity.groupInfo == null) {
            options = new String[]{activity.getString(R.string.select_image), activity.getString(R.string.camera)};
        } else {
            options = new String[]{activity.getString(R.string.select_image), activity.getString(R.string.camera), activity.getString(R.string.view_current_image)};
        }

        activity.dialog = new AlertDialog.Builder(activity).setItems(options, new AvatarOptionListener(activity, path)).show();
    }

    /**
     * Both picker modes require a non-empty editedName and show a dialog instead when it is
     * missing. The result comes back to onActivityResult under the same code.
     */
    public final void openMemberPicker(int code) {

        final String message;

        if (!(this.editedName != null && this.editedName.length() != 0)) {
            try {
                dialog = new AlertDialog.Builder(this).setMessage(R.string.missing_group_name_dialog_message).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return;
        }
        Intent intent = new Intent(this, MyUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", 1);

        // Code 102 allows up to 50 choices and preselects selectedUsers.
        if (code == 102) {
            String type = getString(R.string.group);
            if (isBroadcast) {
                type = getString(R.string.broadcast);
            }
            message = String.format(getString(R.string.group_limit_message), type);
            intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
            intent.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 50);
            intent.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", message);
            intent.putExtra("USERLIST", selectedUsers);
        } else if (code == 101) {

            // With 12 members in a group, count is 12, and the picker below allows 50 - 12 = 38 more.
            int count = countRegularMembers();
            // Blocks the picker once the member rows reach maxMembers from the settings. Below
            // that, the picker limit is computed from 50, not from maxMembers.
            if (count >= appController.settings.maxMembers) {
                try {
                    dialog = new AlertDialog.Builder(this).setMessage(R.string.group_limit_title).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return;
            }

            String type = getString(R.string.group);
            if (isBroadcast) {
                type = getString(R.string.broadcast);
            }
            message = String.format(getString(R.string.group_limit_message), type);
            intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
            intent.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 50 - count);
            intent.putExtra("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", message);
        }

        startActivityForResult(intent, code);
    }

    /**
     * Expects a JSON array string such as [{"field":"id","cause":"not found"}]. Such an entry
     * marks the group deleted locally and closes the screen. Any other shape, or an error that is
     * not a String, ends in the catch and is only printed.
     */
    public final void handleError(Object error) {
        if (error != null) {
            try {
                JSONArray array = new JSONArray((String) error);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.has("field") && object.has("cause") && object.getString("cause").equals("not found") && object.getString("field").equals("id")) {
                        ChatDatabase.instance.setGroupDeleted(groupId, true);
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void scheduleNotifyDataSetChanged() {
        Log.d("MyGroupProfileActivity", "notifyDataSetChanged");
        // Cancelling before posting makes this a debounce: calls 200 ms apart produce one refresh,
        // one second after the last call.
        refreshHandler.removeCallbacks(refreshTask);
        refreshHandler.postDelayed(refreshTask, 1000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGroupProfileActivity", "onResume");

        // Drops the cached group avatar and thumbnail images so a picture changed elsewhere is
        // fetched again. This is skipped while groupInfo is still unknown.
        if (groupInfo != null) {
            String id = groupInfo.id;

            AppImageView.invalidate(AppController.instance.settings.getGroupAvatarUrl(id));
            AppImageView.invalidate(AppController.instance.settings.getGroupThumbUrl(id));

            Log.d("FOCUSLOG", "onResume->notifyDataSetChanged");
            scheduleNotifyDataSetChanged();
        }
    }

    /**
     * Appends the local user to the given array as owner and admin, which changes the caller's
     * array, then POSTs /device/{deviceId}/group with the name, the optional avatar_id, the
     * members and, for broadcasts, the broadcast and followers flags.
     */
    public final void createGroup(JSONArray array) {

        JsonResponseCallback responseCallback = new JsonResponseCallback() {

            @Override
            public void onError(final ApiResponse response, Object msg, ServerEvent.NotificationType event) {
                // On failure the response goes to appController.handleResponse and the progress
                // dialog closes; the screen stays open so the user can retry.
                appController.handleResponse(response, event, null);
                dismissProgress();
            }

            @Override
            public void onSuccess(Object body, ServerEvent.NotificationType event) throws JSONException {
                Log.d("MyGroupProfileActivity", "createGroup: onSuccess: " + body.toString());

                dismissProgress();
                // The reply is stored through the same parser used for fetched groups;
                // groupInfo.id below comes from it.
                parseGroupInfo(MyGroupProfileActivity.this, body);

                // Posts a local system message (type 9, already marked with status 1) stating that
                // you created the group, so the new chat opens with that first entry.
                String description = String.format(Locale.getDefault(), "%s %s %s", getString(R.string.you), getString(R.string.create), getString(R.string.the_group));

                ChatMessage message = new ChatMessage();
                message.timestamp = AppController.instance.getServerTime();
                message.status = 1;
                message.text = description;
                message.type = 9;
                message.isSystem = true;
                message.groupId = groupInfo.id;
                message.sender = appController.getLocalChannel();
                message.timestamp = AppController.instance.getServerTime();
                message.prepare();
                appController.notifyMessage(message.toEvent());

                // Opens the new group's chat and closes this screen, so Back does not return to
                // the creation form.
                Intent intent = new Intent(MyGroupProfileActivity.this, MyPrivateMessageActivity.class);
                intent.putExtra("EXTRA_TARGET_USER", groupInfo.id);
                intent.putExtra("EXTRA_IS_GROUP", true);
                startActivity(intent);
                finish();
            }

        };

        JSONObject member = new JSONObject();

        try {
            member.put("nick", appController.getLocalChannel());
            member.put("owner", true);
            member.put("admin", true);
            array.put(member);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Followers apply only to broadcasts; groups never send the key.
        boolean followers = isBroadcast && followersEnabled;
        DeviceClient client = appController.client;
        if (client.deviceId != null && client.token != null) {
            String content = null;

            // Nothing is sent when editedName is null, but the progress dialog below is still
            // shown.
            if (editedName != null) {
                final String path = String.format("/device/%s/group", client.deviceId);

                JSONObject object = new JSONObject();

                try {
                    object.put("name", editedName);
                    if (avatarId != null) {
                        object.put("avatar_id", avatarId);
                    }
                    object.put("members", array);
                    if (isBroadcast) {
                        object.put("broadcast", true);
                        object.put("followers", followers);
                    }
                    content = object.toString();

                    client.post(path, RequestBody.create(RequestSigner.jsonType(), content),
                            ServerEvent.NotificationType.NOTIFICATION_CREATE_GROUP, responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            client.sessionHandler.onSessionMissing();
        }
        showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
    }

}
