package com.renvorio.mdcoder.dao.model;

import com.renvorio.mdcoder.util.StringUtil;

/**
 * A recipient is a device , or an email address.
 */
public class Recipient {

	

	/**
	 * isEmail compares deviceType with this value; any other type counts as a device.
	 */
	public static String RECIPIENT_EMAIL_TYPE = "EMAIL";


	public static String RECIPIENT_UNKNOWN_TYPE = "UNKWN";

	public String deviceAddress = null; /* device address can be email address */

	public String deviceName = null; /* device/Email address descriptive name */

	public String deviceType = null;

	/**
	 * When true, hasNameTag reports a name even if deviceName is empty.
	 */
	public boolean ignoreName = false;

	public boolean asked = false;
	
	/**
	 * constructor
	 */
	public Recipient () { }
	

	/**
	 * 
	 * @param _deviceName
	 * @param _deviceAddress
	 * @param _deviceType
	 */
	public Recipient (String _deviceName, String _deviceAddress, String _deviceType) {
		// Both flags start false, the same as with the no-argument constructor.
		this.deviceAddress = _deviceAddress;
		this.deviceType = _deviceType;
		this.deviceName = _deviceName;
		this.ignoreName = false;
		this.asked = false;
	}


	/**
	 * @return the deviceAddress
	 */
	public String getDeviceAddress() {
		return deviceAddress;
	}


	/**
	 * @return the deviceName
	 */
	public String getDeviceName() {
		return deviceName;
	}


	/**
	 * @return the deviceType
	 */
	public String getDeviceType() {
		return deviceType;
	}


	/**
	 * 
	 * @return String
	 */
	public String getLabel() {
		// An empty name shows as "No Name", followed by the address in angle brackets; name "Lab"
		// with address "L1" gives "Lab<L1>". A null address appears as "null" through string
		// concatenation.
		return (StringUtil.isEmpty(this.getDeviceName()) ? "No Name" : this.getDeviceName()) + 
			"<" + this.getDeviceAddress() + ">";
	}


	/**
	 * is there a name tag associated to this recipient
	 * @return boolean
	 */
	public boolean hasNameTag() {
		// ignoreName overrides the empty-name check.
		return (this.ignoreName ? true : !StringUtil.isEmpty(this.deviceName));
	}


	/**
	 * Returns true/false if posible recipient has been asked
	 * @return Boolean
	 */
	public boolean isAsked() {
		return asked;
	}


	/**
	 * is this an email recipient
	 * @return boolean
	 */
	public boolean isEmail () {
		return StringUtil.isSame(this.deviceType, RECIPIENT_EMAIL_TYPE);
	} 


	/**
	 * Returns the ignoreName.
	 * @return boolean
	 */
	public boolean isIgnoreName() {
		return ignoreName;
	}


	/**
	 * Sets whether the posible recipient has been asked
	 * @param boolVal indicating true/false if posible recipient has been asked
	 */
	public void setAsked(boolean boolVal) {
		this.asked = boolVal;
	}


	/**
	 * @param deviceAddress the deviceAddress to set
	 */
	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}


	/**
	 * @param deviceName the deviceName to set
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}


	/**
	 * @param deviceType the deviceType to set
	 */
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}


	/**
	 * Sets the ignoreName attribute
	 * @param boolVal indicating to ignore name or not.
	 */
	public void setIgnoreName(boolean boolVal) {
		this.ignoreName = boolVal;
	}


	/**
	 * 
	 * @param o
	 * @return boolean
	 */
	public boolean similarTo(Recipient o) {
		// Recipients match on address alone; name and type are not compared. A null recipient
		// gives false.
		return (o != null && StringUtil.isSame(this.deviceAddress, o.getDeviceAddress()));
	}


}
