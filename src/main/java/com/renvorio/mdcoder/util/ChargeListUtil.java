/*
 * Sorts lists of charges and dates of service in place by handing one of three inner comparators
 * to MDTVector.sortTheList. Each comparator compares dates, counts a null date as smaller than any
 * real date, and then negates the result, so a sort that follows the comparator puts later dates
 * first and null dates last. The charge comparator used by sortCharges also breaks equal dates by
 * CPT code, reversed in the same way. The comparators are inner, non-static classes, so creating
 * one needs an enclosing ChargeListUtil instance.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.zentedor.mdcoder.dao.model.Charge;

import java.util.Comparator;
import java.util.Date;

public class ChargeListUtil {
    public ChargeListUtil() {
    }


    public void sortCharges(MDTVector charges, boolean ascending) {

        charges.sortTheList(new ChargeProcedureDateCptComparator(ascending));
    }

    public void sortChargesByProcedureDate(MDTVector charges) {

        charges.sortTheList(new ProcedureDateComparator());
    }

    public void sortDatesOfService(MDTVector datesOfService) {
        datesOfService.sortTheList(new DateOfServiceComparator());
    }

    /** Inner Classes **/

    public class ChargeProcedureDateCptComparator implements Comparator {

        public ChargeProcedureDateCptComparator(boolean asc) {
            AppSingleton.getInstance().getSettingsManager();
        }

        public int compare(Object o1, Object o2) {
            Charge charge = (Charge)o1;
            Charge otherCharge = (Charge) o2;

            int compVal =0;
            if(charge.getProcedureDate() != null && otherCharge.getProcedureDate() != null) {
                compVal = charge.getProcedureDate().compareTo(otherCharge.getProcedureDate());
            }
            else if(charge.getProcedureDate() == null && otherCharge.getProcedureDate() != null) {
                // A missing date on this side counts as earlier; after the negation below, the
                // charge without a date ends up after the dated one.
                compVal = -1;
            }
            else if(charge.getProcedureDate() != null && otherCharge.getProcedureDate() == null) {
                compVal = 1;
            }
            // A tie on dates, including the case where both dates are null, is settled by the CPT
            // code, so getCpt is read on both charges.
            if(compVal==0) {
                compVal = charge.getCpt().compareTo(otherCharge.getCpt());
            }
            // The sign flip reverses both keys: for Mar 1 against Mar 5, compareTo gives a
            // negative value and this returns a positive one, so Mar 5 sorts first.
            compVal = -1 * compVal;
            return compVal;
        }
    }

    public class ProcedureDateComparator implements Comparator {

        public ProcedureDateComparator() {
        }

        public int compare(Object o1, Object o2) {
            Charge charge = (Charge)o1;
            Charge otherCharge = (Charge) o2;

            int compVal =0;
            if(charge.getProcedureDate() != null && otherCharge.getProcedureDate() != null) {
                compVal = charge.getProcedureDate().compareTo(otherCharge.getProcedureDate());
            }
            else if(charge.getProcedureDate() == null && otherCharge.getProcedureDate() != null) {
                compVal = -1;
            }
            else if(charge.getProcedureDate() != null && otherCharge.getProcedureDate() == null) {
                compVal = 1;
            }

            // Unlike the CPT comparator there is no tie-break, so charges on the same date compare
            // as 0.
            compVal = -1 * compVal;
            return compVal;
        }
    }

    public class DateOfServiceComparator implements Comparator {
        public DateOfServiceComparator() {

        }

        /**
         * Elements may be Strings, parsed by DateUtil.convertToDate, or Dates. Any other type, and
         * any string that parses to null, is treated like a null date.
         */
        public int compare(Object o1, Object o2) {
            Date dos1 = null;
            Date dos2 = null;
            if(o1 instanceof String)
                dos1 = DateUtil.convertToDate((String)o1);
            else if(o1 instanceof Date)
                dos1 = (Date)o1;
            if(o2 instanceof String)
                dos2 = DateUtil.convertToDate((String)o2);
            else if(o2 instanceof Date)
                dos2 = (Date)o2;

            int compVal =0;
            if(dos1 != null && dos2 != null) {
                compVal = dos1.compareTo(dos2);
            }
            else if(dos1 == null && dos2 != null) {
                compVal = -1;
            }
            else if(dos1 != null && dos2 == null) {
                compVal = 1;
            }

            // Same reversal as the charge comparators: later dates first, then null or unparseable
            // entries.
            compVal = -1 * compVal;
            return compVal;
        }
    }
}
