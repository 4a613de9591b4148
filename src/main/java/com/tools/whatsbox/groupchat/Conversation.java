/*
 * Holds a conversation's messages in one list, created empty; the getter returns that same list,
 * not a copy.
 */
package com.tools.whatsbox.groupchat;

import java.util.ArrayList;

public class Conversation {
    private ArrayList<Message> listMessageData = new ArrayList<>();

    public ArrayList<Message> getListMessageData() {
        return listMessageData;
    }
}
