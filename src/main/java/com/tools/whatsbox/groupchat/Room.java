package com.tools.whatsbox.groupchat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A chat group: its key under "chat_groups", its info (title, image, admin) and its member ids.
 */
public class Room {
    private String groupId;
    public Map<String, String> groupInfo = new HashMap<>();
    public ArrayList<String> member = new ArrayList<>();

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Map<String, String> getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(Map<String, String> groupInfo) {
        this.groupInfo = groupInfo;
    }

    public ArrayList<String> getMember() {
        return member;
    }

    public void setMember(ArrayList<String> member) {
        // A group whose last member left has no "member" node: keep the list, empty, never null.
        this.member = member != null ? member : new ArrayList<String>();
    }
}
