/*
 * Orders, groups and looks up patients in list screens. PatientComparator has two modes, chosen
 * from the toolbar setting on every comparison. In schedule mode it orders by the appointment time
 * of each patient's current case and current visit, turned into 24-hour HHMM text, then by name.
 * Otherwise it orders by a primary field, then a secondary field, each optionally reversed, then
 * by "last,first,middle" name. getSortFieldValue gives a per-field display or grouping value, and
 * the LastModifiedId helpers sort by that counter and renumber it. The comparators are inner
 * classes, so they are built through an instance, as sortPatients and sortByMostRecent do.
 */
package com.renvorio.mdcoder.util;

import app.util.DataHelpers;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.BaseAudit;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.AppConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Vector;

public class PatientListUtil {

	public static final int	METHOD_SORT1	= 0;
	public static final int	METHOD_SORT2	= 1;
	public static final int	METHOD_FILTER1	= 2;
	public static final int	METHOD_FILTER2	= 3;

	/**
	 * Orders BaseAudit elements by ascending LastModifiedId. Both elements must be BaseAudit
	 * instances with a non-null id, or the cast or the unboxing throws.
	 */
	public class MostRecentComparator implements Comparator {
		public MostRecentComparator() {
		}

		@Override
		public int compare(Object a, Object b) {

			BaseAudit objA = (BaseAudit) a;
			BaseAudit objB = (BaseAudit) b;

			// Comparing the unboxed longs matters: comparing the Long objects with == would test
			// identity, not value, and equal ids could fall through to 1.
			if (objA.getLastModifiedId().longValue() < objB.getLastModifiedId().longValue()) {
				return -1;
			} else if (objA.getLastModifiedId().longValue() == objB.getLastModifiedId().longValue()) {
				return 0;
			} else {
				return 1;
			}

		}
	}
	
	/**
	 * Holds the primary and secondary sort fields and their directions. The direction flags only
	 * apply outside schedule mode.
	 */
	public class PatientComparator implements Comparator
	{

		public String	sortField			= null;
		public boolean	ascending			= true;
		public String	secondarySortField	= null;
		public boolean	secondaryAscending	= true;

		public PatientComparator(String sortField,  boolean ascending, String secondarySortField, boolean secondaryAscending)
		{
			this.sortField = sortField;
			this.ascending = ascending;
			this.secondarySortField = secondarySortField;
			this.secondaryAscending = secondaryAscending;
		}

