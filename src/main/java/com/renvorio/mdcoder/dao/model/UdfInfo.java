package com.renvorio.mdcoder.dao.model;

import app.util.DataHelpers;

import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.util.BigVector;

import java.util.Vector;

/**
 * values and serializedValue are kept in step: each setter that changes one rebuilds the other.
 */
public class UdfInfo extends BaseAudit {

	public Long objectKey;
	public int objectType;
	public Long udfKey;
	public int type;
	public String serializedValue;


	/**
	 * getValues returns this list itself. Edits made through it do not update serializedValue
	 * until reSerializeValue is called.
	 */
	public Vector values = new Vector();

	public UdfInfo() {
		super();
	}

	public void addAllValues(Vector v) {
		// The list is cleared first, so this replaces rather than appends; a null v leaves it
		// empty.
		this.values.removeAllElements();

		for(int i = 0; v != null && i < v.size(); i++) {
			this.values.addElement(v.elementAt(i));
		}

		this.serializedValue = serializeValues(this.values);

	}
	public UdfInfo copyObject() {

		// Copies through setSerializedValue, so the copy rebuilds its own values from the string
		// instead of sharing the list. BaseAudit state stays as a new object has it.
		UdfInfo that = new UdfInfo();

		that.setType(this.type);
		that.setObjectType(this.objectType);
		that.setUdfKey(this.udfKey);
		that.setObjectKey(this.objectKey);
		that.setSerializedValue(this.serializedValue);

		return that;
	}
	/**
	 * Returns the objectKey.
	 * @return Long
	 */
	public Long getObjectKey() {
		return objectKey;
	}

	/**
	 * Returns the objectType.
	 * @return int
	 */
	public int getObjectType() {
		return objectType;
	}

	/**
	 * Returns the serializedValue.
	 * @return String
	 */
	public String getSerializedValue() {
		return serializedValue;
	}

	public String getText() {
	    return getSerializedValue();
	}

	public String getTextUdfValue(){
		// A single value is returned as is. Several are joined with ";", so "a", "b", "c" gives
		// "a;b;c". The separator is added only after non-empty text, so leading empty values
		// vanish. Elements must be Strings.
		if(this.values.size() == 1) {
			return (String)this.values.get(0);
		} else if (this.values.size() > 1) {
			String valuesLine = "";
			for(int i = 0; i < this.values.size(); i++) {
				String temp = (String)this.values.get(i);
				if(valuesLine.length() > 0) {
					valuesLine = DataHelpers.concatTwo(valuesLine, ";"); //use this to separate values
				}
				valuesLine = DataHelpers.concatTwo(valuesLine, temp);
			}
			return valuesLine;
		}

		return "";
	}

	/**
	 * Returns the type.
	 * @return int
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns the udfKey.
	 * @return Long
	 */
	public Long getUdfKey() {
		return udfKey;
	}

	/**
	 * Returns the values.
	 * @return Vector
	 */
	public Vector getValues() {
		return values;
	}

	public void reSerializeValue() {
		this.serializedValue = serializeValues(values);
	}
	/**
	 * Marks the record as changed and not yet in the database.
	 */
	public void resetSaveStatus() {
		this.setCacheChanged(true);
		this.setInDatabase(false);
	}
	/**
	 * Sets the objectKey.
	 * @param objectKey The objectKey to set
	 */
	public void setObjectKey(Long objectKey) {
		this.objectKey = objectKey;
	}

	/**
	 * Sets the objectType.
	 * @param objectType The objectType to set
	 */
	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	/**
	 * Sets the serializedValue.
	 * @param serializedValue The serializedValue to set
	 */
	public void setSerializedValue(String serializedValue) {
		this.serializedValue = serializedValue;
		this.values = deserializeValues(this.serializedValue).toVector();
	}
	
	public void setText(String s) {
        setSerializedValue(s);
    }
	
	public void setTextUdfValue(String udfValue){
		this.values.clear();
		this.values.add(udfValue);
		this.serializedValue = serializeValues(this.values);
	}

	/**
	 * Sets the type.
	 * @param type The type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Sets the udfKey.
	 * @param udfKey The udfKey to set
	 */
	public void setUdfKey(Long udfKey) {
		this.udfKey = udfKey;
	}

	/**
	 * Sets the values.
	 * @param values The values to set
	 */
	public void setValues(Vector values) {
		// Keeps the passed vector itself, not a copy.
		this.values = values;
		this.serializedValue = serializeValues(this.values);
	}

	public static String serializeValues(BigVector valuesArray) {
		return UdfUtil.getValuesDesc(valuesArray);
	}

	public static String serializeValues(Vector valuesArray) {
		// Copied into a BigVector because UdfUtil.getValuesDesc takes that type.
		BigVector newVector = new BigVector();
		newVector.addAll(valuesArray);
		
		return serializeValues(newVector);
		
	}
	public static BigVector deserializeValues(String serializedValue) {
		BigVector newVector = new BigVector();
		newVector.addAll(UdfUtil.parseValuesDesc(serializedValue));

		return newVector;
	}

}
