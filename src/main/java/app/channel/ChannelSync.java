package app.channel;

import app.core.client.model.ChannelDao;

/**
 * The channel cache.
 */
public class ChannelSync {
    private final ChannelDao channelDao = new ChannelDao();

    public ChannelDao channelDao() {
        return channelDao;
    }
}
