/*
 * A plain mutable holder with no logic. Every field starts as enabled or empty rather than null,
 * so readers need no null checks unless a caller assigns null.
 */
package app.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.core.client.model.ChannelUser;

/**
 * How a call shows its media: the pip on or off, the nick shown as pip (mainNick), the nick given
 * the first grid cell (primaryNick) and the nicks shown at all (nickFilter, empty for everyone).
 */
public class PipState {
    public boolean enabled = true;
    public Collection<ChannelUser> streams = new ArrayList<>();
    public String mainNick = "";
    public String primaryNick = "";
    public List<String> nickFilter = new ArrayList<>();
}
