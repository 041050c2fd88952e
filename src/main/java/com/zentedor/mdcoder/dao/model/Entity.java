package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.util.StringUtil;

/**
 * Superclass for PCP, Referring, etc
 * 
 * 
 */
public class Entity extends Picklist {
	/**
	 * Entity fields are public, so direct writes skip the setters; parsed, firstName and lastName
	 * are derived from desc by parseName.
	 */
	public String userType;
	public boolean notAssigned;
	public String tel1="";

	// Parsed name portions below (if applicable)
	public boolean parsed;
	public String firstName;
	public String lastName;

	public Entity() {
		super();
		parsed = false;
		firstName = "";
		lastName = "";
	}

	/**
	 * Construct an Entity with the given full entity name
	 * 
	 * @param pFullName
	 *            the full entity name, stored as desc
	 */
	public Entity(String pFullName) {
		// Only desc is set here; firstName and lastName are left unset until parseName runs.
		setDesc(pFullName);
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Re-parses desc on every call, so names set through setFirstName or setLastName are replaced
	 * whenever desc is non-empty. Example: desc "Smith, John" gives "John Smith".
	 */
	public String getFirstNameLastName() {
		parseName();
		if (notAssigned == false)
			return firstName + " " + lastName;
		else
			return "Not assigned";
	}

	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return lastName;
	}

	public String getLastNameFirstName() {
		parseName();
		if (notAssigned == false)
			return lastName + ", " + firstName;
		else
			return "Not assigned";
	}

	public String getTel1() {
		return tel1;
	}

	public String getUserType() {
		return userType;
	}

	// Utility method, perform initial parsing of entity name
	public void parseName() {
		if (!parsed) {
			// entity name parsed
			parsed = true;
		}
		// An empty desc leaves the current first and last names as they were.
		String parseDesc = getDesc();
		if (StringUtil.isEmpty(parseDesc))
			return;

		parseDesc = parseDesc.trim();

		EntityName ent = EntityName.parseName(parseDesc);

		firstName = ent.getFirstName();
		lastName = ent.getLastName();

		notAssigned = "Not assigned".equalsIgnoreCase(firstName);
	}

	/**
	 * @param firstName
	 *            the firstName to set
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * @param lastName
	 *            the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setTel1(String tel1) {
		this.tel1 = tel1;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
