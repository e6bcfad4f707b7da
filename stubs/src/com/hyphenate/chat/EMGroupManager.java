// Stand-in for the Hyphenate (Easemob 3) chat SDK (not served here): com.hyphenate.chat.EMGroupManager.
// Groups live in memory: "from server" finds or makes the group of an id; joining adds the current
// user to its members. addGroup lets a caller put in a group (description, members) as a server would.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {

    private final Map<String, EMGroup> groups = new LinkedHashMap<>();

    EMGroupManager() {
    }

    public synchronized void addGroup(EMGroup group, String... members) {
        for (String member : members) {
            group.members.add(member);
        }
        groups.put(group.getGroupId(), group);
    }

    public synchronized EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<>(groups.values());
    }

    public synchronized EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        EMGroup group = groups.get(groupId);
        if (group == null) {
            group = new EMGroup(groupId);
            groups.put(groupId, group);
        }
        return group;
    }

    public synchronized List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        List<EMGroup> joined = new ArrayList<>();
        for (EMGroup group : groups.values()) {
            if (group.members.contains(EMClient.getInstance().getCurrentUser())) {
                joined.add(group);
            }
        }
        return joined;
    }

    public synchronized void joinGroup(String groupId) throws HyphenateException {
        EMGroup group = getGroupFromServer(groupId);
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            throw new HyphenateException(201, "User is not logged in");
        }
        if (!group.members.contains(user)) {
            group.members.add(user);
        }
    }

    public synchronized void blockGroupMessage(String groupId) throws HyphenateException {
        getGroupFromServer(groupId).msgBlocked = true;
    }

    public synchronized void unblockGroupMessage(String groupId) throws HyphenateException {
        getGroupFromServer(groupId).msgBlocked = false;
    }
}
