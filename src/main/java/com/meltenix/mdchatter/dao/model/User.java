/*
 * Serializable, JSON-mapped user account: identity and login fields, contact and location, group,
 * friend and search flags, and push-notification settings. Most strings start empty, but
 * deviceToken starts null, and notifications default to vibrate and sound on with the sound names
 * set to "Default". Identity extends BaseAudit's: two users are equal only when their ids, last
 * names and usernames all match. The getters for initials, label, location and name-with-location
 * are @JsonIgnore, so they are computed for display and never written to JSON.
 */
package com.meltenix.mdchatter.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.renvorio.mdcoder.util.StringUtil;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends BaseAudit implements Serializable {

    public String npi = "";
	public String username = "";
    public boolean enabled = true;
    public String password = "";
    public String applicationName = "";
    public String emailAddress = "";
    public String firstName = "";
    public String lastName = "";
    public boolean passwordEncoded;
    public String cellPhone = "";
    public boolean groupAdmin = false;
    public String externalId = "";
    public Long userGroupId;
    public String friendStatus = "";
    public boolean optinSearch = false;
    public boolean updateOptinSearch = true;
    public String state = "";
    public String city = "";
    public boolean patientChat = false;
    //Push notification related attributes
    public boolean vibrateOnPushNotification = true;
    public boolean playSoundOnPushNotification = true;
    public String selectedPushNotificationSound = "Default";

    public String selectedUrgentPushNotificationSound = "Default";


	
	/**
	 * Unlike most strings here, this starts null.
	 */
	public String deviceToken = null;

	@Override
	public boolean equals (Object target) {
		if (this == target) {
			return true;
		}
		// The base check runs first. A null target fails there through instanceof, before getClass
		// below could throw, and users without an id are unequal unless they are the same
		// instance.
		if (!super.equals (target)) {
			return false;
		}
		// Exact class match, so a subclass of User never equals a plain User.
		if (User.class != target.getClass()) {
			return false;
		}

		User role = (User) target;

		// Null-safe comparison: two null last names match, and the same holds for usernames below.
		if (this.lastName == null && role.lastName != null) {
			return false;
		} else if (this.lastName != null && !this.lastName.equals (role.lastName))
		{
			return false;
		}else if (this.username == null && role.username != null) {
			return false;
		} else if (this.username != null && !this.username.equals (role.username))
		{
			return false;
		}

		return true;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public String getCity() {
		return city;
	}
	public String getDeviceToken() {
		return deviceToken;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public String getExternalId() {
		return externalId;
	}
	public String getFirstName() {
		return firstName;
	}

	public String getFriendStatus() {
		return friendStatus;
	}

	@JsonIgnore
	public String getInitials() {

		String firstName = getFirstName();
		String lastName = getLastName();
		// Null or empty names become "" so the substring calls below cannot fail. Example: "ann"
		// and "lee" give "AL", and only a last name "Lee" gives "L".
		if(StringUtils.isEmpty(firstName)){
			firstName = "";
		}
		if(StringUtils.isEmpty(lastName)){
			lastName = "";
		}
		String firstInitial = firstName.length() > 0 ? firstName.substring(0, 1) : firstName;
		String lastInitial =  lastName.length() > 0 ? lastName.substring(0, 1): lastName;

		return (firstInitial.toUpperCase() +  lastInitial.toUpperCase());



	}



	@JsonIgnore
	public String getLabel(){
		// A "Pt. " prefix marks patient-chat users. Example: patientChat true, "Ann", "Lee" gives
		// "Pt. Ann Lee". With an empty first name the result is just "Pt. Lee", with no leading
		// space.
		if(StringUtil.isEmpty(getFirstName())) {
			return (isPatientChat() ? "Pt. " : "")  + getLastName();
		}
		else{
			return (isPatientChat() ? "Pt. " : "")  + getFirstName() + " " + getLastName();
		}
	}

	public String getLastName() {
		return lastName;
	}

	@JsonIgnore
	public String getLocation(){
        String loc = city;
		// Falls back to state when city is null or empty; that result may itself be null or empty.
		// Example: "Austin" and "TX" give "Austin, TX", and a city with an empty state gives the
		// city alone.
		if(city == null || city.length() == 0){
			loc = state;
		}
		else if(state != null && state.length() > 0){
			loc = city + ", " + state;
		}
		return loc;
	}
	@JsonIgnore
	public String getNameAndLocation() {
		String mainLabel = getLabel();
		String loc = getLocation();
		// Adds the location in parentheses only when it is non-empty. Example: "Ann Lee (Austin,
		// TX)".
		if (loc != null && loc.length() != 0){
			mainLabel = mainLabel +  " (" + loc + ")";
		}
		return mainLabel;
	}

    public String getNpi() {
        return npi;
    }

    public String getPassword() {
		return password;
	}
	public String getSelectedPushNotificationSound() {
		return selectedPushNotificationSound;
	}

	public String getSelectedUrgentPushNotificationSound() {
		return selectedUrgentPushNotificationSound;
	}

	public String getState() {
		return state;
	}
	public Long getUserGroupId() {
		return userGroupId;
	}
	public String getUsername() {
		return username;
	}
	
	@Override
	public int hashCode() {
		// Builds on the id-based base hash and mixes in the same two fields equals compares, so
		// equal users always get equal hashes.
		int result = super.hashCode();
		final int prime = 31;
		result = result * prime + ((lastName == null) ? 0 : lastName.hashCode());
		result = result * prime + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isGroupAdmin() {
		return groupAdmin;
	}

	public boolean isOptinSearch() {
		return optinSearch;
	}

	public boolean isPasswordEncoded() {
		return passwordEncoded;
	}

	public boolean isPatientChat() {
		return patientChat;
	}

	public boolean isPlaySoundOnPushNotification() {
		return playSoundOnPushNotification;
	}

	public boolean isUpdateOptinSearch() {
		return updateOptinSearch;
	}

	public boolean isVibrateOnPushNotification() {
		return vibrateOnPushNotification;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}


	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}


	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setFriendStatus(String friendStatus) {
		this.friendStatus = friendStatus;
	}
	public void setGroupAdmin(boolean groupAdmin) {
		this.groupAdmin = groupAdmin;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

    public void setNpi(String npi) {
        this.npi = npi;
    }
    public void setOptinSearch(boolean optinSearch) {
		this.optinSearch = optinSearch;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPasswordEncoded(boolean passwordEncoded) {
		this.passwordEncoded = passwordEncoded;
	}

	public void setPatientChat(boolean patientChat) {
		this.patientChat = patientChat;
	}

	public void setPlaySoundOnPushNotification(boolean playSoundOnPushNotification) {
		this.playSoundOnPushNotification = playSoundOnPushNotification;
	}

	public void setSelectedPushNotificationSound(
			String selectedPushNotificationSound) {
		this.selectedPushNotificationSound = selectedPushNotificationSound;
	}

	public void setSelectedUrgentPushNotificationSound(
			String selectedUrgentPushNotificationSound) {
		this.selectedUrgentPushNotificationSound = selectedUrgentPushNotificationSound;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setUpdateOptinSearch(boolean updateOptinSearch) {
		this.updateOptinSearch = updateOptinSearch;
	}
	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setVibrateOnPushNotification(boolean vibrateOnPushNotification) {
		this.vibrateOnPushNotification = vibrateOnPushNotification;
	}

}
