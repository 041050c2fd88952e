/*
 * Builds a one-line text summary of a patient for a list, driven by an ordered column
 * configuration, and converts that configuration to and from a semicolon-separated string of
 * integer column ids. decodeColumnConfiguration turns the stored string into a Vector of
 * VirtualColumnVisibility entries labelled by getFieldLabel. buildLine walks that Vector, asks
 * getPatientFieldValueForId for each column's text, and joins the pieces with commas, spaces or
 * nothing depending on the neighbouring column. Ids below 25 name fixed fields, and ids from 25 up
 * index the patient UDF list from UdfManager. Value lookup reads settings through AppSingleton, so
 * the toolbar mode and the dialysis and hospital filters change what location and room show.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.BaseIcdEnabled;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.dao.model.VirtualColumn;
import com.renvorio.mdcoder.dao.model.VirtualColumnVisibility;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.AppConstants;

import java.util.ArrayList;
import java.util.Vector;

public class PatientColumnConfigUtil {
	/**
	 * Picks the case and visit first: with useCurrentVisit it takes the current object of the
	 * patient's case list and then of that case's visit list, otherwise the most recent case and
	 * visit. The patient must be non-null, since it is dereferenced before the configuration is
	 * checked. A null or empty configuration yields "".
	 */
	public static String buildLine( Patient patient, Vector columnConfig, boolean useCurrentVisit)
	{
		Case kase = null;
		Visit currentVisit = null;
		
		if( useCurrentVisit)
		{
			kase = (Case) patient.getCases().getCurrentObject();
		}
		else
		{
			kase = patient.getMostRecentCase();
		}
		
		// With no case, currentVisit stays null; getPatientFieldValueForId turns a null case into
		// "" for the hospitalization columns.
		if( kase != null)
		{
			if( useCurrentVisit)
			{
				currentVisit = (Visit) kase.getVisits().getCurrentObject();
			}
			else
			{
				currentVisit = kase.getMostRecentVisit();
			}
		}
		
		String line = "";
		if( columnConfig == null || columnConfig.isEmpty())
		{
			return line;
		}
		
		
		for( int i=0; i < columnConfig.size(); i++)
		{
			// Each element must be a VirtualColumnVisibility or the cast throws
			// ClassCastException; getColumnId is unboxed by the == comparisons below, so a null id
			// throws.
			VirtualColumn virtColumn = (VirtualColumnVisibility) columnConfig.get(i);			
			String fieldValue = getPatientFieldValueForId(virtColumn.getColumnId(), patient, kase, currentVisit);
			
			// Hospital-location patients get a "***" marker on the location. When the guest
			// location is admitted and neither the dialysis nor the hospital filter is on, the
			// looked-up value is replaced by guest and service location, e.g. guest "ICU", service
			// "Main" gives "***(ICU) Main".
			if(virtColumn.getColumnId() == PATIENT_LIST_DEFAULT_LOCATION &&
					(patient.isLocationHospital()) )
			{
				if(!patient.isGuestLocationAdmitted() ||
						( AppSingleton.getInstance().getSettingsManager().isFilterByDialysis() ||
								AppSingleton.getInstance().getSettingsManager().isFilterByHospital()
						)){
					fieldValue = "***" + fieldValue;
				} else {
					fieldValue = "***(" + 
							(patient.getGuestLocation() == null ? "" : patient.getGuestLocation()) + ") " +
						(patient.getServiceLocation() == null ? "" : patient.getServiceLocation() );
				}
			}
			
			
			if( virtColumn.getColumnId() == PATIENT_LIST_SERVICE_GROUP)
			{
				// The raw value is a set of service group keys, which the picklist converts to
				// description text.
				fieldValue = PicklistUtil.convertServiceGroupKeysToDescText(AppSingleton.getInstance().getPicklistManager().getServiceGroups(), fieldValue);
			}
			
			if( i == 0)
			{
				// The first column is appended bare; only later columns get a separator.
				line = line + fieldValue;
			}
			else
			{
				boolean noComma = false;
				boolean noSplace = false;
				// Last or middle name right after first name joins with a space instead of a
				// comma, giving "John Smith" rather than "John, Smith". Room right after location
				// joins with nothing, so location "Main" and room "(12)" become "Main(12)".
				if( virtColumn.getColumnId() == PATIENT_LIST_LAST_NAME)
				{
					if( i-1 >= 0)
					{
						
						VirtualColumn prevColumn = (VirtualColumnVisibility) columnConfig.get(i-1);
						if( prevColumn.getColumnId() == PATIENT_LIST_FIRST_NAME)
						{
							noComma = true;	
						}
					}
				}
				else if( virtColumn.getColumnId() == PATIENT_LIST_MIDDLE_NAME)
				{
					
					if( i-1 >= 0)
					{					
						VirtualColumn prevColumn = (VirtualColumnVisibility) columnConfig.get(i-1);
						if( prevColumn.getColumnId() == PATIENT_LIST_FIRST_NAME)
						{
							noComma = true;	
						}
					}
				}
				else if( virtColumn.getColumnId() == PATIENT_LIST_DEFAULT_ROOM)
				{
					
					if( i-1 >= 0)
					{					
						VirtualColumn prevColumn = (VirtualColumnVisibility) columnConfig.get(i-1);
						if( prevColumn.getColumnId() == PATIENT_LIST_DEFAULT_LOCATION)
						{
							noComma = true;	
							noSplace = true;
							
						}
					}
				}
				
				// Avoids a double space when the line so far already ends in a space.
				if( line.endsWith(" ") == true )
				{
					noSplace = true;
				}
				
				// An empty line so far (earlier values all blank) gets no separator, so the result
				// never starts with ", ".
				if( line.length() == 0)
				{
					noComma = true;		
					noSplace = true;
				}
				
				// Example for ids 1;0;6 with "John", "Smith", "123": "John", then "John Smith",
				// then "John Smith, 123".
				if( noComma == false )
				{
					line = line + ", " + fieldValue;
				}
				else
				{
					if( noSplace == false)
					{
						line = line + " " + fieldValue;
					}
					else
					{
						line = line + fieldValue;
					}
				}
				
			}		
		}
		
		// Blank middle values leave runs like "A, , , B". One replace pass only shrinks that to
		// "A, , B", because matches do not overlap, so the loop repeats until "A, B".
		while( line.indexOf(", ,") >= 0)
		{
			line = line.replace(", ,", ",");
		}
		// A trailing blank value leaves "Smith, ", which trim makes "Smith," and the check below
		// strips to "Smith".
		line = line.trim();
		if( line.endsWith(","))
		{
			line = line.substring(0, line.length() - 1);
		}

		return line;
	}
	
	
	
	/*
	for columns
	0 - Last Name
	1 - First Name
	2 - DOB
	3 - Middle Name
	4 - Gender
	5 - Account
	6 - MRN
	7 - Notes
	8 - Owner
	9 - XCoverage
	10 - Case Hospitalization From
	11 - Case Hospitalization Thru
	12- Referring
	13 - Location
	14 - Room
	15 - Last Service Date
	16 - Service Group
	17 = POS
	18 -removed
	19 - removed
	20 - Last Dialysis Visit
	21 - Age
	22 - Recent ICDs
	23 - Recent CPT
	24 - PCP
	25..n - udf
	*/
	
	public static final int PATIENT_LIST_LAST_NAME				= 0;
	public static final int PATIENT_LIST_FIRST_NAME				= 1;
	public static final int PATIENT_LIST_DOB					= 2;
	public static final int PATIENT_LIST_MIDDLE_NAME			= 3;
	public static final int PATIENT_LIST_GENDER					= 4;
	public static final int PATIENT_LIST_ACCOUNT				= 5;
	public static final int PATIENT_LIST_MRN					= 6;
	public static final int PATIENT_LIST_NOTES					= 7;
	public static final int PATIENT_LIST_OWNER_PHYSICIAN		= 8;
	public static final int PATIENT_LIST_XCOVER					= 9;
	public static final int PATIENT_LIST_CASE_HOSPITALIZATION_FROM	= 10;
	public static final int PATIENT_LIST_CASE_HOSPITALIZATION_TO	= 11;
	public static final int PATIENT_LIST_REFERRING							= 12;
	public static final int PATIENT_LIST_DEFAULT_LOCATION		= 13;
	public static final int PATIENT_LIST_DEFAULT_ROOM			= 14;
	public static final int PATIENT_LIST_LAST_SERVICE_DATE		= 15;
	public static final int PATIENT_LIST_SERVICE_GROUP			= 16;
	public static final int PATIENT_LIST_POS					= 17;
	/**
	 * Ids 18 and 19 are reserved; both give an empty label and value, so a stored configuration
	 * holding them adds nothing visible.
	 */
	public static final int PATIENT_LIST_REMOVED1				= 18;
	public static final int PATIENT_LIST_REMOVED2				= 19;
	public static final int PATIENT_LIST_LAST_DIALYSIS			= 20;
	public static final int PATIENT_LIST_AGE					= 21;
	public static final int PATIENT_RECENT_ICD					= 22;
	public static final int PATIENT_RECENT_CPT					= 23;
	public static final int PATIENT_LIST_PCP					= 24;
	/**
	 * Ids at or above this value select patient UDFs by offset, e.g. id 27 reads the UDF at index
	 * 2.
	 */
	public static final int PATIENT_LIST_START_UDF				= 25;
	
	/**
	 * Parses a stored configuration such as "1;0;13" into three visible columns in that order.
	 * Integer.decode also accepts hex with "0x" and treats a leading 0 as octal. An empty piece,
	 * as in "1;;0", or any non-numeric piece throws NumberFormatException, while split drops
	 * trailing semicolons. Empty or blank input gives an empty Vector.
	 */
	public static  Vector decodeColumnConfiguration( String columnConfig)
	{
		Vector columnList = new Vector();
		
		if( StringUtil.isEmpty(columnConfig) )
		{
			return columnList;
		}
		
		String[] str = columnConfig.split(";");
		
		for( int i=0; i < str.length; i++)
		{
			int columnId = Integer.decode(str[i]).intValue();
			VirtualColumnVisibility virtualColumn = new VirtualColumnVisibility();
			virtualColumn.setColumnId(new Integer(columnId));
			virtualColumn.setLabel(getFieldLabel(columnId));
			virtualColumn.setVisible(true);
			columnList.addElement(virtualColumn);
		}
		
		return columnList;
		
	}
	
	/**
	 * Inverse of decodeColumnConfiguration: ids joined with ";" and no trailing separator, e.g.
	 * columns 1, 0, 13 give "1;0;13". The Vector must be non-null and hold VirtualColumnVisibility
	 * entries.
	 */
	public static String encodeColumnConfiguration( Vector columnConfig)
	{
		String columnConfigStr = "";
		
		for( int i=0; i < columnConfig.size(); i++)
		{
			 VirtualColumn virtColumn = (VirtualColumnVisibility) columnConfig.get(i);
			 if( columnConfigStr.length() > 0)
				 columnConfigStr = columnConfigStr + ";";
			 columnConfigStr = columnConfigStr + virtColumn.getColumnId().toString();
			 
		}
		
		return columnConfigStr;
	}
	
	/**
	 * Ids 0 to 12 and 21 resolve through Android string resources, which needs the application
	 * context from AppSingleton. The other known ids return literal text. The removed ids and
	 * every other id, UDF ids included, return "", so decoded UDF columns carry an empty label.
	 */
	public static String getFieldLabel( int field)
	{
		int stringId = 0;
		switch( field)
		{
			case PATIENT_LIST_LAST_NAME:
				stringId = R.string.SC_PATIENT_LASTNAME;
				break;
			case PATIENT_LIST_FIRST_NAME:
				stringId = R.string.SC_PATIENT_FIRSTNAME;
				break;
			case PATIENT_LIST_DOB:
				stringId = R.string.SC_PATIENT_DOB;
				break;
			case PATIENT_LIST_AGE:
				stringId =R.string.SC_PATIENT_AGE;
				break;
			case PATIENT_LIST_MIDDLE_NAME:
				stringId = R.string.SC_PATIENT_MIDDLENAME;
				break;
			case PATIENT_LIST_GENDER:
				stringId = R.string.SC_PATIENT_GENDER;
				break;
			case PATIENT_LIST_ACCOUNT:
				stringId = R.string.SC_PATIENT_ACCOUNT;
				break;
			case PATIENT_LIST_MRN:
				stringId = R.string.SC_PATIENT_MRN;
				break;
			case PATIENT_LIST_NOTES:
				stringId = R.string.SC_PATIENT_NOTES;
				break;
			case PATIENT_LIST_OWNER_PHYSICIAN:
				stringId = R.string.SC_PATIENT_OWNINGPGYSICIAN;
				break;
			case PATIENT_LIST_XCOVER:
				stringId = R.string.SC_PATIENT_XCOVER;
				break;
			case PATIENT_LIST_CASE_HOSPITALIZATION_FROM:
				stringId = R.string.SC_CASE_HOSPITALIZATION_FROM;
				break;
			case PATIENT_LIST_CASE_HOSPITALIZATION_TO:
				stringId = R.string.SC_CASE_HOSPITALIZATION_TO;
				break;
			case PATIENT_LIST_DEFAULT_LOCATION:
				return "Location:";
			case PATIENT_LIST_DEFAULT_ROOM:
				return "Room:";
			case PATIENT_LIST_LAST_SERVICE_DATE:
				return "Last Service Date:";
			case PATIENT_LIST_SERVICE_GROUP:
				return "Service Group:";
			case PATIENT_LIST_LAST_DIALYSIS:
				return "Last Dialysis Visit";
			case PATIENT_LIST_POS:
				return "Place of Service";
			case PATIENT_LIST_REFERRING:
				return "Referring:";
			case PATIENT_RECENT_ICD:
				return "Recent ICDs";
			case PATIENT_RECENT_CPT:
				return "Recent CPT";
			case PATIENT_LIST_PCP:
				return "PCP";
			case PATIENT_LIST_REMOVED1:
			case PATIENT_LIST_REMOVED2:
				return "";
			default:
				return "";
		}
		
		return AppSingleton.getInstance().getApplicationContext().getResources().getString(stringId);
	}
	
	/**
	 * Never returns null: any null result becomes "" at the end. Dates and several fields get a
	 * short prefix such as "DOB: " only when non-empty, so blank fields stay "" and buildLine can
	 * collapse their separators. showScheduledVisitData is true only when the toolbar action is
	 * the schedule option.
	 */
	public static String getPatientFieldValueForId( int field, Patient patient, Case kase, Visit currentVisit)
	{
		String retString = null;
		SettingsManager mgr = AppSingleton.getInstance().getSettingsManager();
		boolean showScheduledVisitData = (mgr.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected);
		switch( field)
		{
			case PATIENT_LIST_LAST_NAME:
				retString = patient.getLastName();
				break;
			case PATIENT_LIST_FIRST_NAME:
				retString = patient.getFirstName();
				break;
			case PATIENT_LIST_DOB:
				retString = DateUtil.convertToString(patient.getDob());
				if( StringUtil.isEmpty(retString) == false )
				{
					retString = "DOB: " + retString;
				}
				break;
			case PATIENT_LIST_AGE:
				retString = patient.getAge(); 
				break;
			case PATIENT_LIST_MIDDLE_NAME:
				retString = patient.getMiddleName();
				break;
			case PATIENT_LIST_GENDER:
				// A blank gender is shown as "U".
				if( StringUtil.isEmpty(patient.getGender()) )
				{
					retString = "U";
				}
				else
				{
					retString = patient.getGender();
				}
				break;
			case PATIENT_LIST_ACCOUNT:
				retString = patient.getAccount();
				break;
			case PATIENT_LIST_MRN:
				retString = patient.getMrn();
				break;
			case PATIENT_LIST_NOTES:
				retString = patient.getNotes();
				break;
			case PATIENT_LIST_OWNER_PHYSICIAN:
				retString = patient.getOwnerPhysician();
				break;
			case PATIENT_LIST_XCOVER:
				retString = patient.getXcover();
				break;
			case PATIENT_LIST_CASE_HOSPITALIZATION_FROM:
				if( kase != null)
				{
					retString = DateUtil.convertToString(kase.getHospitalizationFrom());
				}
				else
				{
					retString = "";
				}
				
				if(  StringUtil.isEmpty(retString) == false )
				{
					retString = "HF: " + retString;
				}
				break;
			case PATIENT_LIST_CASE_HOSPITALIZATION_TO:
				if( kase != null)
				{
					retString = DateUtil.convertToString(kase.getHospitalizationTo());
				}
				else
				{
					retString = "";
				}
				
				if(  StringUtil.isEmpty(retString) == false )
				{
					retString = "HT: " + retString;
				}
				break;
			case PATIENT_LIST_REFERRING:
				retString = patient.getReferring();
				break;
			case PATIENT_LIST_DEFAULT_LOCATION:
				// In schedule mode the location comes from the current case's current visit; with
				// no case or visit, retString stays null and ends as "". Otherwise the dialysis
				// filter forces the service location. Dialysis features or the hospital filter
				// show the guest location only for an admitted guest, and every other case falls
				// back to the service location.
				if( showScheduledVisitData )
				{
					Case currCase = (Case) patient.getCases().getCurrentObject();
					Visit visit = currCase != null ? (Visit) currCase.getVisits().getCurrentObject() : null;
					if( visit != null)
						retString = visit.getLocation();
				}
				else
				{
					if( mgr.isFilterByDialysis()){
						retString = patient.getServiceLocation();
					} else if( (mgr.isEnableDialysisFeatures() || mgr.isFilterByHospital()) 
							&& patient.isGuestLocationAdmitted() ){
						retString = patient.getGuestLocation();
					} else {
						retString = patient.getServiceLocation();
					}
				}
				break;
			case PATIENT_LIST_DEFAULT_ROOM:
				if( showScheduledVisitData )
				{
					Case currCase = (Case) patient.getCases().getCurrentObject();
					Visit visit = currCase != null ? (Visit) currCase.getVisits().getCurrentObject() : null;
					if( visit != null)
						retString = visit.getRoom();
				}
				else
				{
					retString = patient.getServiceRoom();
				}
				
				// A room is wrapped in parentheses, e.g. "12" becomes "(12)", and a blank room
				// stays "".
				if( StringUtil.isEmpty(retString))
				{
					retString = "";
				}
				else
				{
					retString = "(" + retString + ")";
				}
				
				
				break;
			case PATIENT_LIST_LAST_SERVICE_DATE:
				retString = DateUtil.convertToString(patient.getLastServiceDateComputed());
				if( StringUtil.isEmpty(retString) == false )
				{
					retString = "LS: " + retString;
					// The charging physician is appended in parentheses only when a date was shown
					// and the name is non-null.
					String s = patient.getLastServiceDateComputedChargingPhysician();
					if(s != null)
					{
						retString = retString + " (" + s + ")";
					}
				}
				break;
			case PATIENT_LIST_SERVICE_GROUP:
				retString = patient.getServiceGroups();
				break;
			case PATIENT_LIST_LAST_DIALYSIS:
				retString = DateUtil.convertToString(patient.getLastServiceDate());
				if( StringUtil.isEmpty(retString) == false )
				{
					retString = "LDV: " + retString;
				}
				break;
			case PATIENT_LIST_POS:
				retString = PosUtil.getPosDescForPosCode(patient.getPos());
				break;
			case PATIENT_LIST_REMOVED1:
			case PATIENT_LIST_REMOVED2:
				retString = "";
				break;
			case PATIENT_RECENT_ICD:
				// Joins the non-empty ICD slots 1 to 12 with ", ". A recent charge whose slots are
				// all empty still yields "ICDs: " with nothing after it.
				BaseIcdEnabled recentCharge = patient.getRecentCharge();
				if( recentCharge != null)
				{
					String recentIcd = "";
					// ICD slots are numbered 1..12
					for( int i=0; i < 12; i++)
					{
						String icd = recentCharge.getIcd9( i+1);
						if( ChargeGroupUtil.emptyIcd(icd) == false)
						{
							if( recentIcd.length() > 0)
								recentIcd = recentIcd + ", ";
							recentIcd = recentIcd + icd;
						}
					}
					retString = "ICDs: " + recentIcd;
					
				}
				else
				{
					retString = "";
				}
				break;
			case PATIENT_RECENT_CPT:
				// Shows the CPT only when both the recent charge and its CPT are non-null.
				if( patient.getRecentCharge() != null && patient.getRecentCharge().getCpt() != null)
				{
					retString = "CPT: " + patient.getRecentCharge().getCpt();
				}
				else
				{
					retString = "";
				}
				break;
			case PATIENT_LIST_PCP:
				if( StringUtil.isEmpty(patient.getPcp()) == false )
				{
					retString = "PCP: " + patient.getPcp();
				}
				else
				{
					retString = "";
				}
				break;
			default:
				//build string based on udf
				if( AppSingleton.getInstance().getUdfManager() != null)
				{
					MDTVector patientUdfs = UdfManager.getPatientUdfs();
					if( patientUdfs != null)
					{
						int numUdfs = patientUdfs.size();
						if( field >= PATIENT_LIST_START_UDF &&
							field < (PATIENT_LIST_START_UDF+numUdfs))
						{
							int index = field - PATIENT_LIST_START_UDF;
							Udf udf = (Udf) patientUdfs.elementAt(index);
							ArrayList udfInfoList = patient.getUdfs();
							if( udfInfoList != null)
							{
								for( int j=0; j < udfInfoList.size(); j++)
								{
									UdfInfo udfInfo = (UdfInfo) udfInfoList.get(j);
									Long udfKey= udfInfo.getUdfKey();
									if( udfKey.equals(udf.getKey()) == true)
									{
										retString = udfInfo.getText();
										if( StringUtil.isEmpty(retString) == false)
										{
											if( retString.endsWith(";"))
												retString = retString.substring(0, retString.length() - 1);
											
											if( retString == null)
												retString = "";
											
											return retString;
										}
									}
								}
							}
						}
					}
				}
				retString = "";
				break;
		}
		
		if( retString == null)
			retString = "";
		
		return retString;
	}

	/**
	 * Always returns "" whatever the arguments; the formatted line comes from the overload that
	 * takes a column configuration.
	 */
	public static String buildLine( Patient patient, Case kase, Visit currentVisit)
	{
		return "";
	}
}
