/*
 * Exercises the patient list's search matching, filter expressions, filter and sort values,
 * two-field sorting, section letters, duplicate detection, row-line building, column-configuration
 * encoding and most-recent renumbering against the app's own utilities. Each test builds patients
 * with the static helpers and checks one rule through its expected output. The @Before step starts
 * the launcher activity before every test, so the singleton managers exist when tests read or
 * change them. The location and schedule tests change shared state in those managers: the
 * picklist's locations and the selected toolbar action.
 */
package com.renvorio.mdcoder.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvorio.mdcoder.FreshAppRunner;
import com.renvorio.mdcoder.MDCoder;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.VirtualColumnVisibility;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.FilterSortUtil;
import com.renvorio.mdcoder.util.PatientColumnConfigUtil;
import com.renvorio.mdcoder.util.PatientListUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

/**
 * The rules the patient list's jobs rest on: what the search box matches, the filter expressions and values, the
 * sort order and section letters, and how a row's line is built from the chosen columns.
 */
@RunWith(FreshAppRunner.class)
public class PatientListRulesTest {

    @Before
    public void start() {
        // the app's managers, as its launcher sets them up
        Robolectric.buildActivity(MDCoder.class).setup();
    }

    static Patient patient(long id, String last, String first, String room) {
        Patient p = new Patient();
        p.setPatientId(id);
        p.setLastName(last);
        p.setFirstName(first);
        p.setServiceRoom(room);
        p.setAccount("A-" + id);
        p.setMrn("MRN-" + id);
        // GregorianCalendar months count from zero, so month 2 is March; that is why the search
        // test expects "03/14/1956" to find the patient.
        p.setDob(new GregorianCalendar(1956, 2, 14).getTime());
        return p;
    }

    /** Matches the way the list's search does: the typed text is split, then matched as {last, first}. */
    static boolean searchFinds(Patient p, String typed) {
        // The two halves go to isFilterNameMatch in swapped order, index 1 first. The test expects
        // both "Carl Diaz" and "Diaz, C" to find Diaz, but not "Ann Diaz", so a given first name
        // must also match.
        String[] names = StringUtil.splitName(typed);
        return p.isFilterNameMatch(names[1], names[0]);
    }

    @Test
    public void searchTextMatchesNamesAccountMrnAndBirthDate() {
        Patient diaz = patient(1002, "Diaz", "Carl", "311");
        assertTrue(searchFinds(diaz, "Dia"));
        assertTrue(searchFinds(diaz, "Carl Diaz"));
        assertTrue(searchFinds(diaz, "Diaz, C"));
        assertTrue(searchFinds(diaz, "MRN-1002"));
        assertTrue(searchFinds(diaz, "03/14/1956"));
        assertFalse(searchFinds(diaz, "Baker"));
        assertFalse(searchFinds(diaz, "Ann Diaz"));
    }

    @Test
    public void filterExpressionWildcardMustCoverTheWholeValue() {
        // Per these cases, "Sm%" matches "Smith" but not "ASmith", so the match is anchored at the
        // value's start. The lower-case pattern failing shows the comparison is case-sensitive.
        assertTrue(FilterSortUtil.isFilterExpressionMatch(FilterSortUtil.buildExpressionMatch("Sm%"), "Smith"));
        assertFalse(FilterSortUtil.isFilterExpressionMatch(FilterSortUtil.buildExpressionMatch("Sm%"), "ASmith"));
        assertFalse(FilterSortUtil.isFilterExpressionMatch(FilterSortUtil.buildExpressionMatch("sm%"), "Smith"));
    }

