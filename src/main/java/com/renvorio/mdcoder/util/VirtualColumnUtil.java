/*
 * Builds the hidden-by-default list of patient column choices. It adds fixed columns 0 to 24,
 * minus those excluded always, by settings or by picklist data. Then it appends one column per
 * patient UDF, numbered from 25. Each entry carries its column id and a label taken from
 * PatientColumnConfigUtil or from the UDF.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.VirtualColumnVisibility;

import java.util.Vector;

public class VirtualColumnUtil {
	public static Vector buildAllPatientColumnVector(){
		Vector vector=new Vector();
		
		for(int i=0; i<25; i++){

			boolean addColumn=true;
			
			//columns 18 and 19 are never offered
			if(i==18 || i==19){
				addColumn=false;
			}
			
			// Column 20 appears only when dialysis features are enabled, and column 16 only when
			// at least one service group exists.
			if(AppSingleton.getInstance().getSettingsManager().isEnableDialysisFeatures()==false){
				if(i==20){
					addColumn=false;
				}
			}
			
			if(i==16){
				if(AppSingleton.getInstance().getPicklistManager().getServiceGroups().size()==0){
					addColumn=false;
				}
			}
			
			if(addColumn){
				VirtualColumnVisibility columnVisibility=new VirtualColumnVisibility();
				columnVisibility.setColumnId(new Integer(i));
				columnVisibility.setLabel(PatientColumnConfigUtil.getFieldLabel(i));
				columnVisibility.setVisible(false);			
				
				vector.addElement(columnVisibility);
			}
		
		}
		
		//patient UDF columns follow the 25 fixed columns
		if(AppSingleton.getInstance().getUdfManager()!=null){
			MDTVector udfVector=AppSingleton.getInstance().getUdfManager().getPatientUdfs();
			if(udfVector!=null){
				// UDF ids continue from 25 even when fixed columns were skipped, so three UDFs get
				// ids 25, 26 and 27, and each reads its label at index id minus 25.
				for(int i=25; i<udfVector.size()+25; i++){
					VirtualColumnVisibility columnVisibility=new VirtualColumnVisibility();
					columnVisibility.setColumnId(new Integer(i));
					columnVisibility.setLabel(((Udf)udfVector.elementAt(i-25)).getLabel());
					columnVisibility.setVisible(false);			
					
					vector.addElement(columnVisibility);
				}
			}
		}
		
		return vector;
	}
}
