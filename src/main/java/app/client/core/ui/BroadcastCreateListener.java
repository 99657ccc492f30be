/*
 * Checks the name field and turns the picked nicks into the members array for a new broadcast.
 */
package app.client.core.ui;

import androidx.appcompat.app.AlertDialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.conectaai.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Create button of a new broadcast: needs a title, then creates it with the picked members.
 */
public class BroadcastCreateListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;
    public final MyGroupProfileActivity.ViewHolder viewHolder;

    public BroadcastCreateListener(MyGroupProfileActivity.GroupListAdapter adapter, MyGroupProfileActivity.ViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        MyGroupProfileActivity activity = adapter.activity;
        // The name is trimmed and stored before the check, so editedName holds the trimmed text
        // even when creation is refused.
        activity.editedName = viewHolder.groupNameEdit.getText().toString().trim();
        // A name made only of spaces trims to empty and is refused the same way.
        if (activity.editedName.isEmpty()) {
            activity.dialog = new AlertDialog.Builder(activity).setMessage(R.string.missing_group_name_dialog_message).setPositiveButton(R.string.close, null).show();
            return;
        }
        JSONArray members = new JSONArray();
        try {
            for (String nick : activity.selectedUsers) {
                // Each member goes in as an object with only a nick key; for example, nick u1
                // gives {"nick":"u1"}.
                members.put(new JSONObject().put("nick", nick));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty selection still calls createGroup, with an empty array; after a JSONException
        // the array holds only the members added before it.
        activity.createGroup(members);
    }
}
