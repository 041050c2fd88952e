package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.Picklist;

import java.util.Vector;

/**
 * values holds UdfValue entries. getDefaultValue and both getSelectedIndex methods cast elements
 * to UdfValue, so any other element type throws ClassCastException.
 */
public class Udf extends Picklist {

	public Long key;
	public String label;
	public String name;

	public int type;
	public boolean required;
	public int objectType;
	public boolean indicator;
	public boolean teams;
	public boolean inherit;

	/**
	 * May be null; every reader in this class treats null the same as empty.
	 */
	public MDTVector values;
	/**
	 * Not kept in step with values here; each setter changes only its own field.
	 */
	public String serializedValue;

	public String modifiersTriggerRegEx;
	public String modifiersToAdd;

	public String startDateField;              //Start Date time
	public String startTimeField;
	public String endDateField;
	public String endTimeField;
	public String triggerVisibleEventControlRegEx;
	public String triggerVisibleEventValueRegEx;
	public String valueControlVisibleRegEx;
	public String valueVisibleRegEx;
	public MDTVector valueListVisibleRegEx;
	public String pageLabel;
	public String pageNo;
	public String orderNo;
	public boolean showInDateLocation;

	/**
	 * Returns a new empty Vector when there are no values, so callers never get null.
	 */
	public Vector getChoices(){
		if(this.values == null
				|| this.values.isEmpty()) {
			return new Vector();
		}

		return this.values.toVector();
	}

	public String getDefaultValue() {
		if(this.values == null
				|| this.values.isEmpty()) {
			return "";
		}

		// The first entry flagged as default wins and later flagged entries are ignored. When none
		// is flagged the result is "".
		for(int i = 0; i < this.values.size(); i++) {
			UdfValue udfValue = (UdfValue)this.values.elementAt(i);
			if(udfValue.isDefaultValue()) {
				return udfValue.getValue();
			}
		}

		return "";
	}

	/**
	 * @return Returns the endDateField.
	 */
	public String getEndDateField() {
		return endDateField;
	}

	/**
	 * @return Returns the endTimeField.
	 */
	public String getEndTimeField() {
		return endTimeField;
	}

	/**
	 * @return Returns the key.
	 */
	public Long getKey() {
		return key;
	}

	/**
	 * @return Returns the label.
	 */
	public String getLabel() {
		return label;
	}


	/**
	 * @return Returns the modifiersToAdd.
	 */
	public String getModifiersToAdd() {
		return modifiersToAdd;
	}


