/*
 * Holds the CPT codes, ICD codes and Measure objects of one trigger, built from a loosely typed
 * map. createWithMap copies the "CptCodes" and "IcdCodes" vectors into the fresh MDTVector fields,
 * and turns each map under "Measures" into a Measure through Measure.createWithMap. A key that is
 * absent leaves its field empty. The factory does not fill icdCodeNumbers, icdCodeDesc or
 * completed; they change only through their setters.
 */
package com.renvorio.mdcoder.dao.model;

import java.util.Map;
import java.util.Vector;

public class PqriTrigger {
	public boolean completed = false;
	public MDTVector measures = new MDTVector();
	public MDTVector cptCodes = new MDTVector();
	public MDTVector icdCodes = new MDTVector();
	public MDTVector icdCodeNumbers = new MDTVector();
	public MDTVector icdCodeDesc = new MDTVector();
	
	public static PqriTrigger createWithMap(Map trigger) {
		PqriTrigger pqriTrigger = new PqriTrigger();
		// A missing or null entry is skipped. A value that is present must be a Vector, or the
		// cast throws ClassCastException.
		if(trigger.get("CptCodes") != null) {
			pqriTrigger.getCptCodes().addAll((Vector)trigger.get("CptCodes"));
		}
		
		if(trigger.get("IcdCodes") != null) {
			pqriTrigger.getIcdCodes().addAll((Vector)trigger.get("IcdCodes"));
		}
		
		if(trigger.get("Measures") != null) {
			Vector measuresMapList = (Vector)trigger.get("Measures");
			
			for(int i = 0; i < measuresMapList.size(); i++) {
				// Each element must itself be a Map; measures are appended in list order.
				Map measureMap = (Map)measuresMapList.elementAt(i);
				Measure measureObj = Measure.createWithMap(measureMap);
				pqriTrigger.getMeasures().addElement(measureObj);
			}
		}
		return pqriTrigger;
	}
	
	public MDTVector getCptCodes() {
		return cptCodes;
	}



	public MDTVector getIcdCodeDesc() {
		return icdCodeDesc;
	}



	public MDTVector getIcdCodeNumbers() {
		return icdCodeNumbers;
	}



	public MDTVector getIcdCodes() {
		return icdCodes;
	}



	public MDTVector getMeasures() {
		return measures;
	}



	public boolean isCompleted() {
		return completed;
	}



	public void setCompleted(boolean completed) {
		this.completed = completed;
	}



	public void setCptCodes(MDTVector cptCodes) {
		this.cptCodes = cptCodes;
	}



	public void setIcdCodeDesc(MDTVector icdCodeDesc) {
		this.icdCodeDesc = icdCodeDesc;
	}



	public void setIcdCodeNumbers(MDTVector icdCodeNumbers) {
		this.icdCodeNumbers = icdCodeNumbers;
	}



	public void setIcdCodes(MDTVector icdCodes) {
		this.icdCodes = icdCodes;
	}



	public void setMeasures(MDTVector measures) {
		this.measures = measures;
	}



	public PqriTrigger() {
	}
}