		@Override
		public int compare(Object a, Object b)
		{

			String valA = " ";
			String valB = " ";

			Patient p1 = (Patient) a;
			Patient p2 = (Patient) b;

			int compareValue = 0;

			// The mode is read from settings on each call. Schedule mode uses the current case and
			// visit of each patient; otherwise it uses the most recent ones. A null patient leaves
			// its case and visit null.
			boolean scheduledUserViewMode= (AppSingleton.getInstance().getSettingsManager().getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected);
			String schedelAppt1=null, schedelAppt2 = null;
			Case pCase1 = null , pCase2 = null;
			Visit nextVisit1 = null , nextVisit2 = null;

			if ( p1 != null ) {
				pCase1 = scheduledUserViewMode ? (Case) p1.getCases().getCurrentObject() : p1.getMostRecentCase();
			}
			if ( p2 != null ) {
				pCase2 = scheduledUserViewMode ? (Case) p2.getCases().getCurrentObject() : p2.getMostRecentCase();
			}

			if  ( pCase1 != null) {
				nextVisit1 = scheduledUserViewMode ? (Visit) pCase1.getVisits().getCurrentObject() : pCase1.getMostRecentVisit();
			}
			if  ( pCase2 != null) {
				nextVisit2 = scheduledUserViewMode ? (Visit) pCase2.getVisits().getCurrentObject() : pCase2.getMostRecentVisit();
			}

			if ( scheduledUserViewMode ) {
				schedelAppt1 = nextVisit1!=null ? nextVisit1.getAppointmentTime() : null;
				schedelAppt2 = nextVisit2!=null ? nextVisit2.getAppointmentTime() : null;
			} else {
				schedelAppt1 = getSortValue(p1, pCase1, sortField);
				schedelAppt2 = getSortValue(p2, pCase2, sortField);
			}

			// Null or empty values become "", so compareToIgnoreCase never sees null and blank
			// values sort first.
			if ( StringUtil.isEmpty( schedelAppt1) ) {
				schedelAppt1 = "";
			}

			if ( StringUtil.isEmpty( schedelAppt2) ) {
				schedelAppt2 = "";
			}

			// Converts "h:mm AM/PM" to fixed-width HHMM so that plain string order is time order.
			// For example, "1:05 PM" gives hour 1 plus 12, so "1305". "9:30 AM" is padded to
			// "0930". "12:15 AM" becomes "0015". A value without a space is compared as it stands,
			// so "" sorts before any time.
			if ( scheduledUserViewMode ) {
				String [] partsAlpha, partsBeta, parts1;
				String timeAlpha,timeBeta,formatAlpha,formatBeta;
				String minAlpha,hrAlpha,minBeta,hrBeta;
				String timeMode;
				partsAlpha = schedelAppt1.split(" ");
				partsBeta = schedelAppt2.split(" ");
				if ( partsAlpha.length > 1 ) {
					timeAlpha = partsAlpha[0];
					timeMode = partsAlpha[1];
					parts1 = timeAlpha.split(":");
					hrAlpha = parts1[0];
					minAlpha = parts1[1];
					// When a space is present, the first part must hold a colon and an integer
					// hour. Otherwise this line or the split above throws instead of returning an
					// order.
					int hr = Integer.valueOf(hrAlpha);
					if ( ( "PM".equalsIgnoreCase(timeMode) ) && ( hr>=1 && hr <= 11 )  ) {
						hrAlpha = String.format("%d", hr+12);
					} else if ( ( "AM".equalsIgnoreCase(timeMode) ) && ( hr==12 )  ) {
						// for 12 AM, always sort infront of 1 AM
						hrAlpha = "00";
					}
					formatAlpha = String.format("%s%s",(hrAlpha.length() == 1) ? "0" + hrAlpha : hrAlpha,minAlpha);
				} else {
					formatAlpha = String.format("%s", partsAlpha[0]);
				}

				if ( partsBeta.length > 1 ) {
					timeBeta = partsBeta[0];
					timeMode = partsBeta[1];
					parts1 = timeBeta.split(":");
					hrBeta = parts1[0];
					minBeta = parts1[1];
					int hr = Integer.valueOf(hrBeta);
					if ( ( "PM".equalsIgnoreCase(timeMode) ) && ( hr>=1 && hr <= 11 )  ) {
						hrBeta = String.format("%d", hr+12);
					} else if ( ( "AM".equalsIgnoreCase(timeMode) ) && ( hr==12 )  ) {
						// for 12 AM, always sort infront of 1 AM
						hrBeta = "00";
					}
					formatBeta = String.format("%s%s",(hrBeta.length() == 1) ? "0" + hrBeta : hrBeta,minBeta);
				} else {
					formatBeta = String.format("%s", partsBeta[0]);
				}

				compareValue = formatAlpha.compareToIgnoreCase(formatBeta);

				// In this mode equal times fall back to the full name, and neither direction flag
				// is applied, so the earliest appointment always comes first.
				if ( compareValue == 0 ) {
					// equal appointment times are ordered by name
					valA = getFullName(p1);
					valB = getFullName(p2);
					compareValue = valA.compareToIgnoreCase(valB);
				}
			} else {
				valA = schedelAppt1;
				valB = schedelAppt2;

				compareValue = valA.compareToIgnoreCase(valB);

				// Inverting the sign turns ascending order into descending for the primary field
				// only.
				if ( ascending == false ) {
					// reverse the ascending value to cause the comparator to return
					// the correct inverse value
					compareValue = compareValue * -1;
				}

				if ( compareValue == 0 ) {
					if ( scheduledUserViewMode ) {
						valA = nextVisit1!=null ? nextVisit1.getAppointmentTime() : null;
						valB = nextVisit2!=null ? nextVisit2.getAppointmentTime() : null;
					} else {
						valA = getSortValue(p1, pCase1, secondarySortField);
						valB = getSortValue(p2, pCase2, secondarySortField);
					}
					if ( StringUtil.isEmpty( valA ) ) {
						valA = "";
					}
					if ( StringUtil.isEmpty( valB) ) {
						valB = "";
					}

					compareValue = valA.compareToIgnoreCase(valB);
					// The secondary field has its own direction. For example, sorting by location
					// ascending and last service descending puts equal locations newest first.
					if ( secondaryAscending == false)  {
						// reverse the ascending value to cause the comparator to return
						// the correct inverse value
						compareValue = compareValue * -1;
					}

					// The final name tie-break is never reversed by either flag.
					if ( compareValue == 0 ) {

						// Choose to use last name first...
						String fullNameA = getFullName(p1);
						String fullNameB = getFullName(p2);

						compareValue = fullNameA.compareToIgnoreCase(fullNameB);
					}
				}
			}

			return compareValue;
		}

