/*
 * Static helpers that route saves of patients, cases, charges and visits to the patient manager
 * held by AppSingleton. The two-argument case, charge and visit saves first reject missing or
 * negative parent ids with an AssertionError. All four two-argument saves then choose a key in the
 * same order: the caller's key, else one drawn from PrimaryKeyPoolUtil, else the entity's own id.
 * The one-argument overloads pass a null key, so they always try the pool.
 * updateVisitDateOfService widens a visit's service date range and saves the visit only when that
 * range moved.
 */
package com.renvorio.mdcoder.util;

import app.util.DataHelpers;

import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.util.Date;

public class SaveUtil {
	public static void addPatientToList(Patient patient){
		AppSingleton.getInstance().getPatientManager().addPatientToList(patient);
	}
	
	/**
	 * Persists the patient through savePatient's key resolution before adding it to the manager's
	 * list, whereas addPatientToList only adds it.
	 */
	public static void addPatientToListAndSave(Patient patient){
		savePatient(patient);
		AppSingleton.getInstance().getPatientManager().addPatientToList(patient);
	}
	
	public static void saveCase(Case caseObj, Long primaryKey){
		// A case without a valid patient id is refused before any key is taken from the pool.
		if(caseObj.getPatientId()==null || caseObj.getPatientId()<0){
			throw new AssertionError();
		}
		
		//no primary key given: take one from the primary key pool.
		if(primaryKey==null){
			primaryKey=PrimaryKeyPoolUtil.getPrimaryKey(caseObj);					
		}
		
		// If the pool also yields null, the case's own id is used, so saveCase(c) with a null pool
		// result saves under c.getCaseId().
		if(primaryKey!=null){
			AppSingleton.getInstance().getPatientManager().saveCase(caseObj, primaryKey);
		}else{
			AppSingleton.getInstance().getPatientManager().saveCase(caseObj, caseObj.getCaseId());
		}
	}
	
	public static void saveCase(Case caseObj){
		SaveUtil.saveCase(caseObj, null);		
	}
	
	public static void saveCharge(Charge charge, Long primaryKey){
		if(charge.getPatientId()==null || charge.getPatientId()<0){
			throw new AssertionError();
		}
		
		// A charge needs both a valid patient id and a valid visit id.
		if(charge.getVisitId()==null || charge.getVisitId()<0){
			throw new AssertionError();
		}
		
		//no primary key given: take one from the primary key pool.
		if(primaryKey==null){
			primaryKey=PrimaryKeyPoolUtil.getPrimaryKey(charge);					
		}
		
		if(primaryKey!=null){
			AppSingleton.getInstance().getPatientManager().saveCharge(charge, primaryKey);
		}else{
			AppSingleton.getInstance().getPatientManager().saveCharge(charge, charge.getChargeId());
		}
	}
	
	public static void saveCharge(Charge charge){
		SaveUtil.saveCharge(charge, null);		
	}
	
	public static void savePatient(Patient patient, Long primaryKey){
		//no primary key given: take one from the primary key pool.
		if(primaryKey==null){
			primaryKey=PrimaryKeyPoolUtil.getPrimaryKey(patient);					
		}
		
		if(primaryKey!=null){
			AppSingleton.getInstance().getPatientManager().savePatient(patient, primaryKey);
		}else{
			AppSingleton.getInstance().getPatientManager().savePatient(patient, patient.getPatientId());
		}
		
	}	
	
	/**
	 * Times the bulk save and logs the elapsed milliseconds at debug level.
	 */
	public static void savePatients(BigVector patients){
		Date begin=new Date();
		AppSingleton.getInstance().getPatientManager().savePatients(patients);
		Date end=new Date();
		
		Log.debug(DataHelpers.newBuilderFromString("savePatients: ").append(new Long(end.getTime()-begin.getTime()).toString()).append("ms").toString());
	}
	
	public static void savePatient(Patient patient){
		SaveUtil.savePatient(patient, null);
	}
	
	public static void saveVisit(Visit visit, Long primaryKey){
		if(visit.getPatientId()==null || visit.getPatientId()<0){
			throw new AssertionError();
		}
		
		// A visit needs both a valid patient id and a valid case id.
		if(visit.getCaseId()==null || visit.getCaseId()<0){
			throw new AssertionError();
		}
		
		//no primary key given: take one from the primary key pool.
		if(primaryKey==null){
			primaryKey=PrimaryKeyPoolUtil.getPrimaryKey(visit);					
		}
		
		if(primaryKey!=null){
			AppSingleton.getInstance().getPatientManager().saveVisit(visit, primaryKey);
		}else{
			AppSingleton.getInstance().getPatientManager().saveVisit(visit, visit.getVisitId());
		}
	}
	
	/**
	 * Widens the begin–end range to include the date, and does nothing if the visit or the date is
	 * null. A null bound is simply set to the date. For example, with begin day 5 and end day 10,
	 * a date of day 3 moves only the begin to day 3, and a date of day 7 changes nothing.
	 */
	public static void updateVisitDateOfService(Visit visitObj, Date dateOfService){
		if(visitObj!=null && dateOfService!=null){
			boolean changed=false;
			if(visitObj.getDateOfServiceBegin()==null || visitObj.getDateOfServiceBegin().after(dateOfService)){
				visitObj.setDateOfServiceBegin(dateOfService);
				changed=true;
				visitObj.setCacheChanged(true);
			}
			
			if(visitObj.getDateOfServiceEnd()==null ||  visitObj.getDateOfServiceEnd().before(dateOfService)){
				visitObj.setDateOfServiceEnd(dateOfService);
				changed=true;
				visitObj.setCacheChanged(true);
			}
			
			// Saves only when a bound moved, and the save goes through saveVisit's id checks, so a
			// visit lacking a patient or case id throws here.
			if(changed){
				SaveUtil.saveVisit(visitObj);
				
				Log.debug("Updated visit date of service...");
			}
		}							
	}
	
	
	public static void saveVisit(Visit visit){
		SaveUtil.saveVisit(visit, null);
	}
}
