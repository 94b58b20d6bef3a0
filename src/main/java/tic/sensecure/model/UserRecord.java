/*
 * Holds one logged lock event as strings: the action, when it happened (date, time and a
 * timestamp), which lock and user, and where. The fields are package-private, so other classes in
 * this package can read and set them directly as well as through the accessors.
 */
package tic.sensecure.model;

public class UserRecord {

   /**
    * No field has a default value, so anything never set stays null.
    */
   String action;
    String date;

    String time;
    String lockId;
    String latitude;
    String longitude;
    String timestamp;
    String user;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