		/**
		 * Null name parts become empty text, so the separators stay in place and names still
		 * compare by last name first. The patient itself must not be null.
		 */
		public String getFullName(Patient p) {

			// last name first: "last,first,middle"
			String fullNameA = new StringBuilder("").append( ( p.getLastName() != null ) ? p.getLastName() : "" ).toString() ;
			fullNameA = DataHelpers.concatTwo( fullNameA, "," );
			fullNameA = new StringBuilder(fullNameA).append( ( p.getFirstName() != null ) ? p.getFirstName() : "" ).toString() ;
			fullNameA = DataHelpers.concatTwo( fullNameA, "," );
			fullNameA = new StringBuilder(fullNameA).append( ( p.getMiddleName() != null ) ? p.getMiddleName() : "" ).toString() ;
			return fullNameA;
		}

		/**
		 * Maps a field name to text that sorts correctly as a string. Dates use the sortable date
		 * form, and rooms are zero-padded. A name that matches no built-in field is looked up
		 * among the patient UDFs by exact name. If nothing matches, the result is "". Some
		 * branches can return null, which compare turns into "".
		 */
		public String getSortValue(Patient p, Case pCase, String sortField) {

			String valA = "";

			if ( DataHelpers.resourceEquals(R.string.FIELD_FIRST_NAME,sortField) ) {

				valA = (p.getFirstName() != null) ? p.getFirstName() : "";
				return valA;
			} else if ( DataHelpers.resourceEquals(R.string.FIELD_LAST_NAME,sortField) ) {

				valA = (p.getLastName() != null) ? p.getLastName() : "";
				return valA;
			} else if ( DataHelpers.resourceEquals(R.string.FIELD_LOCATION,sortField) ) {

				SettingsManager settings = AppSingleton.getInstance().getSettingsManager();

				// With the dialysis filter on, the service location is used. Otherwise, when
				// dialysis features or the hospital filter are on, an admitted guest location
				// takes its place.
				if ( settings.isFilterByDialysis() ) {
					valA = p.getServiceLocation();
				} else {
					// Filtering by hospital, so the sort should well dump out
					// the admitted guest locations
					// and those not admitted or non guest locations can go last
					if ( settings.isEnableDialysisFeatures() || settings.isFilterByHospital() ) {
						if ( p.isGuestLocationAdmitted() ) {
							valA = p.getGuestLocation();
						} else {
							valA = p.getServiceLocation();
						}
					} else {
						valA = p.getServiceLocation();
					}
				}

				return valA;
			} else if ( DataHelpers.resourceEquals(R.string.FIELD_ROOM,sortField) ) {

				// Padding makes numeric rooms sort by number: "7" becomes "0000000007" and so
				// sorts before "0000000012".
				valA = padNumericId(p.getServiceRoom());
				return valA;
			} else if ( DataHelpers.resourceEquals(R.string.FIELD_OWNER_PHYSICIAN,sortField) ) {

				valA = p.getOwnerPhysician();
				return valA;
			} else if ( DataHelpers.resourceEquals(R.string.FIELD_XCOVER,sortField) ) {

				valA = p.getXcover();
				return valA;
			} else if ( DataHelpers.resourceEquals(R.string.FIELD_SERVICE_GROUP,sortField) ) {

				valA = p.getServiceGroups();
				return valA;
			} else if ( DataHelpers.resourceEquals(R.string.FIELD_HOSPITALIZATION_FROM,sortField) ) {

				// The case comes from compare and may be null, for example for a patient with no
				// cases, giving "".
				valA = (pCase != null) ? DateUtil.convertToSortableString(pCase.getHospitalizationFrom()) : "";
				return valA;
			} else if ( DataHelpers.resourceEquals(R.string.FIELD_LAST_SERVICE,sortField) ) {

				valA = DateUtil.convertToSortableString(p.getLastServiceDateComputed());
				return valA;
			} else if ( DataHelpers.resourceEquals(R.string.FIELD_ADMIT_LOCATION,sortField) ) {

				valA = p.getGuestLocation();
				return valA;
			} else if ( DataHelpers.resourceEquals(R.string.FIELD_DIALYSIS_VISIT,sortField) ) {

				valA = DateUtil.convertToSortableString(p.getLastServiceDate());
				return valA;
			} else {
				// The first UDF whose name equals the field wins.
				ArrayList localList = AppSingleton.getInstance().getUdfManager().getPatientUdfs();
				if (!localList.isEmpty()) {
					ArrayList localList2 = AppSingleton.getInstance().getUdfManager().getPatientUdfs();

					for (int i = 0; i < localList2.size(); i++)
					{
						Udf udf = (Udf) localList2.get(i);
						if ( sortField.equals( udf.getName() ) ) {
							valA = FilterSortUtil.getValueUsedForFilterAndSort(udf, p);
							return valA;
						}
					}
				}
			}

			return "";
		}
	};

