/*
 * A plain record of one channel member, built by AudioController from each server member;
 * getDisplayName passes the nick through AppSettings.
 */
package app.core.client.model;

import android.content.Context;

import app.controller.AppSettings;

/**
 * One member of a channel with its media: mid is the camera/mic media id and sid the sharing
 * (screen) media id, each shown only while its live flag is set.
 */
public class ChannelUser {
    public String username;
    /**
     * mid and sid are copied unchanged from the server's member record, and both flags are copied
     * with them.
     */
    public int mid;
    public int sid;
    public boolean mlive;
    public boolean slive;
    /**
     * The sender also offers a low-resolution copy of its media.
     */
    public boolean slaveStream;

    public ChannelUser(String username) {
        this.username = username;
    }

    public String getDisplayName(Context context) {
        return AppSettings.stripNickSuffix(context, username);
    }
}
