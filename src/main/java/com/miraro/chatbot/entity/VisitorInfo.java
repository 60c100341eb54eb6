/*
 * A mutable visitor contact record: name, email and phone strings plus a long timestamp, each with
 * its own getter and setter and no validation.
 */
package com.miraro.chatbot.entity;

public class VisitorInfo {

    /**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Declared below its accessors; it is 0 until setTimestamp runs, and its unit is not fixed by
	 * this class.
	 */
	private long timestamp;
    
    private String name;
    
    private String email;
    
    private String phone;
    
    public void setName(String value) {
        this.name = value;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setEmail(String value) {
        this.email = value;
    }
    
    public String getEmail() {
        return this.email;
    }
    
    public void setPhone(String value) {
        this.phone = value;
    }
    
    public String getPhone() {
        return this.phone;
    }
    
    

}
