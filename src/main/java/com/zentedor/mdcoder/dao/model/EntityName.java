package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.util.StringUtil;

/**
 * EntityName
 * 
 * Utility class to parse physician names
 * 
 */
public class EntityName {
    public String firstName; // First name
    public String lastName; // Last name
    public String middleName; // Middle name
    public String suffix; // Suffix (Sr, Jr, MD, etc)
    public String prefix; // Prefix (Dr, Mr, etc)

    /**
     * Case-insensitive match against a fixed list; pWord must not be null.
     */
    public static boolean isPrefix(String pWord) {
	if (pWord.equalsIgnoreCase("Dr.") || pWord.equalsIgnoreCase("Dr")
		|| pWord.equalsIgnoreCase("Mr.")
		|| pWord.equalsIgnoreCase("Mr")
		|| pWord.equalsIgnoreCase("Ms")
		|| pWord.equalsIgnoreCase("Ms.")) {
	    return true;
	}

	return false;
    }

    /**
     * Case-insensitive; "V" and "MD" count as suffixes, so a single word such as "V" is never
     * taken as a last name.
     */
    public static boolean isSuffix(String pWord) {
	if (pWord.equalsIgnoreCase("Jr.") || pWord.equalsIgnoreCase("Jr")
		|| pWord.equalsIgnoreCase("Sr.") || pWord.equalsIgnoreCase("Sr")
		|| pWord.equalsIgnoreCase("II") || pWord.equalsIgnoreCase("III")
		|| pWord.equalsIgnoreCase("IV") || pWord.equalsIgnoreCase("V")
		|| pWord.equalsIgnoreCase("MD")) {
	    return true;
	}

	return false;
    }

