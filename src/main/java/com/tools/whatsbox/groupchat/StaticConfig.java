/*
 * Holds the chat user id in a mutable static field, set at run time, and the key strings for
 * intent extras passed between screens.
 */
package com.tools.whatsbox.groupchat;

public class StaticConfig {
    public static String UID;
    public static final String INTENT_KEY_CHAT_FRIEND = "friendname";
    public static final String INTENT_KEY_CHAT_ID = "friendid";
    public static final String INTENT_KEY_CHAT_ROOM_ID = "roomid";
    public static final String INTENT_KEY_ADD_MEMNER = "addmember";
}
