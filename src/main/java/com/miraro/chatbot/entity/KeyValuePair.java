package com.miraro.chatbot.entity;

/**
 * Mutable pair with no equality defined, so two pairs with the same key and value are still
 * distinct objects.
 */
public class KeyValuePair {

    private String key;
    private String value;
    
    public void setKey(String value) {
        this.key = value;
    }
    
    public String getKey() {
        return this.key;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return this.value;
    }

}