    @Test
    public void locationFilterValueIsTheLocationsCodeInThePicker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Location ward = new Location();
        ward.setDesc("General Hospital");
        ward.setFilterCode("GH");
        // The ward is added to the singleton picklist's location list, which the location lookup
        // below reads.
        AppSingleton.getInstance().getPicklistManager().getLocations().add(ward);
        Patient p = patient(1, "Baker", "Ann", "204");
        String location = activity.getString(R.string.FIELD_LOCATION);
        p.setServiceLocation("General Hospital");
        // With true the filter value is the location's filter code; with false it is its
        // description. A location missing from the picklist filters as "Not assigned", and an
        // unknown field name gives an empty string.
        assertEquals("GH", FilterSortUtil.getValueUsedForFilterAndSort(activity, location, p, true));
        assertEquals("General Hospital", FilterSortUtil.getValueUsedForFilterAndSort(activity, location, p, false));
        p.setServiceLocation("Nowhere");
        assertEquals("Not assigned", FilterSortUtil.getValueUsedForFilterAndSort(activity, location, p, true));
        assertEquals("", FilterSortUtil.getValueUsedForFilterAndSort(activity, "No such field", p, false));
    }

    static List<String> sorted(String field, boolean ascending, String second, boolean secondAscending, Patient... patients) {
        // Sorts a copy of the given patients in place and returns their last names in the
        // resulting order, so the tests compare plain name lists.
        MDTVector list = new MDTVector();
        list.addAll(Arrays.asList(patients));
        new PatientListUtil().sortPatients(list, field, ascending, second, secondAscending);
        List<String> order = new ArrayList<String>();
        for (Object o : list) {
            order.add(((Patient) o).getLastName());
        }
        return order;
    }

    @Test
    public void roomsSortByNumberWithBlanksFirst() {
        String room = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.FIELD_ROOM);
        // Rooms "", "9", "10" and "12A" come out blank first, then 9 before 10 by number, then the
        // non-numeric "12A" last. A text sort would put "10" before "9".
        assertEquals(Arrays.asList("Blank", "Nine", "Ten", "Text"), sorted(room, true, room, true,
                patient(1, "Ten", "A", "10"), patient(2, "Text", "A", "12A"), patient(3, "Nine", "A", "9"), patient(4, "Blank", "A", "")));
    }

    @Test
    public void descendingSortBreaksTiesBySecondFieldThenByName() {
        String room = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.FIELD_ROOM);
        String first = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.FIELD_FIRST_NAME);
        // Cole's room 311 leads in descending room order. The three in room 204 then sort by first
        // name descending: Zoe (Abel) first, then the tie on Amy is settled by last name, Bode
        // before Dunn.
        assertEquals(Arrays.asList("Cole", "Abel", "Bode", "Dunn"), sorted(room, false, first, false,
                patient(1, "Abel", "Zoe", "204"), patient(2, "Bode", "Amy", "204"), patient(3, "Cole", "Kim", "311"), patient(4, "Dunn", "Amy", "204")));
    }

    @Test
    public void sectionLetterIsTheUpperCasedInitialOfTheSortName() {
        String last = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.FIELD_LAST_NAME);
        // A lower-case "diaz" still gives "D", and an empty last name gives a single space rather
        // than an empty string.
        assertEquals("D", PatientListUtil.getSortFieldValue(patient(1, "diaz", "Carl", ""), last));
        assertEquals(" ", PatientListUtil.getSortFieldValue(patient(1, "", "Carl", ""), last));
    }

    @Test
    public void sameIdIsADuplicateEvenAsAnotherLongObject() {
        Patient listed = patient(100000, "Baker", "Ann", "204");
        MDTVector list = new MDTVector();
        list.add(listed);
        // Long.valueOf only caches -128 to 127, so 100000 boxed twice gives distinct objects. The
        // test expects the listed patient back, so ids are compared by value.
        assertSame(listed, PatientListUtil.patientDuplicate(list, patient(Long.valueOf(100000L), "Other", "X", "")));
        assertNull(PatientListUtil.patientDuplicate(list, patient(100001, "Baker", "Ann", "204")));
    }

    @Test
    public void scheduleSortsNineOClockBeforeTen() {
        // The schedule toolbar choice must be selected before sorting for appointment times to
        // enter the order.
        AppSingleton.getInstance().getSettingsManager().setPatientListToolbarActionSelected(AppConstants.EPatientListToolbarAction.kScheduleOptionSelected);
        String last = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.FIELD_LAST_NAME);
        // A text comparison would put "10:00 AM" first, since '1' sorts before '9'. The expected
        // order needs the times read as clock times.
        assertEquals(Arrays.asList("Nine", "Ten"), sorted(last, true, last, true,
                booked(patient(1, "Ten", "A", ""), "10:00 AM"), booked(patient(2, "Nine", "A", ""), "9:00 AM")));
    }

    static Patient booked(Patient p, String time) {
        Visit v = new Visit();
        v.setAppointmentTime(time);
        Case c = new Case();
        c.getVisits().add(v);
        // The visit and the case are both made current, so the patient's current case's current
        // visit carries the appointment time.
        c.getVisits().setCurrentObject(v);
        p.getCases().add(c);
        p.getCases().setCurrentObject(c);
        return p;
    }

    @Test
    public void twoUnsyncedPatientsAreNotTheSameByTheirId() {
        // Both patients share the id -1, yet isSame is expected to be false, so that id alone does
        // not make them the same.
        assertFalse(patient(-1, "Baker", "Ann", "204").isSame(patient(-1, "Cole", "Kim", "311")));
    }

    static VirtualColumnVisibility column(int id) {
        VirtualColumnVisibility c = new VirtualColumnVisibility();
        c.setColumnId(id);
        // Columns are made visible because buildLine and the encoder are tested on the columns a
        // user chose to show.
        c.setVisible(true);
        return c;
    }

    @Test
    public void rowLineJoinsColumnsAndSkipsEmptyOnes() {
        Patient p = patient(1, "Baker", "Ann", "204");
        Vector nameThenRoom = new Vector(Arrays.asList(column(PatientColumnConfigUtil.PATIENT_LIST_FIRST_NAME),
                column(PatientColumnConfigUtil.PATIENT_LIST_LAST_NAME), column(PatientColumnConfigUtil.PATIENT_LIST_DEFAULT_ROOM)));
        // First and last names join with a space and the room follows in parentheses after a
        // comma: "Ann Baker, (204)".
        assertEquals("Ann Baker, (204)", PatientColumnConfigUtil.buildLine(p, nameThenRoom, false));
        Vector withEmptyMiddle = new Vector(Arrays.asList(column(PatientColumnConfigUtil.PATIENT_LIST_LAST_NAME),
                column(PatientColumnConfigUtil.PATIENT_LIST_NOTES), column(PatientColumnConfigUtil.PATIENT_LIST_MRN)));
        // The notes column is empty for this patient and leaves no extra ", " between "Baker" and
        // the MRN.
        assertEquals("Baker, MRN-1", PatientColumnConfigUtil.buildLine(p, withEmptyMiddle, false));
    }

    @Test
    public void columnChoicesSurviveTheSavedConfiguration() {
        Vector chosen = new Vector(Arrays.asList(column(0), column(1), column(14)));
        String saved = PatientColumnConfigUtil.encodeColumnConfiguration(chosen);
        // Saved as the column ids joined by semicolons. Decoding restores the ids in order and
        // looks up each column's label again.
        assertEquals("0;1;14", saved);
        Vector restored = PatientColumnConfigUtil.decodeColumnConfiguration(saved);
        assertEquals(3, restored.size());
        assertEquals(Integer.valueOf(14), ((VirtualColumnVisibility) restored.get(2)).getColumnId());
        assertEquals(PatientColumnConfigUtil.getFieldLabel(14), ((VirtualColumnVisibility) restored.get(2)).getLabel());
    }

    @Test
    public void mostRecentOrderIsRenumberedMarkingOnlyMovedEntries() {
        Patient first = patient(1, "A", "A", ""), second = patient(2, "B", "B", "");
        first.setLastModifiedId(0L);
        second.setLastModifiedId(7L);
        first.setCacheChanged(false);
        second.setCacheChanged(false);
        MDTVector list = new MDTVector();
        list.add(first);
        list.add(second);
        // Per the assertions, ids are renumbered by list position: the second entry's 7 becomes 1
        // and it is marked changed. The first entry's 0 already matches index 0, so it stays
        // unmarked.
        PatientListUtil.resetMostRecent(list);
        assertEquals(Long.valueOf(1), second.getLastModifiedId());
        assertTrue(second.isCacheChanged());
        assertFalse(first.isCacheChanged());
    }
}
