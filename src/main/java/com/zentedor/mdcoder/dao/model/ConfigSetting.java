/*
 * Holds one setting key and a value string built up by appending "name=value;" pairs.
 */
package com.zentedor.mdcoder.dao.model;

/**
 * Setting key with a value built as a list of "name=value;" pairs.
 */
public class ConfigSetting {
	public String value = "";
	public String settingKey = null;
	
	public ConfigSetting() {
	}

	public void add(String name, boolean b) {
		value += name + "=" + b + ";";
	}	
	public void add(String name, Object obj) {
		// A null object is written as an empty value, so add("a", null) appends "a=;".
		value = value + name + "=" + (obj != null ? obj.toString() : "") + ";";
	}	
	
	public String getSettingKey() {
		return settingKey;
	}	
	public String getValue() {
		return value;
	}

	public void setSettingKey(String p) 
	{
		settingKey = p;
	}
	
	public void setValue(String p) 
	{
		value = p;
	}
}
