/*
 * Holds one lock's stored attributes as plain strings: serial number, owner, MAC address, status,
 * coordinates, icon, battery, id and name. It has no logic, and each setter and getter touches
 * only its own field.
 */
package tic.sensecure.model;

/**
 * There is no constructor that sets fields, so every value is null until its setter runs.
 */
public class LockDetails {
    private String serialNo;
    private String ownerId;
    private String macAddress;
    private String status;
    /**
     * Latitude and longitude are kept as text and must be parsed before any numeric use.
     */
    private String latitude;
    private String longitude;
    private String icon;
    /**
     * Battery is stored as text as well; nothing here checks its range or format.
     */
    private String battery;
    private String lockId;
    private String lockName;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude){
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }
}
