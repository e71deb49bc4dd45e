package com.pelritec.haccpleeti.Models;

/**
 * One Radiance reading: the device it came from, whether it is connected, and the raw data string
 * (temp, max, unit, battery, address).
 */
public class DishTempReading {
    private String deviceID;
    private boolean connected;
    /**
     * Kept raw; splitting it into its fields is up to its readers.
     */
    private String dataString;
    private String deviceModel;

    public String getDeviceID() { return deviceID; }

    public void setDeviceID(String deviceID) { this.deviceID = deviceID; }

    /**
     * Named getConnected, so Kotlin sees it as the property connected.
     */
    public boolean getConnected() { return connected; }

    public void setConnected(boolean connected) { this.connected = connected; }

    public String getDataString() { return dataString; }

    public void setDataString(String dataString) { this.dataString = dataString; }

    public String getDeviceModel() { return deviceModel; }

    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
}
