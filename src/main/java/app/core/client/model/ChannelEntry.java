/*
 * Holds one channel's id and images; ChannelDao fills it from the stored room list.
 */
package app.core.client.model;

/**
 * A channel as the cache keeps it. The image fields are empty, never null, when the channel has
 * none.
 */
public class ChannelEntry {
    public String id;
    public String backgroundImage = "";
    public String picture = "";

    public ChannelEntry(String id) {
        this.id = id;
    }
}
