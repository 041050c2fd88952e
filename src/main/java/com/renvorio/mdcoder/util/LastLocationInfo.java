/*
 * Plain mutable holder grouping a Location with a place-of-service code and a room. The fields are
 * public and also reachable through getters and setters, with no checks.
 */
package com.renvorio.mdcoder.util;

import com.zentedor.mdcoder.dao.model.Location;

public class LastLocationInfo {
	
	public Location location;
	public String posCode;
	public String room;
	
	public Location getLocation() {
		return location;
	}
	public String getPosCode() {
		return posCode;
	}
	public String getRoom() {
		return room;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}
	public void setRoom(String room) {
		this.room = room;
	}

}
