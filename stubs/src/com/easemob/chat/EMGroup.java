// Stand-in for the Easemob 2 chat SDK (not served here): com.easemob.chat.EMGroup.
package com.easemob.chat;

public class EMGroup extends EMContact {

    private final String groupId;
    private final String description;

    public EMGroup(String groupId, String description) {
        this.groupId = groupId;
        this.description = description;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDescription() {
        return description;
    }
}
