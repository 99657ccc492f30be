/*
 * Extends ChatItem with the row state and relation flags of one user-list entry. fromCursor maps a
 * my_user row onto a new instance through two helpers that tolerate missing columns. A cursor from
 * a narrower query still gives an object, with absent text as null and absent flags as false.
 */
package app.model;

import android.database.Cursor;

/**
 * A row of a user or member list: a ChatItem with its list state (row type, section, header,
 * selection) and the relation flags of the my_user table.
 */
public class ChatSession extends ChatItem {
    /** Row type: 0 member, 1 header, 2 button. */
    public int type;
    /** List section: 1 users, 2 conversations. */
    public int section;
    public boolean header;
    public boolean selected;
    /** Text of a button row, and its icon. */
    public String title;
    public int iconRes;
    public boolean follower;
    public boolean following;
    public boolean blocked;
    public boolean friend;
    public boolean chatting;

    public ChatSession() {
    }

    public ChatSession(String nick) {
        super(nick);
    }

    /** The row's own text: a button row's title, else the user's name. */
    public String getAlias() {
        return title != null ? title : name;
    }

    /** True while the user's name has not been fetched from the server (lists show the nick till then). */
    public boolean needsInfo() {
        // Groups never need info. A user does when name is null or still equals the nick, as with
        // nick "ana" and name "ana".
        return !isGroup && (name == null || name.equals(nick));
    }

    /** A my_user row. */
    public static ChatSession fromCursor(Cursor cursor) {
        ChatSession s = new ChatSession(string(cursor, "nick"));
        s.name = string(cursor, "name");
        s.userData = string(cursor, "user_data");
        s.follower = flag(cursor, "follower");
        s.following = flag(cursor, "following");
        s.blocked = flag(cursor, "blocked");
        s.friend = flag(cursor, "friend");
        s.chatting = flag(cursor, "chatting");
        return s;
    }

    private static String string(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        // A missing column (index -1) and an SQL NULL both give null.
        return i < 0 || cursor.isNull(i) ? null : cursor.getString(i);
    }

    private static boolean flag(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        // Only the stored value 1 counts as true. Any other value, or a missing column, gives
        // false.
        return i >= 0 && cursor.getInt(i) == 1;
    }
}
