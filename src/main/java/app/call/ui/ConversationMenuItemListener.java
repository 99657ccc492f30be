/*
 * Shows the confirmation dialog for a row's clean or delete action, using actionName in the title,
 * message and Yes label. Yes hands off to ConfirmActionListener, which reads this listener's
 * fields; Cancel only closes the dialog.
 */
package app.call.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import app.model.Conversation;
import tv.ip.conectaai.R;

public class ConversationMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final ConversationListFragment fragment;
    public final String actionName;
    /**
     * The row the menu was built for; ConfirmActionListener reads its target and group flag.
     */
    public final Conversation conversation;

    public ConversationMenuItemListener(ConversationListFragment fragment, String actionName, final Conversation conversation) {
        this.fragment = fragment;
        this.actionName = actionName;
        this.conversation = conversation;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(actionName + " " + fragment.getString(R.string.conversation))
                .setMessage(String.format(fragment.getString(R.string.conversation_custom_action_dialog_text), actionName.toLowerCase()))
                .setPositiveButton(fragment.getString(R.string.yes) + ", " + actionName.toLowerCase() + "!",
                        new ConfirmActionListener(this))
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
        return false;
    }
}
