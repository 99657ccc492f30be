/*
 * Mutable holder for one cached group or broadcast list, with flags for the local user's role and
 * the group's state.
 */
package app.model;

/**
 * A group or broadcast list as cached in my_groups: its data and the local user's role in it.
 */
public class GroupInfo {
    public String id;
    public String name;
    public String avatarId;
    public String inviteToken;
    public boolean muted;
    public boolean broadcast;
    public boolean followers;
    /** The local user owns the group. */
    public boolean owner;
    public boolean admin;
    public boolean pending;
    /** The group is gone on the server (deleted, or the user left). */
    public boolean inactive;
    /** The group cannot be left. */
    public boolean locked;

    public GroupInfo() {
    }

    /** The invite token to put after the group URL, or "" without one. */
    public String inviteLink() {
        // Never returns null, so the result can be appended as is. A null token gives an empty
        // suffix.
        return inviteToken == null ? "" : inviteToken;
    }
}
