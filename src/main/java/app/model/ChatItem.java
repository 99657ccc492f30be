/*
 * Plain data holder for a chat party and the base of ChatSession. Callers set its public fields
 * directly.
 */
package app.model;

/**
 * A chat party: a user, group or channel, by its nick (the id it is addressed with) and name.
 */
public class ChatItem {
    /** The user's nick, group id or channel name. */
    public String nick;
    public String name;
    public String userData;
    public boolean isGroup;

    public ChatItem() {
    }

    public ChatItem(String nick) {
        this.nick = nick;
    }

    /** The name shown for it; null or empty when it has none (callers fall back to nick). */
    public String getDisplayName() {
        // Returns name as it is, with no fallback to nick.
        return name;
    }
}
