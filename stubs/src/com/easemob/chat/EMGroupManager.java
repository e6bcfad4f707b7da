// Stand-in for the Easemob 2 chat SDK (not served here): com.easemob.chat.EMGroupManager, the groups
// known on this device (kept in memory).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {

    private static final EMGroupManager instance = new EMGroupManager();
    private final List<EMGroup> groups = new ArrayList<>();

    public static EMGroupManager getInstance() {
        return instance;
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<>(groups);
    }
}
