/*
 * Holds a mailing address as five string fields, with two ways to duplicate it.
 */
package com.zentedor.mdcoder.dao.model;

public class Address {

	public String address1;

	public String address2;

	public String city;

	public String state;

	public String zip;

	public Address() {
	}

	/**
	 * Overwrites all five fields of this instance with the argument's values; a null argument
	 * throws NullPointerException.
	 */
	public void copy(Address object) {
		this.setAddress1(object.getAddress1());
		this.setAddress2(object.getAddress2());
		this.setCity(object.getCity());
		this.setState(object.getState());
		this.setZip(object.getZip());
	}

	/**
	 * Builds a new Address holding the same string references, so later setter calls on either
	 * object leave the other unchanged.
	 */
	public Address copyObject() {
		Address object = new Address();

		object.setAddress1(this.getAddress1());
		object.setAddress2(this.getAddress2());
		object.setCity(this.getCity());
		object.setState(this.getState());
		object.setZip(this.getZip());

		return object;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}
}
