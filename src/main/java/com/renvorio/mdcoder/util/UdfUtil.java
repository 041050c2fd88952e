/*
 * Static helpers for user-defined fields (udfs) on patients, cases, visits and charges. They map
 * numeric type codes to names and back, and pair each Udf definition with its UdfInfo value holder
 * as UdfField objects. Index-based accessors then read, write, type-check and validate those
 * fields; they expect buildUdfFields to have attached an info to each field first. Multi-value
 * text uses a ';'-separated encoding in which '&' is the escape character. The propagate and
 * inherit methods copy text between charge, visit, case and patient infos by matching udf labels,
 * using the definition lists held by the app-wide UdfManager.
 */
package com.renvorio.mdcoder.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;

import com.renvorio.mdcoder.Constants.EUdfUpdatedObjectTypeResultBit;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.BaseUdf;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.dao.model.UdfValue;
import com.renvorio.mdcoder.ui.component.UdfField;
import com.renvorio.mdcoder.ui.screen.MDCoderBaseScreen;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.BigVector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UdfUtil {
	
	/**
	 * Patterns for the value-list encoding: getValuesDesc turns '&' into "&&" and ';' into "&;",
	 * and parseValuesDesc reverses both, so a bare ';' always separates values.
	 */
	public static Pattern semicolonPattern = Pattern.compile(";");
	public static Pattern ampersandPattern = Pattern.compile("&");
	public static Pattern ampersandSemicolonPattern = Pattern.compile("&;");
	public static Pattern doubleAmpersandPattern = Pattern.compile("&&");
	
	/**
	 * Object type codes; mapObjectType converts between them and their display names.
	 */
	public final static int UNDEFINED_OBJECT_TYPE = 0;
	public final static int PATIENT_OBJECT_TYPE = 1;
	public final static int CASE_OBJECT_TYPE = 2;
	public final static int VISIT_OBJECT_TYPE = 3;
	public final static int CHARGE_OBJECT_TYPE = 4;
	public final static int DATE_LOCATION_OBJECT_TYPE = 5;
	
	
	/**
	 * Field type codes; mapType converts between them and their lowercase names, including
	 * ELAPSETIME_TYPE even though buildUdfFields drops it.
	 */
	public final static int UNDEFINED_TYPE = 0;
	public final static int TEXT_TYPE = 1;
	public final static int DROPDOWN_TYPE = 2;
	public final static int MUTLISELECT_TYPE = 3;
	public final static int TEXTAREA_TYPE = 4;
	public final static int ELAPSETIME_TYPE = 5;
	public final static int CHECKBOX_TYPE = 6;
	public final static int DATE_TYPE = 7;
	public final static int STOPWATCH_TYPE = 8;
	public final static int TIME_TYPE = 9;
	public final static int SEGMENTED_TYPE = 10;
	public final static int COLOR_TYPE = 11;

	
	
	/**
	 * Any code not listed, including UNDEFINED_OBJECT_TYPE, falls through to "Undefined Type".
	 */
	public static String mapObjectType(int type) {
		if(type == PATIENT_OBJECT_TYPE) {
			return "Patient Type";
		} else if(type == CASE_OBJECT_TYPE) {
			return "Case Type";
		} else if(type == VISIT_OBJECT_TYPE) {
			return "Visit Type";
		} else if(type == CHARGE_OBJECT_TYPE) {
			return "Charge Type";
		} else if(type == DATE_LOCATION_OBJECT_TYPE) {
			return "Date Location Type";
		} else {
			return "Undefined Type";
		}
	}
	
	/**
	 * Names compare without case, so "patient type" gives PATIENT_OBJECT_TYPE; an unknown name
	 * gives UNDEFINED_OBJECT_TYPE.
	 */
	public static int mapObjectType(String typeName) {
		if(StringUtil.equalToIgnoreCase(typeName, "Patient Type")) {
			return PATIENT_OBJECT_TYPE;
		} else if(StringUtil.equalToIgnoreCase(typeName, "Case Type")) {
			return CASE_OBJECT_TYPE;
		} else if(StringUtil.equalToIgnoreCase(typeName, "Visit Type")) {
			return VISIT_OBJECT_TYPE;
		} else if(StringUtil.equalToIgnoreCase(typeName, "Charge Type")) {
			return CHARGE_OBJECT_TYPE;
		} else if(StringUtil.equalToIgnoreCase(typeName, "Date Location Type")) {
			return DATE_LOCATION_OBJECT_TYPE;
		} else {
			return UNDEFINED_OBJECT_TYPE;
		}
	}
	

	/**
	 * Inverse of mapType(String) for every listed code, so a code survives a round trip through
	 * its name; other codes give "undefined".
	 */
	public static String mapType(int type) {
		if(type == TEXT_TYPE)return "text";
		if(type == DROPDOWN_TYPE) return "dropdown";
		if(type == MUTLISELECT_TYPE) return "multiselect";
		if(type == TEXTAREA_TYPE) return "textarea";
		if(type == ELAPSETIME_TYPE) return "elapsetime";
		if(type == CHECKBOX_TYPE) return "checkbox";
		if(type == STOPWATCH_TYPE) return "stopwatch";
		if(type == DATE_TYPE) return "date";
		if(type == TIME_TYPE) return "time";
		if(type == SEGMENTED_TYPE) return "segmented";
		if(type == COLOR_TYPE) return "color";

		return "undefined";
	}
	
	public static int mapType(String typeName) {
		if(StringUtil.equalToIgnoreCase(typeName, "text"))return TEXT_TYPE;
		if(StringUtil.equalToIgnoreCase(typeName, "dropdown")) return DROPDOWN_TYPE;
		if(StringUtil.equalToIgnoreCase(typeName, "multiselect")) return MUTLISELECT_TYPE;
		if(StringUtil.equalToIgnoreCase(typeName, "textarea")) return TEXTAREA_TYPE;
		if(StringUtil.equalToIgnoreCase(typeName, "elapsetime")) return ELAPSETIME_TYPE;
		if(StringUtil.equalToIgnoreCase(typeName, "checkbox")) return CHECKBOX_TYPE;
		if(StringUtil.equalToIgnoreCase(typeName, "stopwatch")) return STOPWATCH_TYPE;
		if(StringUtil.equalToIgnoreCase(typeName, "date")) return DATE_TYPE;
		if(StringUtil.equalToIgnoreCase(typeName, "time")) return TIME_TYPE;
		if(StringUtil.equalToIgnoreCase(typeName, "segmented")) return SEGMENTED_TYPE;
		if(StringUtil.equalToIgnoreCase(typeName, "color")) return COLOR_TYPE;

		return UNDEFINED_TYPE;
	}
	
	/**
	 * An index outside the vector gives false instead of an exception; elements must be UdfField
	 * instances.
	 */
	public static boolean isIndicatorField(Vector v, int index) {
		if(index >= 0 && index < v.size())
		{
			UdfField field = (UdfField)v.elementAt(index);
			return field.getUdf().isIndicator();
		}
		else 
			return false;
	}
	
	/**
	 * Builds a label-only toggle: the minimum size of 40 x 33 dp is converted to pixels with the
	 * activity's display metrics (80 x 66 px at density 2.0), and the transparent button drawable
	 * hides the radio circle, so only the centred, coloured text shows.
	 */
	public static RadioButton buildRadioButton(Context cxt, Activity activity,  String label) {
		RadioButton rd = new RadioButton(cxt);
		rd.setMinWidth((int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics()));
		rd.setMinHeight((int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 33, activity.getResources().getDisplayMetrics()));
		rd.setText(label);
		rd.setGravity(Gravity.CENTER);
		rd.setTextColor(activity.getResources().getColor(R.color.radio_colors));
		rd.setButtonDrawable(android.R.color.transparent);
		return rd;
	}
	
	/**
	 * Works in two passes. The first wraps each udf whose type is in the list into a UdfField,
	 * keeping order; ELAPSETIME_TYPE and unknown types get no field. The second pass gives each
	 * field the first UdfInfo whose key matches its udf. When none matches, it creates one and
	 * appends it to udfInfos, so edits made later through the field reach the caller's list. With
	 * a null or empty udfs the result is an empty vector.
	 */
	public static Vector buildUdfFields(MDTVector udfs, MDTVector udfInfos) {
		
		Vector v = new Vector();
		if(udfs != null && !udfs.isEmpty()) {
			for(int i = 0; i < udfs.size(); i++) {
				Udf udf = (Udf)udfs.elementAt(i);
				switch(udf.getType()) {
				case TEXT_TYPE:
				case DROPDOWN_TYPE:
				case MUTLISELECT_TYPE:
					case TEXTAREA_TYPE:
					case DATE_TYPE:
					case TIME_TYPE:
					case STOPWATCH_TYPE:
					case CHECKBOX_TYPE:
					case COLOR_TYPE:
					case SEGMENTED_TYPE:
						UdfField udfField = new UdfField();
				udfField.setUdf(udf);
				v.addElement(udfField);
				break;
					
				default:
					break;
				}
			}
		}
		
		// Now find the udf Info
		for(int i = 0; i < v.size(); i++) {
			UdfField udfField = (UdfField)v.elementAt(i);
			Udf udf = udfField.getUdf();
			
			UdfInfo udfInfo = null;
			if(udfInfos != null && !udfInfos.isEmpty()) {
				for(int j = 0; j < udfInfos.size(); j++) {
					UdfInfo info = (UdfInfo)udfInfos.elementAt(j);
					// Keys are compared through longValue() so equal numbers match even when they
					// are different key objects.
					if(info.getUdfKey().longValue() == udf.getKey().longValue()) {
						udfInfo = info;
						break;
					}
				}
			}
			
			// If udfInfo is null, then create a new UdfInfo and link it to the udf
			if(udfInfo == null) {
				udfInfo = new UdfInfo();
				udfInfo.setUdfKey(udf.getKey());
				// When udfInfos is null the new info exists only on the field.
				if(udfInfos != null)udfInfos.addElement(udfInfo);
			}
			
			// Same type set as the first pass, so each field built above receives its info.
			switch(udf.getType()) {
			case TEXT_TYPE:
			case DROPDOWN_TYPE:
			case MUTLISELECT_TYPE:
			case TEXTAREA_TYPE:
			case DATE_TYPE:
			case TIME_TYPE:
			case STOPWATCH_TYPE:
			case CHECKBOX_TYPE:
			case COLOR_TYPE:
			case SEGMENTED_TYPE:
				udfField.setUdfInfo(udfInfo);
				break;
				
			default:
				break;
			}
			
		}
		return v;
	}
	
	/**
	 * The field at index, or null when the index is outside the vector.
	 */
	public static UdfField getUdfField(Vector v, int index) {
		return index >= 0 && index < v.size() ? (UdfField) v.elementAt(index) : null;
	}

	public static String getUdfFieldLabel(Vector v, int index) {
		String val = "";
		if(index >= 0 && index < v.size())
		{
			UdfField n = (UdfField)v.elementAt(index);
			val = n.getUdf().getLabel();
		}
		return val;
		
	}
	
	/**
	 * Out-of-range index gives "". Empty stored text gives "", except that with defVal set a
	 * dropdown or multiselect returns its udf default unchanged. Non-empty dropdown, date and time
	 * text loses one trailing ';', so a stored "Red;" reads as "Red". Multiselect and other types
	 * keep their text exactly as stored.
	 */
	public static String getUdfFieldValue(Vector v, int index, boolean defVal) {
		String text = "";
		if(index >= 0 && index < v.size())
		{
			UdfField n = (UdfField)v.elementAt(index);
			UdfInfo info = n.getUdfInfo();
			text = info.getText();
			if(StringUtil.isEmpty(text)) {
				// See if we need to default to udf default value
				if(defVal && (n.getUdf().getType() == DROPDOWN_TYPE || n.getUdf().getType() == MUTLISELECT_TYPE )) {
					String defaultValue = n.getUdf().getDefaultValue();
					if(!StringUtil.isEmpty(defaultValue)) {
						text = defaultValue;
						return text;
					}
				}
				// Normalises any empty form of the stored text to "" for callers.
				text = "";
			} else if(n.getUdf().getType() == DROPDOWN_TYPE || n.getUdf().getType() == DATE_TYPE || n.getUdf().getType() == TIME_TYPE) {
				if(text.endsWith(";")) {
					text = text.substring(0, text.length() - 1);
				}
			}
		}
		
		return text;
	}
	
	/**
	 * Counterpart of getUdfFieldValue. A non-empty dropdown or multiselect value gets a trailing
	 * ';' if it lacks one ("Red" is stored as "Red;"). Other values, including empty ones, are
	 * stored as given. An out-of-range index changes nothing.
	 */
	public static void setUdfFieldValue(Vector v, int index, String value) {
		if(index >= 0 && index < v.size())
		{
			UdfField n = (UdfField)v.elementAt(index);
			if(!StringUtil.isEmpty(value)) {
				if((n.getUdf().getType() == DROPDOWN_TYPE || n.getUdf().getType() == MUTLISELECT_TYPE)) {
					if(!value.endsWith(";")){
						value = value + ";";
					}
				}
			}
			UdfInfo info = n.getUdfInfo();
			info.setText(value);
			
		}
	}
	
	public static boolean isUdfFieldInlineEditable(Vector v, int index) {
		return isUdfFieldOfType(v, index, TEXT_TYPE);
	}
	
	public static boolean isUdfFieldCheckBox(Vector v, int index) {
		return isUdfFieldOfType(v, index, CHECKBOX_TYPE);
	}
	
	public static boolean isUdfFieldSegmented(Vector v, int index) {
		return isUdfFieldOfType(v, index, SEGMENTED_TYPE);
	}
	
	public static boolean isUdfFieldColorBox(Vector v, int index) {
		return isUdfFieldOfType(v, index, COLOR_TYPE);
	}

	public static boolean isUdfFieldStopWatch(Vector v, int index) {
		return isUdfFieldOfType(v, index, STOPWATCH_TYPE);
	}

	/**
	 * Shared by the isUdfField* helpers; an out-of-range index gives false.
	 */
	public static boolean isUdfFieldOfType(Vector v, int index, int udfType) {
		if(index >= 0 && index < v.size())
		{
			UdfField n = (UdfField)v.elementAt(index);
			if(n.getUdf().getType() == udfType)return true;
		}
		return false;
	}
	
	public static boolean isRequiredField(Vector v, int index) {
		if(index >= 0 && index < v.size())
		{
			UdfField n = (UdfField)v.elementAt(index);
			return n.getUdf().isRequired();
		}
		else 
			return false;
	}
	
	
	/**
	 * A null list gives false; the scan stops at the first required udf.
	 */
	public static boolean containsRequired(MDTVector udfs) {
		if(udfs == null)return false;
		
		for(int i = 0; i < udfs.size(); i++) {
			Udf udf = (Udf)udfs.elementAt(i);
			if(udf.isRequired()) {
				return true;
				
			}
		}
		return false;
	}
	
	/**
	 * The hasRequired* methods apply containsRequired to the matching definition list of the
	 * app-wide UdfManager.
	 */
	public static boolean hasRequiredPatientUdfs() {
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		return containsRequired(udfManager.getPatientUdfs());
	}
	
	public static boolean hasRequiredCaseUdfs() {
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		return containsRequired(udfManager.getCaseUdfs());
	}
	
	public static boolean hasRequiredVisitUdfs() {
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		return containsRequired(udfManager.getVisitUdfs());
	}
	
	public static boolean hasRequiredChargeUdfs() {
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		return containsRequired(udfManager.getChargeUdfs());
	}
	
	/**
	 * Same scan as containsRequired, but on the indicator flag and only over patient udfs.
	 */
	public static boolean hasIndicatorPatientUdfs() {
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		MDTVector udfs = udfManager.getPatientUdfs();
		if(udfs == null)return false;
		for(int i = 0; i < udfs.size(); i++) {
			Udf udf = (Udf)udfs.elementAt(i);
			if(udf.isIndicator()) {
				return true;
				
			}
		}
		return false;
	}
	
	/**
	 * An empty name returns null before udfs is touched; otherwise udfs must be non-null. Names
	 * compare without case, and the first match wins.
	 */
	public static Udf getUdfForName(String name, MDTVector udfs) {
		if(StringUtils.isEmpty(name))return null;
		
		for(int i = 0; i < udfs.size(); i++) {
			Udf udf = (Udf)udfs.get(i);
			if(name.equalsIgnoreCase(udf.getName())) {
				return udf;
			}
		}
		
		return null;
	}
	
	public static Udf getPatientUdfForName(String name) {
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		return getUdfForName(name, udfManager.getPatientUdfs());
	}
	
	/**
	 * Returns the first patient udf with the teams flag, or null when there is none or the list is
	 * null.
	 */
	public static Udf getTeamsPatientUdf() {
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		MDTVector udfs = udfManager.getPatientUdfs();
		if(udfs == null)return null;
		for(int i = 0; i < udfs.size(); i++) {
			Udf udf = (Udf)udfs.elementAt(i);
			if(udf.isTeams()) {
				return udf;
			}
		}
		return null;
	}
	
	public static Udf getCaseUdfForName(String name) {
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		return getUdfForName(name, udfManager.getCaseUdfs());
	}
	
	public static Udf getVisitUdfForName(String name) {
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		return getUdfForName(name, udfManager.getVisitUdfs());
	}
	
	public static Udf getChargeUdfForName(String name) {
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		return getUdfForName(name, udfManager.getChargeUdfs());
	}
	
	
	public static boolean hasTeamsPatientUdf() {
		return getTeamsPatientUdf() != null;
	}
	
	
/**
 * Parses XML into UdfValue entries. Only direct children of the root element whose name equals tag
 * (case-sensitive) are read, and document order is kept. Each entry's value is the element's full
 * text content, and its default flag comes from its first attribute, whatever that attribute is
 * called. For example, tag "v" over <r><v d="true">A</v><v>B</v></r> gives A as default, then B.
 * Empty input or a parse failure gives an empty list.
 */
public static MDTVector parseUdfValues(String contents, String tag) {
	MDTVector udfValues = new MDTVector();
	if(StringUtil.isEmpty(contents))return udfValues;
	
	ByteArrayInputStream is = new ByteArrayInputStream(contents.getBytes());
	BufferedInputStream bis = new BufferedInputStream(is);
	DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	try {
		// Turns off external entity loading. A parser that rejects these features throws here, and
		// the empty catch lets parsing go ahead with its defaults.
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	} catch (ParserConfigurationException e) {
		// Not every parser supports these features
	}

	Document doc = null;
	try {
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		doc = builder.parse(bis);
	} catch (Exception e) {
		e.printStackTrace();
	}
	// doc stays null only when parsing threw above.
	if(doc == null)return udfValues;

	
	 // read the root's child elements with the given tag
	Element rootNode = doc.getDocumentElement();
	int count = rootNode.getChildNodes().getLength();

	 for(int i = 0; i < count; i++) {
		  Node n1 = rootNode.getChildNodes().item(i);
		  if(n1.getNodeType() == Node.ELEMENT_NODE) {
			  // This is what we are looking for
			  Node n = rootNode.getChildNodes().item(i);
			  
			  if(n.getNodeName().equals(tag)) {
				  UdfValue udfValue = new UdfValue();
				  udfValues.addElement(udfValue);
				  
				  boolean isDefault = false;
				  // Uses the first entry in the element's attribute map; an element without
				  // attributes is not a default.
				  if(n.getAttributes().getLength() > 0) {
					  String isDef = n.getAttributes().item(0).getTextContent();
					  isDefault = StringUtil.convertToBoolean(isDef);
				  }
				  udfValue.setDefaultValue(isDefault);
				  udfValue.setValue(n.getTextContent());
			  }
			   
		   }
	  }

	return udfValues;
}
	
	/**
	 * Encodes a list of strings. Each value is trimmed; values that become empty are skipped; each
	 * remaining value is escaped and followed by ';'. For example, ["a;b", " c&d "] gives
	 * "a&;b;c&&d;". A null or empty list gives "". Elements must be non-null Strings.
	 */
	public static String getValuesDesc(List values) {
		String desc = "";
		if(values == null || values.size() <= 0)return desc;
		
		for(int i = 0; i < values.size(); i++) {
			String value = ((String)values.get(i)).trim();
			if(value.length() > 0)  {
				// Escape '&' and ';' so the values can be joined with ';'
				value = ampersandPattern.matcher(value).replaceAll("&&");
				Matcher m = semicolonPattern.matcher(value);
				value = m.replaceAll("&;");
				StringBuilder sb = new StringBuilder(desc);
				sb.append(value);
				desc = sb.toString();
				desc = desc + ";";
				
			}
		}
		
		return desc;
	}
	
	
	/**
	 * Decodes getValuesDesc output. After splitting on ';', a part that ends in an odd run of '&'
	 * had its separator escaped, so it is joined with the next part. Trace "a&;b;c&&d;": the parts
	 * are "a&", "b" and "c&&d". "a&" ends in one '&', so it is held as "a&;". "b" completes
	 * "a&;b", which unescapes to "a;b". "c&&d" unescapes to "c&d". An empty part, as in "a;;b",
	 * yields an empty value; String.split drops trailing empty parts.
	 */
	public static List<String> parseValuesDesc(String valuesDesc) {
		List<String> values = new ArrayList<String>();
		if(StringUtil.isEmpty(valuesDesc))return values;
		
		String[] parts = valuesDesc.split(";");
		String accumulate = "";
		for(int i = 0; i < parts.length; ) {
			
			String val = parts[i++];
			StringBuffer sb = new StringBuffer(val);
			// Counts the '&' run at the end of the part; an even run such as "x&&" is an escaped
			// '&', not an escaped separator.
			if(val.length() > 0 && sb.charAt(val.length()-1) == '&') {
				// Check to see if total consecutive amp before came out to odd or even
				int pos = val.length() - 1;
				int count = 0;
				while(pos >= 0) {
					char c = val.charAt(pos);
					if(c == '&') {
						++count;
					} else {
						break;
					}
					--pos;
				}
				
				if(count % 2 == 1) {
					// odd - accumulate and move to next part
					val = val + ";";
					accumulate = accumulate + val;
					continue;
				
				} else {
					val = accumulate + val;
					// "&;" is replaced before "&&". Scanning from the left, "&&&;" becomes "&&;"
					// and then "&;", which restores the original "&;".
					val = ampersandSemicolonPattern.matcher(val).replaceAll(";");
					val = doubleAmpersandPattern.matcher(val).replaceAll("&");
					values.add(val);
					accumulate = "";
				}
				
			} else {
				val = accumulate + val;
				val = ampersandSemicolonPattern.matcher(val).replaceAll(";");
				val = doubleAmpersandPattern.matcher(val).replaceAll("&");
				values.add(val);
				accumulate = "";
			}
		}
		
		// Text is left over when the input ends with an escaped ';': "a&;" splits to "a&", is held
		// as "a&;", and is added here as "a;".
		if(accumulate.length() > 0) {
			accumulate = ampersandSemicolonPattern.matcher(accumulate).replaceAll(";");
			accumulate = doubleAmpersandPattern.matcher(accumulate).replaceAll("&");
			values.add(accumulate);
		}
		return values;
	}
	
	/**
	 * Decodes and rejoins the values with plain ';' and no trailing separator, so "a&;b;c;" gives
	 * "a;b;c". Null gives null, and input with no values gives "". A single value is returned as
	 * decoded.
	 */
	public static String escapeDesc(String valuesDesc) {
		if(valuesDesc == null)return null;
		
		List<String> values = parseValuesDesc(valuesDesc);
		
		if(values.size() == 0)return "";
		if(values.size() == 1)return values.get(0);
		else {
			StringBuffer sb = new StringBuffer("");
			for(int i = 0; i < values.size(); i++) {
				if(sb.length() > 0)sb.append(";");
				sb.append(values.get(i));
			}
			return sb.toString();
		}
	}
	
	/**
	 * A required udf of a listed type fails when its info's values list is empty. COLOR_TYPE,
	 * ELAPSETIME_TYPE and unknown types always pass. Required fields need an attached UdfInfo.
	 */
	public static boolean validateUdfField(UdfField field) {
		boolean isValid = true;
		Udf udf = field.getUdf();
		switch(udf.getType()) {
		case UdfUtil.TEXT_TYPE:
		case UdfUtil.DROPDOWN_TYPE:
		case UdfUtil.MUTLISELECT_TYPE:
			case UdfUtil.TEXTAREA_TYPE:
			case UdfUtil.CHECKBOX_TYPE:
			case UdfUtil.DATE_TYPE:
			case UdfUtil.TIME_TYPE:
			case UdfUtil.STOPWATCH_TYPE:
			case UdfUtil.SEGMENTED_TYPE:
				if(udf.isRequired() && field.getUdfInfo().getValues().isEmpty()) {
					isValid = false;
				}
				break;
			
		default:
			break;
		}
		
		return isValid;
	}
	
	
	/**
	 * Checks every field instead of stopping at the first failure, so one message lists all
	 * failing labels; labels "Room" and "MRN" give "Please enter valid values for: Room, MRN". The
	 * method returns false after showing that message through the screen.
	 */
	public static boolean udfValidated(Vector udfFields, MDCoderBaseScreen screen) {
		String invalidFieldsStr = "";
		for(int i = 0; i < udfFields.size(); i++) {
			UdfField field = (UdfField)udfFields.elementAt(i);
			
			boolean isValid = validateUdfField(field);
			if(!isValid) {
				if(StringUtil.isEmpty(invalidFieldsStr)) {
					invalidFieldsStr = field.getUdf().getLabel();
				} else {
					invalidFieldsStr = new StringBuilder(invalidFieldsStr).append(", ").append(field.getUdf().getLabel()).toString();
				}
				
			}
			
		}
		
		if(!StringUtil.isEmpty(invalidFieldsStr)) {
			StringBuilder sb = new StringBuilder("Please enter valid values for: ");
			sb.append(invalidFieldsStr);
			screen.displayInfo(sb.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * Wraps the single value in a list and uses the list overload.
	 */
	public static void parseUdfTeamsValues(UdfField field, BigVector udfValues, String value) {
		
		List<String> inValues = new ArrayList<String>();
		inValues.add(value);
		Udf udf = field.getUdf();
		
		parseUdfTeamsValues(udf, udfValues, inValues);
		
	}
	
	/**
	 * Runs only when the udf has a non-empty visible-regex list of the same length as its values
	 * list. The i-th regex decides whether the i-th value is kept: the value is kept when the
	 * regex fully matches (matches(), not find) at least one input. With regexes ["A.*", "B"],
	 * values [X, Y] and input "Apple", only X is added. An invalid regex is logged and its value
	 * skipped. Results are appended to udfValues without clearing it.
	 */
	public static void parseUdfTeamsValues(Udf udf, BigVector udfValues, List<String> inValues) {
		
		
		if(udf.getValueListVisibleRegEx().size() > 0 && 
				udf.getValueListVisibleRegEx().size() == udf.getValues().size()) {
			ArrayList matchedValues = new MDTVector();
			for(int i = 0; i < udf.getValues().size(); i++) {
				
				String regExp = ((UdfValue)udf.getValueListVisibleRegEx().get(i)).getValue();
				boolean hasMatch = false;
				UdfValue uValue = (UdfValue)udf.getValues().get(i);
				
				try {
					Pattern pt = Pattern.compile(regExp);
					Iterator<String> it = inValues.iterator();
					while(it.hasNext()) {
						String val = it.next();
						hasMatch = pt.matcher(val).matches();
						if(hasMatch)break;
					}
						
				} catch(Exception exp) {
					exp.printStackTrace();
				}
				
				if(hasMatch) {
					matchedValues.add(uValue);
				}
			}
			
			udfValues.addAll(matchedValues);
		}
	}
	
	/**
	 * Pushes values upward. For each inheritable charge udf that has an info on the charge, its
	 * text is offered to the visit, the case and the patient, each matched by label. The bit for
	 * each level whose text changed is ORed into a result that starts at the undefined bit's
	 * value.
	 */
	public static int propagateUdfValueForCharge(Charge charge, Visit visit, Case caseItem, Patient patient) {
		int resultBit = EUdfUpdatedObjectTypeResultBit.eUdfUpdatedUndefinedObjectTypeResultBit.getType();
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		for(int i = 0; i < udfManager.getChargeUdfs().size(); i++) {
			Udf udf = (Udf)udfManager.getChargeUdfs().get(i);
			
			if(!udf.isInherit()) {
				continue;
			}
			
			UdfInfo chargeUdfInfo = charge.getUdfInfoForKey(udf.getKey());
			
			if(chargeUdfInfo != null) {
				// Unlike inheritUdfValueForCharge, all three levels are written, not just the
				// first one that matches.
				boolean updated = propagateUdfLabelValue(udf.getLabel(), chargeUdfInfo, visit, udfManager.getVisitUdfs());
				if(updated) resultBit |= EUdfUpdatedObjectTypeResultBit.eUdfUpdatedVisitTypeResultBit.getType();
				
				updated = propagateUdfLabelValue(udf.getLabel(), chargeUdfInfo, caseItem, udfManager.getCaseUdfs());
				if(updated) resultBit |= EUdfUpdatedObjectTypeResultBit.eUdfUpdatedCaseTypeResultBit.getType();
				
				updated = propagateUdfLabelValue(udf.getLabel(), chargeUdfInfo, patient, udfManager.getPatientUdfs());
				if(updated) resultBit |= EUdfUpdatedObjectTypeResultBit.eUdfUpdatedPatientTypeResultBit.getType();
				
			} 
		}
		
		return resultBit;
	}
	
	/**
	 * Same as propagateUdfValueForCharge, starting from inheritable visit udfs and writing to the
	 * case and the patient.
	 */
	public static int propagateUdfValueForVisit(Visit visit, Case caseItem, Patient patient) {
		int resultBit  = EUdfUpdatedObjectTypeResultBit.eUdfUpdatedUndefinedObjectTypeResultBit.getType();
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		for(int i = 0; i < udfManager.getVisitUdfs().size(); i++) {
			Udf udf = (Udf)udfManager.getVisitUdfs().get(i);
			
			if(!udf.isInherit()) {
				continue;
			}
			
			UdfInfo visitUdfInfo = visit.getUdfInfoForKey(udf.getKey());
			if(visitUdfInfo != null) {
				boolean updated = propagateUdfLabelValue(udf.getLabel(), visitUdfInfo, caseItem, udfManager.getCaseUdfs());
				if(updated) resultBit |= EUdfUpdatedObjectTypeResultBit.eUdfUpdatedCaseTypeResultBit.getType();
				
				updated = propagateUdfLabelValue(udf.getLabel(), visitUdfInfo, patient, udfManager.getPatientUdfs());
				if(updated) resultBit |= EUdfUpdatedObjectTypeResultBit.eUdfUpdatedPatientTypeResultBit.getType();
				
			} 
		}
		
		return resultBit;
	}
	
	/**
	 * Same pattern, writing inheritable case udf text to the patient only.
	 */
	public static int propagateUdfValueForCase(Case caseItem, Patient patient) {
		int resultBit  = EUdfUpdatedObjectTypeResultBit.eUdfUpdatedUndefinedObjectTypeResultBit.getType();
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		for(int i = 0; i < udfManager.getCaseUdfs().size(); i++) {
			Udf udf = (Udf)udfManager.getCaseUdfs().get(i);
			
			if(!udf.isInherit()) {
				continue;
			}
			
			UdfInfo caseUdfInfo = caseItem.getUdfInfoForKey(udf.getKey());
			if(caseUdfInfo != null) {
				boolean updated = propagateUdfLabelValue(udf.getLabel(), caseUdfInfo, patient, udfManager.getPatientUdfs());
				if(updated) resultBit |= EUdfUpdatedObjectTypeResultBit.eUdfUpdatedPatientTypeResultBit.getType();
				
			} 
		}
		
		return resultBit;
	}
	
	/**
	 * Finds the first udf with the given label (compared with StringUtil.isSame) that has an info
	 * on the target object, then copies the source text into it only if the text differs. A
	 * matching label without a target info moves the scan on to the next udf with that label. At
	 * most one target info is changed, and true means its text actually changed.
	 */
	public static boolean propagateUdfLabelValue(String label, UdfInfo udfInfo, BaseUdf info, MDTVector udfs) {
		boolean updated = false;
		for(int i = 0; i < udfs.size(); i++) {
			Udf udf = (Udf)udfs.get(i);
			
			if(StringUtil.isSame(udf.getLabel(), label)) {
				UdfInfo targetUdfInfo = info.getUdfInfoForKey(udf.getKey());
				if(targetUdfInfo == null) {
					targetUdfInfo = info.getUdfInfoForKey(udf.getKey());
					
				} 
				if(targetUdfInfo != null) {
					if(!StringUtil.isSame(targetUdfInfo.getText(), udfInfo.getText())) {
						targetUdfInfo.setText(udfInfo.getText());
						updated = true;
					}
					return updated;
						
				} 
			} 
		}
		
		return updated;
	}
	
	/**
	 * Creates an empty info keyed to the udf and appends it to the object's list, which the
	 * inherit methods then fill.
	 */
	private static UdfInfo addUdfInfo(MDTVector udfInfos, Udf udf) {
		UdfInfo udfInfo = new UdfInfo();
		udfInfo.setUdfKey(udf.getKey());
		udfInfos.addElement(udfInfo);
		return udfInfo;
	}
	
	/**
	 * The populate*Default wrappers return false for a null object or when no UdfManager is
	 * available.
	 */
	public static boolean populateVisitDefaultUdfValues(Visit visit) {
		if(visit == null)return false;
		
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		if(udfManager == null)return false;
		
		return populateDefaultUdfValues(udfManager.getVisitUdfs(), visit.getUdfs());
	}
	
	public static boolean populateChargeDefaultUdfValues(Charge charge) {
		if(charge == null)return false;
		
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		if(udfManager == null)return false;
		
		return populateDefaultUdfValues(udfManager.getChargeUdfs(), charge.getUdfs());
	}
	
	public static boolean populateCaseDefaultUdfValues(Case caseItem) {
		if(caseItem == null)return false;
		
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		if(udfManager == null)return false;
		
		return populateDefaultUdfValues(udfManager.getCaseUdfs(), caseItem.getUdfs());
	}
	
	public static boolean populatePatientDefaultUdfValues(Patient patient) {
		if(patient == null)return false;
		
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		if(udfManager == null)return false;
		
		return populateDefaultUdfValues(udfManager.getPatientUdfs(), patient.getUdfs());
	}
	
	/**
	 * For each definition with no info on the object (keys compared as numbers), adds an info
	 * seeded with the udf default, if there is one; reSerializeValue is called after its values
	 * list changes. Existing infos are left alone even when empty. Returns true when any info was
	 * added. udfInfoVector must be non-null.
	 */
	public static boolean populateDefaultUdfValues(MDTVector udfs, MDTVector udfInfoVector) {
		boolean updated = false;
		
		if(udfs == null)return updated;
		
		for(int i = 0; i < udfs.size(); i++) {
			Udf udf = (Udf)udfs.elementAt(i);
			boolean found = false;
			for(int j = 0; j < udfInfoVector.size(); j++) {
				UdfInfo info = (UdfInfo)udfInfoVector.elementAt(j);
				if(info.getUdfKey().longValue() == udf.getKey().longValue()) {
					found = true;
					break;
					
				}
			}
			if(!found) {
				UdfInfo info = new UdfInfo();
				info.setUdfKey(udf.getKey());
				if(!StringUtil.isEmpty(udf.getDefaultValue())) {
					info.getValues().addElement(udf.getDefaultValue());
					info.reSerializeValue();
				}
				udfInfoVector.addElement(info);
				updated = true;
			}
		}
		
		return updated;
	}
	
	/**
	 * Pulls values downward. Each inheritable visit udf gets an info on the visit if it lacks one.
	 * Its text is then taken from the case udf with the same label or, failing that, from the
	 * patient's. Returns true when an info was created or any text was copied.
	 */
	public static boolean inheritUdfValueForVisit(Visit visit, Case caseItem, Patient patient) {
		
		boolean updated = false;
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		for(int i = 0; i < udfManager.getVisitUdfs().size(); i++) {
			Udf udf = (Udf)udfManager.getVisitUdfs().get(i);
			
			if(!udf.isInherit()) {
				continue;
			}
			
			UdfInfo visitUdfInfo = visit.getUdfInfoForKey(udf.getKey());
			if(visitUdfInfo == null) {
				visitUdfInfo = addUdfInfo(visit.getUdfs(), udf);
				updated = true;
			}
			if(visitUdfInfo != null) {
				boolean inherited = inheritUdfLabelValue(udf.getLabel(), visitUdfInfo, caseItem, udfManager.getCaseUdfs());
				updated |= inherited;
				if(!inherited) {
					updated |= inheritUdfLabelValue(udf.getLabel(), visitUdfInfo, patient, udfManager.getPatientUdfs());
				}
			} 
		}
		
		return updated;
	}
	
	/**
	 * Same as inheritUdfValueForVisit, with the patient as the only source.
	 */
	public static boolean inheritUdfValueForCase(Case caseItem, Patient patient) {
		boolean updated = false;
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		for(int i = 0; i < udfManager.getCaseUdfs().size(); i++) {
			Udf udf = (Udf)udfManager.getCaseUdfs().get(i);
			
			if(!udf.isInherit()) {
				continue;
			}
			
			UdfInfo caseUdfInfo = caseItem.getUdfInfoForKey(udf.getKey());
			if(caseUdfInfo == null) {
				caseUdfInfo = addUdfInfo(caseItem.getUdfs(), udf);
				updated = true;
			}
			if(caseUdfInfo != null) {
				updated |= inheritUdfLabelValue(udf.getLabel(), caseUdfInfo, patient, udfManager.getPatientUdfs());
			} 
		}
		
		return updated;
	}
	
	/**
	 * Sources are tried nearest first (visit, then case, then patient), and the first one that
	 * supplies a value wins.
	 */
	public static boolean inheritUdfValueForCharge(Charge charge, Visit visit, Case caseItem, Patient patient) {
		
		boolean updated = false;
		UdfManager udfManager = AppSingleton.getInstance().getUdfManager();
		for(int i = 0; i < udfManager.getChargeUdfs().size(); i++) {
			Udf udf = (Udf)udfManager.getChargeUdfs().get(i);
			
			if(!udf.isInherit()) {
				continue;
			}
			
			UdfInfo chargeUdfInfo = charge.getUdfInfoForKey(udf.getKey());
			if(chargeUdfInfo == null) {
				chargeUdfInfo = addUdfInfo(charge.getUdfs(), udf);
				updated = true;
			}
			if(chargeUdfInfo != null) {
				boolean inherited = inheritUdfLabelValue(udf.getLabel(), chargeUdfInfo, visit, udfManager.getVisitUdfs());
				updated |= inherited;
				if(!inherited) {
					inherited = inheritUdfLabelValue(udf.getLabel(), chargeUdfInfo, caseItem, udfManager.getCaseUdfs());
					updated |= inherited;
					if(!inherited) {
						updated |= inheritUdfLabelValue(udf.getLabel(), chargeUdfInfo, patient, udfManager.getPatientUdfs());
					}
				}	
			} 
		}
		
		return updated;
	}
	
	/**
	 * Copies text from the first udf with the given label that has an info on the source object
	 * into udfInfo. Returns true on any copy, even when the text was already equal, and false when
	 * no source info exists.
	 */
	public static boolean inheritUdfLabelValue(String label, UdfInfo udfInfo, BaseUdf info, BigVector udfs) {
		boolean updated = false;
		for(int i = 0; i < udfs.size(); i++) {
			Udf udf = (Udf)udfs.get(i);
			if(StringUtil.isSame(udf.getLabel(), label)) {
				UdfInfo targetUdfInfo = info.getUdfInfoForKey(udf.getKey());
				if(targetUdfInfo != null) {
					udfInfo.setText(targetUdfInfo.getText());
					return true;
						
				} 
			} 
		}
		
		return updated;
	}

}
