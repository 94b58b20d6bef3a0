/*
 * A plain holder for one friend: a name, a permission and an id, all strings with no checks, each
 * null until set.
 */
package tic.sensecure.model;

public class FriendEntry {
    private String username;
    private String permission;
    private String friendId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }
}
