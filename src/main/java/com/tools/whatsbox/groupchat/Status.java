package com.tools.whatsbox.groupchat;

/**
 * Online state of a user with the time it was recorded.
 */
public class Status {
    public boolean isOnline;
    public long timestamp;

    public Status() {
        isOnline = false;
        timestamp = 0;
    }
}
