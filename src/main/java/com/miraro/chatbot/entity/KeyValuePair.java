package com.miraro.chatbot.entity;

/**
 * The device id and the advertising id. Mutable pair with no equality defined, so two pairs with
 * the same ids are still distinct objects.
 */
public class KeyValuePair {

    private String deviceId;
    private String advertisingId;
    
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    
    public String getDeviceId() {
        return this.deviceId;
    }
    
    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }
    
    public String getAdvertisingId() {
        return this.advertisingId;
    }

}
