/*
 * Holds a location, pos and room as a mutable value. It can be filled through the three-argument
 * constructor, or through the no-argument constructor followed by the setters.
 */
package com.renvorio.mdcoder.dao.model;

public class LocationPosRoom  {

    public String location;

    public String pos;

    public String room;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public LocationPosRoom() {
    }

    public String getLocation() {
        return location;
    }

    public String getPos() {
        return pos;
    }

    public String getRoom() {
        return room;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public LocationPosRoom(String location, String pos, String room) {
        this.location = location;
        this.pos = pos;
        this.room = room;
    }
}
