/*
 * Turns a patient into the string used to filter and sort on one column, then tests those strings
 * against a wildcard expression. A column is named either by a string resource id or by that
 * resource's display text. The text-based overload maps the text back to an id and delegates to
 * the id-based overload. When no built-in column matches, it delegates to the user-defined-field
 * overload instead. Every lookup returns an empty string rather than null, so callers can compare
 * and match without null checks.
 */
package com.renvorio.mdcoder.util;

import android.app.Activity;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Patient;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class FilterSortUtil {

    /**
     * Only '%' becomes the wildcard '.*'; every other character keeps its regex meaning, and the
     * pattern is case-sensitive. Example: "Sm%" becomes "Sm.*", which matches "Smith" but not
     * "smith".
     */
    public static Pattern buildExpressionMatch(String filterExpression) {
        return Pattern.compile(filterExpression.replaceAll("%", ".*"));
    }

    /**
     * The id is one of the R.string field constants, used here as a column key. Date columns go
     * through DateUtil.convertToSortableString so their text can be ordered as plain strings. An
     * id with no branch, or a null or empty value, yields an empty string.
     */
    public static String getValueUsedForFilterAndSort(int fieldId, Patient p) {
        Case pcase = p.getMostRecentCase();
        if (pcase != null) pcase.getMostRecentVisit();

        String val = null;

        if (R.string.FIELD_ROOM == fieldId) {
            val = p.getServiceRoom();
        } else if (R.string.FIELD_FIRST_NAME == fieldId) {
            val = p.getFirstName();
        } else if (R.string.FIELD_LAST_NAME == fieldId) {
            val = p.getLastName();
        } else if (R.string.FIELD_XCOVER == fieldId) {
            val = p.getXcover();
        } else if (R.string.FIELD_OWNER_PHYSICIAN == fieldId) {
            val = p.getOwnerPhysician();
        } else if (R.string.FIELD_LOCATION == fieldId) {
            val = p.getServiceLocation();
        } else if (R.string.FIELD_SERVICE_GROUP == fieldId) {
            val = p.getServiceGroups();
        } else if (R.string.FIELD_HOSPITALIZATION_FROM == fieldId) {
            // Without a recent case there is no hospitalization date, so the value stays null and
            // becomes an empty string.
            if (pcase != null) val = DateUtil.convertToSortableString(pcase.getHospitalizationFrom());
        } else if (R.string.FIELD_LAST_SERVICE == fieldId) {
            val = DateUtil.convertToSortableString(p.getLastServiceDateComputed());
        } else if (R.string.FIELD_ADMIT_LOCATION == fieldId) {
            val = p.getGuestLocation();
        } else if (R.string.FIELD_DIALYSIS_VISIT == fieldId) {
            val = DateUtil.convertToSortableString(p.getLastServiceDate());
        } else if (R.string.FIELD_CONSULTING_PROVIDER == fieldId) {
            val = p.getConsultingProviders();
        } else if (R.string.FIELD_REFERRING_PROVIDER == fieldId) {
            val = p.getReferring();
        }
        if (StringUtil.isEmpty(val)) val = "";

        return val;
    }

    /**
     * Uses matches(), so the whole value must fit the pattern, not just part of it. The value must
     * not be null, which the lookup methods here guarantee.
     */
    public static boolean isFilterExpressionMatch(Pattern filterExpressionPattern, String value) {
        return filterExpressionPattern.matcher(value).matches();
    }

    /**
     * Scans the patient's UdfInfo list in order and takes the text of the first entry whose key
     * equals the field's key. A null field or patient, or no matching entry, yields an empty
     * string.
     */
    public static String getValueUsedForFilterAndSort(Udf udf, Patient p) {
        String val = null;
        if (udf != null && p != null) {
            ArrayList udfInfos = p.getUdfs();
            for (int i = 0; i < udfInfos.size(); i++) {
                UdfInfo udfInfo = (UdfInfo) udfInfos.get(i);
                if (udfInfo.getUdfKey().equals(udf.getKey())) {
                    val = udfInfo.getText();
                    break;
                }
            }
        }
        if (StringUtil.isEmpty(val)) val = "";
        return val;
    }

    /**
     * fieldName is compared against each column's localized resource text, so it must be non-null
     * and match that text exactly. The first equal branch wins, so a user-defined field sharing a
     * built-in column's name is never reached. forFilterSortPopup only changes the two location
     * columns.
     */
    public static String getValueUsedForFilterAndSort(Activity activity, String fieldName, Patient p, boolean forFilterSortPopup) {

        String filterCode = null;
        Location loc = null;

        if (fieldName.equals(activity.getResources().getString(R.string.FIELD_LOCATION))) {
            String locDesc = FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_LOCATION, p);
            if (!forFilterSortPopup) return locDesc;
            else {
                // In popup mode the location description is swapped for the location's filter
                // code. A description with no matching location gives an empty string. A location
                // described as "Not assigned" keeps that text instead of its filter code.
                loc = PosUtil.getLocationForName(locDesc);
                if (loc != null) {
                    if (StringUtil.isSame("Not assigned", loc.getDesc())) {
                        filterCode = "Not assigned";
                    } else {
                        filterCode = loc.getFilterCode();
                    }
                }
                return filterCode == null ? "" : filterCode;
            }
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_CONSULTING_PROVIDER))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_CONSULTING_PROVIDER, p);
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_REFERRING_PROVIDER))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_REFERRING_PROVIDER, p);
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_XCOVER))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_XCOVER, p);
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_ROOM))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_ROOM, p);
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_FIRST_NAME))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_FIRST_NAME, p);
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_LAST_NAME))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_LAST_NAME, p);
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_OWNER_PHYSICIAN))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_OWNER_PHYSICIAN, p);
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_SERVICE_GROUP))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_SERVICE_GROUP, p);
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_HOSPITALIZATION_FROM))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_HOSPITALIZATION_FROM, p);
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_LAST_SERVICE))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_LAST_SERVICE, p);
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_ADMIT_LOCATION))) {
            String admitLocDesc = FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_ADMIT_LOCATION, p);
            if (!forFilterSortPopup) return admitLocDesc;
            else {
                // Same description-to-filter-code swap as the service location column, applied to
                // the admit location.
                loc = PosUtil.getLocationForName(admitLocDesc);
                if (loc != null) {
                    if (StringUtil.isSame("Not assigned", loc.getDesc())) {
                        filterCode = "Not assigned";
                    } else {
                        filterCode = loc.getFilterCode();
                    }
                }
                return filterCode == null ? "" : filterCode;
            }
        } else if (fieldName.equals(activity.getResources().getString(R.string.FIELD_DIALYSIS_VISIT))) {
            return FilterSortUtil.getValueUsedForFilterAndSort(
                    R.string.FIELD_DIALYSIS_VISIT, p);
        } else if (!AppSingleton.getInstance().getUdfManager().getPatientUdfs().isEmpty()) {
            // Fall back to the patient's user-defined fields, matched by name
            ArrayList patientUdfs = AppSingleton.getInstance().getUdfManager().getPatientUdfs();
            // Linear search over the patient-level field definitions by display name; the first
            // name match is resolved by key through the Udf overload.
            for (int x = 0; x < patientUdfs.size(); x++) {
                Udf udf = (Udf) patientUdfs.get(x);
                if (fieldName.equals(udf.getName()))
                    return FilterSortUtil.getValueUsedForFilterAndSort(udf, p);
            }
        }

        // Reached when no built-in column matches and either there are no patient fields or none
        // has this name.
        return "";
    }
}