    /**
     * Returns null for empty input; otherwise all five parts are non-null and are empty when not
     * found.
     */
    public static EntityName parseName(String pFullName) {
	// Abort if full name is blank
	if (StringUtil.isEmpty(pFullName)) {
	    return null;
	}

	EntityName outName = new EntityName();
	outName.firstName = "";
	outName.lastName = "";
	outName.middleName = "";
	outName.suffix = "";
	outName.prefix = "";

	// Search for special case now - entity not assigned
	if ("Not assigned".equalsIgnoreCase(pFullName)) {
	    outName.firstName = "Not assigned";
	    return outName;
	}

	// To do additional parsing, use the following logic:
	//
	// If there is a comma in the name
	//   * The part before the comma is the last name
	//   * Any suffix attaches to the last name with a space separator, and is included in parsing the last name
	//   * Any prefix should be the first word after the comma; "Dr." and "Mr." are example prefixes
	//   * Any middle names should follow a single space, after the first name
	//
	// If there is not comma in the name
	//   * The first word is the first name
	//   * If the last word is a suffix, then include it
	
	// Try to parse out last name, first name, middle name, and suffix
	// Pattern:
	// Last name Suffix, [Prefix] First name Middle name

	// Convert multiple spaces into single spaces
	while (pFullName.contains("  ")) {
	    pFullName = pFullName.replace("  ", " ");
	}
	
	// String.split drops trailing empty tokens, so "Smith," has length 1 and takes the no-comma
	// branch. Text after a second comma is ignored.
	String[] fullNames = pFullName.trim().split(","); // tokenize full name

	//
	// If they have a comma after the last name, then we will process as follows:
	// Parse the first part of the string before the comma as the last name and suffix
	// Parse the second part of the string after the comma as the first name and middle name
	//
	if (fullNames.length > 1) { 
	    String[] lastNames = fullNames[0].trim().split(" "); // tokenize
								 // last name
	    if (lastNames.length <= 1) {
		outName.lastName = fullNames[0];
	    } else if (EntityName.isSuffix(lastNames[1])) {
		outName.lastName = lastNames[0];
		outName.suffix = lastNames[1];
	    } else {
		outName.lastName = fullNames[0].trim();
	    }

	    // tokenize second portion of full name
	    String[] firstNames = fullNames[1].trim().split(" ");

	    if (firstNames.length <= 1) {
		// single word in second portion of full name
		String potentialPrefix = firstNames[0];

		// A lone prefix after the comma is dropped, and the first name stays empty.
		if (!EntityName.isPrefix(potentialPrefix)) {
		    outName.firstName = potentialPrefix;
		}
	    } else {
		// multiple words in second portion of full name
		String potentialPrefix = firstNames[0];

		if (EntityName.isPrefix(potentialPrefix)) {
		    outName.prefix = potentialPrefix;
		    
		    // Set the first name
		    if (firstNames.length > 1) {
			outName.firstName = firstNames[1];
		    }
		    
		    // Set the middle name
		    if (firstNames.length > 2) {
			outName.middleName = firstNames[2];
		    }

		} else {
		    // Set the first name
		    outName.firstName = potentialPrefix;
		    
		    // Set the middle name
		    if (firstNames.length > 1) {
			outName.middleName = firstNames[1];
		    }
		}
	    }
	} else {
	    //
	    // If they do not have a comma, we will process as follows:
	    // Parse the first word as the first name
	    // Parse the last word as the last name or a suffix
	    // (note) The word order is flexible (FirstName, MiddleName, LastName)
	    //
	    
	    // tokenize names
	    String[] names = pFullName.trim().split(" ");

	    // Examples: "Dr. John A Smith MD" gives prefix Dr., first John, middle A, last Smith,
	    // suffix MD; "John Smith Jr" gives first John, last Smith, suffix Jr. Last name comes from
	    // a fixed position, so extra words before the end are dropped.
	    if (names.length > 1) {
		// Determine if there's a potential prefix for this string
		String potentialPrefix = names[0];

		//
		// Handle prefix case, when the first word is a prefix
		//
		if (EntityName.isPrefix(potentialPrefix)) {
		    outName.prefix = potentialPrefix;
		    
		    // Extract the remaining fields for First, Middle, and Last names
		    if (names.length > 1) {
			outName.firstName = names[1];
		    
			if (names.length > 2) {
			    String potentialSuffix = names[names.length - 1];
		        
			    if (EntityName.isSuffix(potentialSuffix)) {
			        outName.suffix = potentialSuffix;
		            
			        // With both prefix and suffix: five or more words fill middle and last,
			        // exactly four fills last only, and three leaves last empty.
			        if (names.length > 4) {
			            // Extract all remaining fields (prefix, first, middle, last, suffix)
			            outName.middleName = names[2];
			            outName.lastName = names[3];
			        } else if (names.length > 3) {
			            // Extract first field (as the last name)
			            outName.lastName = names[2];
			        }
			    } else {
			        if (names.length > 3) {
			            outName.middleName = names[2];
			            outName.lastName = names[3];
			        } else if (names.length > 2) {
			            outName.lastName = names[2];
			        }
			    }
			}
		    }
		    //
		    // Handle the case when the first word is not a prefix
		    //
		} else {
		    // Set the first name field of this entity
		    outName.firstName = potentialPrefix;
		    
		    // Set the last name field of this entity
		    if (names.length > 1) {
			String potentialSuffix = names[names.length - 1];
	        
			if (EntityName.isSuffix(potentialSuffix)) {
			    outName.suffix = potentialSuffix;
		        
			    if (names.length > 3) {
			        // Extract all remaining fields (first, middle, last, suffix)
			        outName.middleName = names[1];
			        outName.lastName = names[2];
			    } else if (names.length > 2) {
			        // Extract first field (as the last name)
			        outName.lastName = names[1];
			    }
			} else {
			    if (names.length > 2) {
			        outName.middleName = names[1];
			        outName.lastName = names[2];
			    } else if (names.length > 1) {
			        // Extract first field (as the last name)
			        outName.lastName = names[1];
			    }
			}
		    }
		}
	    } else {
		//
		// Handle the special case where the name is a single word
		//
		String potentialOnlyWord = names[0];

		// A single prefix or suffix word sets nothing; any other single word becomes the last
		// name.
		if (EntityName.isPrefix(potentialOnlyWord)) {
		    // assume that we have a prefix - do nothing
		} else if (EntityName.isSuffix(potentialOnlyWord)) {
		    // assume that we have a suffix - do nothing
		} else {
		    outName.lastName = names[0];
		}
	    }
	}

	return outName;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
	return firstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
	return lastName;
    }

    /**
     * @return the middleName
     */
    public String getMiddleName() {
	return middleName;
    }

    public String getPrefix() {
	return prefix;
    }

    /**
     * @return the suffix
     */
    public String getSuffix() {
	return suffix;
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

    /**
     * @param middleName
     *            the middleName to set
     */
    public void setMiddleName(String middleName) {
	this.middleName = middleName;
    }

    /**
     * @param prefix
     *            the prefix to set
     */
    public void setPrefix(String prefix) {
	this.prefix = prefix;
    }

    /**
     * @param suffix
     *            the suffix to set
     */
    public void setSuffix(String suffix) {
	this.suffix = suffix;
    }
}