	/**
	 * @return Returns the modifiersTriggerRegEx.
	 */
	public String getModifiersTriggerRegEx() {
		return modifiersTriggerRegEx;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the objectType.
	 */
	public int getObjectType() {
		return objectType;
	}

	/**
	 * @return Returns the orderNo.
	 */
	public String getOrderNo() {
		return orderNo;
	}

	/**
	 * @return Returns the pageLabel.
	 */
	public String getPageLabel() {
		return pageLabel;
	}

	/**
	 * @return Returns the pageNo.
	 */
	public String getPageNo() {
		return pageNo;
	}

	/**
	 * Looks up by position with no range check of its own; returns "" only when the list is null
	 * or empty.
	 */
	public String getSelectedIndex(int index) {
		if(this.values == null
				|| this.values.isEmpty()) {
			return "";
		}

		return ((UdfValue)this.values.elementAt(index)).getValue();
	}

	/**
	 * Matches value ignoring case. The result is 0 when nothing matches, when the list is empty,
	 * and when the first entry matches, so 0 alone does not prove a match. value must not be null
	 * once the list has entries.
	 */
	public int getSelectedIndex(String value) {
		if(this.values == null
				|| this.values.isEmpty()) {
			return 0;
		}

		for(int i = 0; i < this.values.size(); i++) {
			if(value.equalsIgnoreCase(((UdfValue)this.values.elementAt(i)).getValue())) {
				return i;
			}		
		}

		return 0;

	}

	/**
	 * @return Returns the serializedValue.
	 */
	public String getSerializedValue() {
		return serializedValue;
	}

	/**
	 * @return Returns the startDateField.
	 */
	public String getStartDateField() {
		return startDateField;
	}

	/**
	 * @return Returns the startTimeField.
	 */
	public String getStartTimeField() {
		return startTimeField;
	}

	/**
	 * @return Returns the triggerVisibleEventControlRegEx.
	 */
	public String getTriggerVisibleEventControlRegEx() {
		return triggerVisibleEventControlRegEx;
	}

	/**
	 * @return Returns the triggerVisibleEventValueRegEx.
	 */
	public String getTriggerVisibleEventValueRegEx() {
		return triggerVisibleEventValueRegEx;
	}

	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return Returns the valueControlVisibleRegEx.
	 */
	public String getValueControlVisibleRegEx() {
		return valueControlVisibleRegEx;
	}

	/**
	 * @return Returns the valueListVisibleRegEx.
	 */
	public MDTVector getValueListVisibleRegEx() {
		return valueListVisibleRegEx;
	}

	/**
	 * @return Returns the valueVisibleRegEx.
	 */
	public String getValueVisibleRegEx() {
		return valueVisibleRegEx;
	}

	/**
	 * @return Returns the values.
	 */
	public MDTVector getValues() {
		return values;
	}

	/**
	 * @return Returns the indicator.
	 */
	public boolean isIndicator() {
		return indicator;
	}

	/**
	 * @return Returns the inherit.
	 */
	public boolean isInherit() {
		return inherit;
	}

	/**
	 * @return Returns the required.
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * @return Returns the showInDateLocation.
	 */
	public boolean isShowInDateLocation() {
		return showInDateLocation;
	}

	/**
	 * @return Returns the teams.
	 */
	public boolean isTeams() {
		return teams;
	}
	/**
	 * @param endDateField The endDateField to set.
	 */
	public void setEndDateField(String endDateField) {
		this.endDateField = endDateField;
	}
	/**
	 * @param endTimeField The endTimeField to set.
	 */
	public void setEndTimeField(String endTimeField) {
		this.endTimeField = endTimeField;
	}
	/**
	 * @param indicator The indicator to set.
	 */
	public void setIndicator(boolean indicator) {
		this.indicator = indicator;
	}
	/**
	 * @param inherit The inherit to set.
	 */
	public void setInherit(boolean inherit) {
		this.inherit = inherit;
	}
	/**
	 * @param key The key to set.
	 */
	public void setKey(Long key) {
		this.key = key;
	}
	/**
	 * @param label The label to set.
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @param modifiersToAdd The modifiersToAdd to set.
	 */
	public void setModifiersToAdd(String modifiersToAdd) {
		this.modifiersToAdd = modifiersToAdd;
	}
	/**
	 * @param modifiersTriggerRegEx The modifiersTriggerRegEx to set.
	 */
	public void setModifiersTriggerRegEx(String modifiersTriggerRegEx) {
		this.modifiersTriggerRegEx = modifiersTriggerRegEx;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param objectType The objectType to set.
	 */
	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}
	/**
	 * @param orderNo The orderNo to set.
	 */
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	/**
	 * @param pageLabel The pageLabel to set.
	 */
	public void setPageLabel(String pageLabel) {
		this.pageLabel = pageLabel;
	}
	/**
	 * @param pageNo The pageNo to set.
	 */
	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}
	/**
	 * @param required The required to set.
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}
	/**
	 * @param serializedValue The serializedValue to set.
	 */
	public void setSerializedValue(String serializedValue) {
		this.serializedValue = serializedValue;
	}
	/**
	 * @param showInDateLocation The showInDateLocation to set.
	 */
	public void setShowInDateLocation(boolean showInDateLocation) {
		this.showInDateLocation = showInDateLocation;
	}
	/**
	 * @param startDateField The startDateField to set.
	 */
	public void setStartDateField(String startDateField) {
		this.startDateField = startDateField;
	}
	/**
	 * @param startTimeField The startTimeField to set.
	 */
	public void setStartTimeField(String startTimeField) {
		this.startTimeField = startTimeField;
	}
	/**
	 * @param teams The teams to set.
	 */
	public void setTeams(boolean teams) {
		this.teams = teams;
	}
	/**
	 * @param triggerVisibleEventControlRegEx The triggerVisibleEventControlRegEx to set.
	 */
	public void setTriggerVisibleEventControlRegEx(
			String triggerVisibleEventControlRegEx) {
		this.triggerVisibleEventControlRegEx = triggerVisibleEventControlRegEx;
	}
	/**
	 * @param triggerVisibleEventValueRegEx The triggerVisibleEventValueRegEx to set.
	 */
	public void setTriggerVisibleEventValueRegEx(
			String triggerVisibleEventValueRegEx) {
		this.triggerVisibleEventValueRegEx = triggerVisibleEventValueRegEx;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @param valueControlVisibleRegEx The valueControlVisibleRegEx to set.
	 */
	public void setValueControlVisibleRegEx(String valueControlVisibleRegEx) {
		this.valueControlVisibleRegEx = valueControlVisibleRegEx;
	}
	/**
	 * @param valueListVisibleRegEx The valueListVisibleRegEx to set.
	 */
	public void setValueListVisibleRegEx(MDTVector valueListVisibleRegEx) {
		this.valueListVisibleRegEx = valueListVisibleRegEx;
	}
	/**
	 * @param valueVisibleRegEx The valueVisibleRegEx to set.
	 */
	public void setValueVisibleRegEx(String valueVisibleRegEx) {
		this.valueVisibleRegEx = valueVisibleRegEx;
	}
	/**
	 * @param values The values to set.
	 */
	public void setValues(MDTVector values) {
		this.values = values;
	}

}