	/**
	 * Gives the value shown or grouped for a field, not a sort key. Names are cut to their
	 * upper-cased first letter, and an empty name gives " ". Dates use the plain date string. The
	 * hospitalization date always comes from the most recent case, whatever the toolbar mode. Any
	 * empty result becomes " ", except in the location branch, which returns its value directly
	 * and may return null or "".
	 */
	public static String getSortFieldValue(Patient p, String sortField) {

		String valA;

		if ( DataHelpers.resourceEquals(R.string.FIELD_FIRST_NAME,sortField) ) {

			String firstName = p.getFirstName();
			valA = (StringUtil.isEmpty(firstName) ? " " : firstName).substring(0, 1).toUpperCase();
		} else if ( DataHelpers.resourceEquals(R.string.FIELD_LAST_NAME,sortField) ) {

			String lastName = p.getLastName();
			valA = (StringUtil.isEmpty(lastName) ? " " : lastName).substring(0, 1).toUpperCase();
		} else if ( DataHelpers.resourceEquals(R.string.FIELD_LOCATION,sortField) ) {

			SettingsManager settings = AppSingleton.getInstance().getSettingsManager();

			if ( settings.isFilterByDialysis() ) {
				return p.getServiceLocation();
			}
			// Same choice as in getSortValue. The guest location is used only when the dialysis
			// filter is off, dialysis features or the hospital filter are on, and the guest
			// location is admitted.
			if ( ( !settings.isEnableDialysisFeatures() && !settings.isFilterByHospital() ) || !p.isGuestLocationAdmitted() ) {
				return p.getServiceLocation();
			}
			return p.getGuestLocation();
		} else if ( DataHelpers.resourceEquals(R.string.FIELD_ROOM,sortField) ) {

			valA = p.getServiceRoom();
		} else if ( DataHelpers.resourceEquals(R.string.FIELD_OWNER_PHYSICIAN,sortField) ) {

			valA = p.getOwnerPhysician();
		} else if ( DataHelpers.resourceEquals(R.string.FIELD_XCOVER,sortField) ) {

			valA = p.getXcover();
		} else if ( DataHelpers.resourceEquals(R.string.FIELD_SERVICE_GROUP,sortField) ) {

			valA = p.getServiceGroups();
		} else if ( DataHelpers.resourceEquals(R.string.FIELD_HOSPITALIZATION_FROM,sortField) ) {

			Case mostRecentCase = p.getMostRecentCase();
			valA = (mostRecentCase != null) ? DateUtil.convertToString(mostRecentCase.getHospitalizationFrom()) : null;
		} else if ( DataHelpers.resourceEquals(R.string.FIELD_LAST_SERVICE,sortField) ) {

			valA = DateUtil.convertToString(p.getLastServiceDateComputed());
		} else if ( DataHelpers.resourceEquals(R.string.FIELD_ADMIT_LOCATION,sortField) ) {

			valA = p.getGuestLocation();
		} else if ( DataHelpers.resourceEquals(R.string.FIELD_DIALYSIS_VISIT,sortField) ) {

			valA = DateUtil.convertToString(p.getLastServiceDate());
		} else {
			ArrayList localList = AppSingleton.getInstance().getUdfManager().getPatientUdfs();
			if (!localList.isEmpty()) {
				ArrayList localList2 = AppSingleton.getInstance().getUdfManager().getPatientUdfs();

				for (int i = 0; i < localList2.size(); i++)
				{
					Udf udf = (Udf) localList2.get(i);
					if ( sortField.equals( udf.getName() ) ) {
						valA = FilterSortUtil.getValueUsedForFilterAndSort(udf, p);
						// drop the trailing ';'
						if ( !StringUtil.isEmpty(valA) && valA.endsWith(";") ) {
							valA = DataHelpers.substringBetween(valA, 1, 0);
						}
						// A matching UDF returns here, and the search stops at the first match.
						return StringUtil.isEmpty(valA) ? " " : valA;
					}
				}
			}
			valA = "";
		}

		return StringUtil.isEmpty(valA) ? " " : valA;
	}

