/*
 * Orders charges by procedure date, comparing them through the `DateUtil` same-date and
 * before-date checks. Dates judged the same compare as 0. Setting `ascending` to false negates the
 * result, so the latest date comes first.
 */
package com.renvorio.mdcoder.util;

import com.zentedor.mdcoder.dao.model.Charge;

import java.util.Comparator;

public class ChargeListComparator implements Comparator<Charge> {
	public boolean ascending;
	
	public ChargeListComparator(boolean ascending) {
		this.ascending = ascending;
 	}

	@Override
	public int compare(Charge charge1, Charge charge2) {
		
		int comp = 0;
		
		// Charges with the same date tie at 0, and negation keeps it 0, so the sort's own ordering
		// of ties applies.
		if (DateUtil.isDateSameOtherDate(charge1.getProcedureDate(), charge2.getProcedureDate())) {		
			
			comp = 0;
			
		}else if (DateUtil.isDateBeforeOtherDate(charge1.getProcedureDate(), charge2.getProcedureDate())){
			
			comp = -1;
			
		}else{
			
			comp = 1;
			
		}
		
		if (ascending) {
			
			return comp;
			
		}else {
			
			return (comp * -1);
		}		
	}
}
