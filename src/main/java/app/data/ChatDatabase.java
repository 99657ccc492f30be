/*
 * Wraps one SQLite file opened through SQLiteOpenHelper, with a single process-wide instance
 * created by init and returned by getInstance. The settings table keeps every value as text, so
 * the typed getters parse it and the typed setters write toString, and null means absent on both
 * sides. The user, group, conversation and message methods are synchronized on the instance and
 * keep rows linked by nick, group id and target. Saving a message creates its conversation and,
 * for a private chat, the my_user row it points to. Deleting a conversation also removes its
 * messages.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.chat.ChatMessage;
import app.model.ChatItem;
import app.model.ChatSession;
import app.model.Conversation;
import app.model.GroupInfo;

/**
 * The app's local SQLite store: a key/value table for settings and flags (AppSettings, screens),
 * and the chat cache the screens query: my_user, my_groups with group_members, conversations and
 * messages.
 */
public class ChatDatabase extends SQLiteOpenHelper {
    public static final String DB_NAME = "chat.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file: onCreate runs only
     * for a new file, and a higher number makes it call onUpgrade on an existing one.
     */
    private static final int DB_VERSION = 1;

    /**
     * It stays null until init has run, and getInstance returns it without a check.
     */
    public static ChatDatabase instance;

    public ChatDatabase(Context context) {
        // Keeping only the application context means the process-wide instance holds no activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /** Opens the store once per process. */
    public static synchronized ChatDatabase init(Context context) {
        // Being synchronized, concurrent first calls build only one helper; later calls ignore the
        // context they pass.
        if (instance == null) {
            instance = new ChatDatabase(context);
        }
        return instance;
    }

    public static ChatDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so each setting has at most one row, and setString can replace
        // it.
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE my_user (nick TEXT PRIMARY KEY, name TEXT, user_data TEXT,"
                + " follower INTEGER DEFAULT 0, following INTEGER DEFAULT 0, blocked INTEGER DEFAULT 0,"
                + " friend INTEGER DEFAULT 0, chatting INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE my_groups (id TEXT PRIMARY KEY, name TEXT, avatar_id TEXT, invite_token TEXT,"
                + " muted INTEGER DEFAULT 0, broadcast INTEGER DEFAULT 0, followers INTEGER DEFAULT 0,"
                + " owner INTEGER DEFAULT 0, admin INTEGER DEFAULT 0, pending INTEGER DEFAULT 0,"
                + " inactive INTEGER DEFAULT 0, locked INTEGER DEFAULT 0)");
        // The composite key lets a nick appear only once per group. saveGroup does not write owner
        // or admin, so the rows it inserts keep 0 there.
        db.execSQL("CREATE TABLE group_members (group_id TEXT, nick TEXT, owner INTEGER DEFAULT 0,"
                + " admin INTEGER DEFAULT 0, PRIMARY KEY (group_id, nick))");
        db.execSQL("CREATE TABLE conversations (target TEXT PRIMARY KEY, is_group INTEGER DEFAULT 0,"
                + " is_broadcast INTEGER DEFAULT 0, display_name TEXT, last_message TEXT,"
                + " last_message_id INTEGER DEFAULT 0, status INTEGER DEFAULT 0, message_type INTEGER DEFAULT 0,"
                + " outgoing INTEGER DEFAULT 0, sender_name TEXT, time INTEGER DEFAULT 0,"
                + " muted INTEGER DEFAULT 0, user_data TEXT)");
        // id comes from ChatMessage.id, so saving the same message twice overwrites a single row.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, target TEXT, sender TEXT, text TEXT,"
                + " type INTEGER DEFAULT 0, status INTEGER DEFAULT 0, timestamp INTEGER DEFAULT 0,"
                + " is_group INTEGER DEFAULT 0, outgoing INTEGER DEFAULT 0, read INTEGER DEFAULT 0,"
                + " file_id TEXT, local_path TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- key/value store: each getter returns null for an absent key

    public synchronized String getString(String key) {
        // try-with-resources closes the cursor, and the primary key means there is at most one
        // row.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public Boolean getBoolean(String key) {
        String v = getString(key);
        // Boolean.valueOf is true only for "true" in any case. Any other stored text, for example
        // "1" or "yes", reads as false, not null.
        return v == null ? null : Boolean.valueOf(v);
    }

    public Integer getInt(String key) {
        String v = getString(key);
        try {
            // Surrounding spaces are trimmed first. Text that still does not parse, such as "abc",
            // or "3.5" read as an int, gives null, just like an absent key.
            return v == null ? null : Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Long getLong(String key) {
        String v = getString(key);
        try {
            return v == null ? null : Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Double getDouble(String key) {
        String v = getString(key);
        try {
            // Double.valueOf also accepts forms such as "1e3", which reads as 1000.0.
            return v == null ? null : Double.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Stores the value; null removes the key. */
    public synchronized void setString(String key, String value) {
        // A null value goes to removeKey, so this path never stores a row with a null value.
        if (value == null) {
            removeKey(key);
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        // CONFLICT_REPLACE turns the insert into an upsert on key.
        getWritableDatabase().insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setBoolean(String key, Boolean value) {
        // The value is stored as "true" or "false", which getBoolean reads back.
        setString(key, value == null ? null : value.toString());
    }

    public void setInt(String key, Integer value) {
        setString(key, value == null ? null : value.toString());
    }

    public void setLong(String key, Long value) {
        setString(key, value == null ? null : value.toString());
    }

    public void setDouble(String key, Double value) {
        setString(key, value == null ? null : value.toString());
    }

    public synchronized void removeKey(String key) {
        getWritableDatabase().delete("settings", "key=?", new String[]{key});
    }

    // ---- users

    /** The cached user, or null when nick is not in my_user. */
    public synchronized ChatSession findUser(String nick) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM my_user WHERE nick=?", new String[]{nick})) {
            return c.moveToFirst() ? ChatSession.fromCursor(c) : null;
        }
    }

    /** Adds nick to my_user unless it is there. */
    public synchronized void addUser(String nick, boolean following) {
        ContentValues cv = new ContentValues();
        cv.put("nick", nick);
        cv.put("following", following ? 1 : 0);
        // CONFLICT_IGNORE leaves an existing row untouched, so following takes effect only for a
        // nick that is new.
        getWritableDatabase().insertWithOnConflict("my_user", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The user's cached name, else the nick. */
    public String getDisplayName(String nick) {
        ChatSession user = findUser(nick);
        // An empty cached name counts as none, so a user cached with name "" shows as the nick.
        return user != null && user.name != null && !user.name.isEmpty() ? user.name : nick;
    }

    public synchronized List<ChatSession> getFriends() {
        ArrayList<ChatSession> list = new ArrayList<>();
        // saveRelations stores friend as 0 or 1, so only 1 matches here.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM my_user WHERE friend=1", null)) {
            while (c.moveToNext()) {
                list.add(ChatSession.fromCursor(c));
            }
        }
        return list;
    }

    /** Keeps the user's name in my_user. */
    public synchronized void setUserName(String nick, String name) {
        // The row is created first, because update changes nothing when the nick has no row.
        addUser(nick, false);
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        getWritableDatabase().update("my_user", cv, "nick=?", new String[]{nick});
    }

    /** The users' relation flags and names in my_user; users not among them keep no relation. */
    public synchronized void saveRelations(List<ChatSession> users) {
        ContentValues cv = new ContentValues();
        for (String flag : new String[]{"follower", "following", "blocked", "friend"}) {
            cv.put(flag, 0);
        }
        // All four relation flags are cleared on every row first; chatting and names are left as
        // they are.
        getWritableDatabase().update("my_user", cv, null, null);
        for (ChatSession user : users) {
            addUser(user.nick, false);
            ContentValues row = new ContentValues();
            // A null name keeps the cached name rather than erasing it.
            if (user.name != null) {
                row.put("name", user.name);
            }
            row.put("follower", user.follower ? 1 : 0);
            row.put("following", user.following ? 1 : 0);
            row.put("blocked", user.blocked ? 1 : 0);
            row.put("friend", user.friend ? 1 : 0);
            getWritableDatabase().update("my_user", row, "nick=?", new String[]{user.nick});
        }
    }

    /** Marks whether a conversation with the user is open. */
    public synchronized void setChatting(String nick, boolean chatting) {
        // As in setUserName, the row must exist before the update can change it.
        addUser(nick, false);
        ContentValues cv = new ContentValues();
        cv.put("chatting", chatting ? 1 : 0);
        getWritableDatabase().update("my_user", cv, "nick=?", new String[]{nick});
    }

    /** The cached user or group with that id, or null. */
    public ChatItem getChatItem(String id) {
        // Groups are checked first, so an id that exists both as a group and as a user returns the
        // group.
        GroupInfo group = getGroup(id);
        if (group != null) {
            ChatItem item = new ChatItem(group.id);
            item.name = group.name;
            item.isGroup = true;
            return item;
        }
        // An id that is neither a group nor a cached user returns null.
        return findUser(id);
    }

    // ---- groups

    public synchronized GroupInfo getGroup(String id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM my_groups WHERE id=?", new String[]{id})) {
            if (!c.moveToFirst()) {
                return null;
            }
            GroupInfo g = new GroupInfo();
            g.id = c.getString(c.getColumnIndexOrThrow("id"));
            g.name = c.getString(c.getColumnIndexOrThrow("name"));
            g.avatarId = c.getString(c.getColumnIndexOrThrow("avatar_id"));
            g.inviteToken = c.getString(c.getColumnIndexOrThrow("invite_token"));
            g.muted = c.getInt(c.getColumnIndexOrThrow("muted")) == 1;
            g.broadcast = c.getInt(c.getColumnIndexOrThrow("broadcast")) == 1;
            // Every flag column holds 0 or 1, and only 1 reads as true.
            g.followers = c.getInt(c.getColumnIndexOrThrow("followers")) == 1;
            g.owner = c.getInt(c.getColumnIndexOrThrow("owner")) == 1;
            g.admin = c.getInt(c.getColumnIndexOrThrow("admin")) == 1;
            g.pending = c.getInt(c.getColumnIndexOrThrow("pending")) == 1;
            g.inactive = c.getInt(c.getColumnIndexOrThrow("inactive")) == 1;
            g.locked = c.getInt(c.getColumnIndexOrThrow("locked")) == 1;
            return g;
        }
    }

    /** Stores the group and, when members is not null, replaces its member list. */
    public synchronized void saveGroup(GroupInfo g, List<String> members) {
        ContentValues cv = new ContentValues();
        cv.put("id", g.id);
        cv.put("name", g.name);
        cv.put("avatar_id", g.avatarId);
        cv.put("invite_token", g.inviteToken);
        cv.put("muted", g.muted ? 1 : 0);
        cv.put("broadcast", g.broadcast ? 1 : 0);
        cv.put("followers", g.followers ? 1 : 0);
        cv.put("owner", g.owner ? 1 : 0);
        cv.put("admin", g.admin ? 1 : 0);
        cv.put("pending", g.pending ? 1 : 0);
        cv.put("inactive", g.inactive ? 1 : 0);
        cv.put("locked", g.locked ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        // The group row and its member list change together or not at all.
        db.beginTransaction();
        try {
            // REPLACE rewrites the whole row, so every column takes its value from g.
            db.insertWithOnConflict("my_groups", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // A null list keeps the stored members, while an empty list removes them all.
            if (members != null) {
                db.delete("group_members", "group_id=?", new String[]{g.id});
                for (String nick : members) {
                    ContentValues m = new ContentValues();
                    m.put("group_id", g.id);
                    m.put("nick", nick);
                    db.insertWithOnConflict("group_members", null, m, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The group's members, with the names cached in my_user. */
    public synchronized ArrayList<ChatSession> getGroupMembers(String groupId) {
        ArrayList<ChatSession> list = new ArrayList<>();
        // The LEFT JOIN keeps members that have no my_user row, with a null name and user_data.
        // The aliases give the result columns the names my_user uses.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT m.nick AS nick, u.name AS name, u.user_data AS user_data"
                + " FROM group_members m LEFT JOIN my_user u ON u.nick=m.nick WHERE m.group_id=?", new String[]{groupId})) {
            while (c.moveToNext()) {
                list.add(ChatSession.fromCursor(c));
            }
        }
        return list;
    }

    public synchronized void deleteGroupMembers(String groupId) {
        getWritableDatabase().delete("group_members", "group_id=?", new String[]{groupId});
    }

    public synchronized boolean isLockedGroup(String groupId) {
        GroupInfo g = getGroup(groupId);
        // A group that is not cached counts as not locked.
        return g != null && g.locked;
    }

    /** Marks the group as gone on the server (GroupInfo.inactive). */
    public synchronized void setGroupDeleted(String groupId, boolean deleted) {
        ContentValues cv = new ContentValues();
        cv.put("inactive", deleted ? 1 : 0);
        // Only an existing group row changes; an unknown id does nothing.
        getWritableDatabase().update("my_groups", cv, "id=?", new String[]{groupId});
    }

    // ---- conversations and messages

    /** The conversations, newest first; unreadCount is left unloaded (-1). */
    public synchronized List<Conversation> getConversations() {
        ArrayList<Conversation> list = new ArrayList<>();
        // Rows are ordered newest first by the time that saveMessage writes. muted comes from the
        // joined group row, so a private chat, or a group missing from my_groups, gets no value
        // from the join, and the conversations table's own muted column is not read.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT c.*, g.muted AS group_muted FROM conversations c"
                + " LEFT JOIN my_groups g ON c.is_group=1 AND g.id=c.target ORDER BY c.time DESC", null)) {
            while (c.moveToNext()) {
                Conversation v = new Conversation();
                v.target = c.getString(c.getColumnIndexOrThrow("target"));
                v.isGroup = c.getInt(c.getColumnIndexOrThrow("is_group")) == 1;
                v.isBroadcast = c.getInt(c.getColumnIndexOrThrow("is_broadcast")) == 1;
                v.displayName = c.getString(c.getColumnIndexOrThrow("display_name"));
                v.lastMessage = c.getString(c.getColumnIndexOrThrow("last_message"));
                v.lastMessageId = c.getLong(c.getColumnIndexOrThrow("last_message_id"));
                v.status = c.getInt(c.getColumnIndexOrThrow("status"));
                v.messageType = c.getInt(c.getColumnIndexOrThrow("message_type"));
                v.isOutgoing = c.getInt(c.getColumnIndexOrThrow("outgoing")) == 1;
                v.senderName = c.getString(c.getColumnIndexOrThrow("sender_name"));
                v.time = c.getLong(c.getColumnIndexOrThrow("time"));
                v.muted = c.getInt(c.getColumnIndexOrThrow("group_muted")) == 1;
                v.userData = c.getString(c.getColumnIndexOrThrow("user_data"));
                list.add(v);
            }
        }
        return list;
    }

    /** Received messages of the conversation not yet read. */
    public synchronized int getUnreadCount(String target) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM messages WHERE target=? AND outgoing=0 AND read=0", new String[]{target})) {
            // Only received (outgoing=0) messages with read=0 are counted; with no matching rows
            // the result is 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Stores a message of a private or group chat (a message already stored is replaced) and makes
     * it the conversation's last one; a private chat's user is marked as chatting.
     */
    public synchronized void saveMessage(ChatMessage m, boolean outgoing) {
        // This picks the conversation key: the group id for a group, otherwise the other party.
        // For example, an incoming message from peer P and an outgoing one to P are both filed
        // under P.
        String target = m.isGroup ? m.groupId : (outgoing ? m.target : m.sender);
        ContentValues cv = new ContentValues();
        cv.put("id", m.id);
        cv.put("target", target);
        cv.put("sender", m.sender);
        cv.put("text", m.text);
        cv.put("type", m.type);
        cv.put("status", m.status);
        cv.put("timestamp", m.timestamp);
        cv.put("is_group", m.isGroup ? 1 : 0);
        cv.put("outgoing", outgoing ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        // REPLACE on id overwrites an earlier copy. Columns not set here, such as read, file_id
        // and local_path, go back to their defaults or null.
        db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        if (m.isGroup) {
            GroupInfo g = getGroup(target);
            // A group missing from my_groups still gets a conversation, titled with its id and not
            // marked as broadcast.
            ensureConversation(target, true, g != null && g.broadcast, g != null ? g.name : target);
        } else {
            // setChatting also adds the peer to my_user if the peer is not there yet.
            setChatting(target, true);
            ensureConversation(target, false, false, getDisplayName(target));
        }
        try (Cursor c = db.rawQuery("SELECT time FROM conversations WHERE target=?", new String[]{target})) {
            // An older message is stored but does not replace the preview. With a conversation
            // time of 2000 and a message timestamp of 1500 the method returns here, while equal
            // times overwrite. A new conversation has time 0, so any message with a non-negative
            // timestamp sets its preview.
            if (c.moveToFirst() && c.getLong(0) > m.timestamp) {
                return;
            }
        }
        ContentValues last = new ContentValues();
        last.put("last_message", m.text);
        last.put("last_message_id", m.id);
        last.put("status", m.status);
        last.put("message_type", m.type);
        last.put("outgoing", outgoing ? 1 : 0);
        // This is the sender's cached name, or the nick when no name is cached.
        last.put("sender_name", getDisplayName(m.sender));
        last.put("time", m.timestamp);
        db.update("conversations", last, "target=?", new String[]{target});
    }

    /** Adds an empty conversation with target unless there is one. */
    public synchronized void ensureConversation(String target, boolean isGroup, boolean isBroadcast, String displayName) {
        ContentValues cv = new ContentValues();
        cv.put("target", target);
        cv.put("is_group", isGroup ? 1 : 0);
        cv.put("is_broadcast", isBroadcast ? 1 : 0);
        cv.put("display_name", displayName);
        // Because of IGNORE, an existing conversation keeps its display name and flags; only a new
        // row takes these values.
        getWritableDatabase().insertWithOnConflict("conversations", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Removes the conversation with target and its messages. */
    public synchronized void deleteConversation(String target) {
        SQLiteDatabase db = getWritableDatabase();
        // Messages are found by target, the same key saveMessage files them under.
        db.delete("messages", "target=?", new String[]{target});
        db.delete("conversations", "target=?", new String[]{target});
    }
}
