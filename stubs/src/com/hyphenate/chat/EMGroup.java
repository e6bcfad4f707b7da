// Stand-in for the Hyphenate (Easemob 3) chat SDK (not served here): com.hyphenate.chat.EMGroup.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {

    private final String groupId;
    private String description = "";
    final List<String> members = new ArrayList<>();
    boolean msgBlocked;

    public EMGroup(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public synchronized List<String> getMembers() {
        return new ArrayList<>(members);
    }

    public boolean isMsgBlocked() {
        return msgBlocked;
    }
}