	/**
	 * Linear scan that returns the first list entry with the same patient id, or null if there is
	 * none. Ids are compared as long values. Every entry and the compared patient need a non-null
	 * id.
	 */
	public static Patient patientDuplicate(MDTVector arrayList, Patient comparePatient) {

		for (int i = 0; i < arrayList.size(); i++) {
			Patient p = (Patient) arrayList.elementAt(i);

			if (p.getPatientId().longValue() == comparePatient.getPatientId().longValue() ) {
				return p;
			}
		}

		return null;
	}

	/**
	 * Same search as the MDTVector overload, for a plain Vector.
	 */
	public static Patient patientDuplicate(Vector arrayList, Patient comparePatient) {

		for (int i = 0; i < arrayList.size(); i++) {
			Patient p = (Patient) arrayList.elementAt(i);

			if (p.getPatientId().longValue() == comparePatient.getPatientId().longValue() ) {
				return p;
			}
		}

		return null;
	}

	/**
	 * The two modifier flags are the ascending flags for sort1 and sort2.
	 */
	public void sortPatients(MDTVector vector, String sort1, boolean methodModifier1,  String sort2, boolean methodModifier2) {
		vector.sortTheList(new PatientComparator(sort1, methodModifier1, sort2, methodModifier2));
	}


	public void sortByMostRecent(MDTVector vector) {
		//sort the list in ascending order of LastModifiedId
		vector.sortTheList(new MostRecentComparator());
	}

	/**
	 * Left-pads integer text with zeros to ten characters. Longer or non-numeric values, such as
	 * "12A", are returned unchanged. Empty input gives ten zeros, so it sorts with room 0.
	 */
	public final String padNumericId(String val) {

		if ( StringUtil.isEmpty(val)) {
			return "0000000000";
		}

		boolean isInt = false;
		try {
			// Long.decode also accepts a sign, hex and leading-zero octal. So "08" fails to parse
			// as octal and stays unpadded, while "-5" counts as an integer.
			Long lVal = Long.decode(val);
			lVal.longValue();
			isInt = true;
		} catch (Exception e) {
			// ignore
		}

		if ( isInt ) {
			while ( val.length() < 10 ) {
				val = DataHelpers.concatTwo("0",val);
			}
		}

		return val;
	}

	/**
	 * Renumbers LastModifiedId to each element's list position, 0 to size minus 1, closing gaps
	 * while keeping the list order. For example, ids 3, 7, 9 become 0, 1, 2.
	 */
	public static void resetMostRecent( MDTVector vector) {

		//renumber the LastModifiedId values to the list positions so they have no gaps
		for (int i = 0; i < vector.size(); ++i ) {
			BaseAudit audit = (BaseAudit ) vector.get(i);
			// Only changed entries are marked as cache-changed, so entries already at their
			// position are not flagged.
			if ( audit.getLastModifiedId().intValue() != i ) {
				audit.setLastModifiedId((long) i);
				audit.setCacheChanged(true);
			}
		}
	}

}
