package app.webview;

import java.util.Comparator;

import app.model.ChatSession;
import tv.ip.my.activities.MyUserListActivity;

/**
 * Orders the user list by display name (the nick when there is none), ignoring case.
 */
public class UserComparator implements Comparator<ChatSession> {
    public final MyUserListActivity activity;

    public UserComparator(MyUserListActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(ChatSession lhs, ChatSession rhs) {
        return label(lhs).compareToIgnoreCase(label(rhs));
    }

    private static String label(ChatSession user) {
        String name = user.getDisplayName();
        return name != null ? name : (user.nick != null ? user.nick : "");
    }
}
