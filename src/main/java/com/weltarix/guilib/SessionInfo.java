/*
 * Holds the session details decoded from a recording's session-info packet; each field is set on
 * its own, and any field never set stays null, or 0 for the start time.
 */
package com.weltarix.guilib;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SessionInfo  {
		
	    /**
	     * Set only by the string form of setStartTime; the long form changes startTime alone, so
	     * the two can disagree.
	     */
	    Date startDate;
	    private long startTime;
	    private String userName;
	    private String userAddress;
	    private String accountName;
	    private String deviceName;
	    private String deviceAddress;
	    private String proto;
	    /**
	     * Expects 14 digits of year through seconds followed by a numeric zone offset; a string
	     * that fails to parse leaves both startDate and startTime unchanged without any signal.
	     */
	    public void setStartTime(String s) {
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
	        try {
	        	startDate = sdf.parse(s);
	        	startTime = startDate.getTime();
	        } catch(Exception e){
	        	
	        }
	    }
	    public void setStartTime(long t) {
	    	startTime = t;
	    }
	    public long getStartTime() {
	    	return startTime;
	    }	    
	    public void setUserName(String s) {
	    	userName = s;
	    }
	    public String getUserName() {
	    	return userName;
	    }	    
	    public void setAccountName(String s) {
	    	accountName = s;
	    }
	    public String getAccountName() {
	    	return accountName;
	    }
	    public void setProto(String s) {
	    	proto = s;
	    }
	    public String getProto() {
	    	return proto;
	    }    
	    public void setUserAddress(String s) {
	    	userAddress = s;
	    }
	    public String getUserAddress() {
	    	return userAddress;
	    }
	    public void setDeviceName(String s) {
	    	deviceName = s;
	    }
	    public String getDeviceName() {
	    	return deviceName;
	    }
	    public void setDeviceAddress(String s) {
	    	deviceAddress = s;
	    }
	    public String getDeviceAddress() {
	    	return deviceAddress;
	    }
}
