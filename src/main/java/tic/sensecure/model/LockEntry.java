/*
 * Represents one lock as a list group: its id, name, MAC address and counts, plus the friends who
 * have access. UserActivity builds one per distinct lock name and adds one FriendEntry per joined
 * row.
 */
package tic.sensecure.model;

import java.util.ArrayList;
import java.util.List;

public class LockEntry {
    private String lockId;
    private String lockName;
    private String macAddress;
    /**
     * userLimit, username and currentCount have setters but no getters in this class.
     */
    private String userLimit;
    private String username;
    private String currentCount;

    /**
     * Starts as an empty list so callers can add directly to getUsers(). The getter returns this
     * same list, so additions appear without calling setUsers.
     */
    private List<FriendEntry> users = new ArrayList<>();


    public List<FriendEntry> getUsers() {
        return users;
    }

    public void setCurrentCount(String currentCount) {
        this.currentCount = currentCount;
    }

    public void setUsers(List<FriendEntry> users) {
        this.users = users;
    }

    public String getLockId() { return lockId; }

    public void setLockId(String id) {
        this.lockId = id;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String name){
        this.lockName = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String address){
        this.macAddress = address;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserLimit(String userLimit) {
        this.userLimit = userLimit;
    }
}
