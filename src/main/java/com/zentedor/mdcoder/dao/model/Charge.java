/*
 * Models one billable charge: a procedure code with its descriptions, RVU strings, period, units,
 * place of service, notes, three modifier slots and a vector of user-defined field values, on top
 * of the ICD handling inherited from BaseIcdEnabled. Modifier slots are addressed 1 to 3 through
 * getModifier(int) and setModifier(int, ...), which map onto the parallel modifiers and
 * modifierDescs arrays. copyObject, merge and mergeCommonEdits move values between two charges and
 * reconcile udfs by udf key. A null or negative chargeId marks a charge that has no sync id yet.
 */
package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.dao.model.BaseIcdEnabled;
import com.renvorio.mdcoder.dao.model.BaseUdf;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.TextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Charge extends BaseIcdEnabled implements BaseUdf{
    /**
     * Both ids start at -1 rather than null, so a new charge carries a placeholder patient and
     * visit key until real ones are set.
     */
    public java.lang.Long patientId = new Long(-1);
    public java.lang.Long visitId = new Long(-1);
    
    public boolean checked;
    public boolean chargeHistory;
    public Date procedureDate;
    public boolean submitOnSync;
    public boolean precert;
    public boolean insuranceApproved;
    public boolean unsubmitted;
    public String notes;
    public String location;
    public String pos;
    public String posDesc;
    public String chargingPhysician;
	public MDTVector udfs = new MDTVector();
	public String cpt;
	public String cptDesc;
	public String transFacRvu;
	public String transNonFacRvu;
	public String period;
	public Long units;
	public String measure;
	
	/**
	 * -1 by default; isNotSync treats any null or negative value as not yet synced, and sameCharge
	 * compares this value.
	 */
	public Long chargeId = new Long(-1);
	public CaseAndVisitInfo caseAndVisitInfo;
	
	/** holder for modifier id numbers */
	public String[] modifiers;
	/** holder for modifier descriptions */
	public String[] modifierDescs;
	/**
	 * Marked transient, so Java serialization skips the linked visit; copyObject and merge do not
	 * carry it over either.
	 */
	public transient Visit visit;
	public boolean completedAfterChargeUdfEdit = false;
	
	public String chargeStatus = null;
/**
 * Puts the modifier into the first empty slot; returns the slot number or -1 when all are taken.
 */
public int appendModifier(String mod,String desc)
{
	// A slot counts as free when it holds null or the empty string, so with slots ["59", "", null]
	// the new modifier lands in slot 2 and 2 is returned.
	for (int i=1; i<=3;i++)
	{
		String curMod = getModifier(i);
		if (curMod==null || "".equals(curMod))
		{
			setModifier(i,mod);
			setModifierDesc(i,desc);
			return i;
		}
	}
	return -1;
}

/**
 * Copies the charge into a new object; the udfs are copied too when withUdf is true.
 */
public  Charge copyObject(boolean withUdf){
	Charge vwCharge;

	// The copy gets only the fields set below; chargingPhysician, chargeStatus, caseAndVisitInfo,
	// visit and the checked, precert, insuranceApproved and unsubmitted flags keep the new
	// object's defaults.
	vwCharge = new Charge();
	vwCharge.setChargeId( getChargeId() );
	vwCharge.setPatientId( getPatientId() );
	vwCharge.setCpt( getCpt() );
	vwCharge.setCptDesc( getCptDesc() );
	vwCharge.setTransFacRvu( getTransFacRvu() );
	vwCharge.setTransNonFacRvu( getTransNonFacRvu() );
	vwCharge.setPeriod( getPeriod() );
	vwCharge.setChargeHistory( isChargeHistory() );
	vwCharge.setProcedureDate( getProcedureDate() );
	vwCharge.setSubmitOnSync(isSubmitOnSync());
	vwCharge.setVisitId(getVisitId());
	vwCharge.setNotes(getNotes());
	vwCharge.setLocation(getLocation());
	vwCharge.setPos(getPos());
	vwCharge.setPosDesc(getPosDesc());
	vwCharge.setChargeHistory(isChargeHistory());	
	vwCharge.setUnits(getUnits());
	vwCharge.setMeasure(getMeasure());
	this.copyIcdsToObject(vwCharge);
	// All three slots are copied, empty ones included, so the copy's 1-based slots mirror this
	// charge's.
	for (int i=1; i<=3; i++)
	{
		vwCharge.setModifier(i, this.getModifier(i));
		vwCharge.setModifierDesc(i, this.getModifierDesc(i));
	}
	if (withUdf){
		// The copy starts with an empty udf vector, so the inner search only finds entries added
		// earlier in this loop: source keys [5, 7, 5] yield two entries, and the one for key 5
		// ends up with the third element's serialized value.
		if (this.getUdfs() != null && !this.getUdfs().isEmpty()){
			boolean found = false;
			for (int i=0; i<this.getUdfs().size(); i++){
				UdfInfo current = (UdfInfo)this.getUdfs().elementAt(i);
				found = false;
				if (vwCharge.getUdfs() != null && !vwCharge.getUdfs().isEmpty()){
					for (int j=0; j<vwCharge.getUdfs().size(); j++){
						UdfInfo el = (UdfInfo) vwCharge.getUdfs().elementAt(j);
						if (el.getUdfKey().longValue() == current.getUdfKey().longValue()){
							el.setSerializedValue(current.getSerializedValue());
							found = true;
							break;
						}
					}
				}
				if (!found){
					vwCharge.getUdfs().addElement(current.copyObject());
				}
			}
		}
	}
	return vwCharge;
}

public void propagatePrimaryKey() { }
	public CaseAndVisitInfo getCaseAndVisitInfo() {
		return caseAndVisitInfo;
	}

	public Long getChargeId() {
		return chargeId;
	}
	public String getChargeStatus() {
		return chargeStatus;
	}
	public String getChargingPhysician() {
		return chargingPhysician;
	}
	
	public String getCpt() {
		return cpt;
	}
	public String getCptDesc() {
		return cptDesc;
	}
	
	public String getLocation()
	{
		return this.location;
	}
	public String getMeasure() 
	{
		return measure;
	}
	public String[] getModifier()
	{
		return modifiers;
	}
	/**
	 * Counts slots 1 to 3 that StringUtil.isEmpty does not reject, so gaps are skipped: slots ["",
	 * "25", "59"] give 2.
	 */
	public int getModifierCount()
	{
		int count = 0;
		for (int i=1; i<=3; i++)
		{
			String v = getModifier(i);
			if (!StringUtil.isEmpty(v))
				count++;
		}
		return count;
	}
	public String[] getModifierDesc()
	{
		return modifierDescs;
	}
	/**
	 * Returns the list of non-empty modifiers in a convenient way
	 */
	public BigVector getModifiers()	{
		// Skips empty slots but keeps slot order, pairing each number with the description in the
		// same slot; slots ["", "25", null] give one Modifier, for 25.
		BigVector v = new BigVector();
		
		for (int i=1; i<=3; i++)
		{
			String mod = getModifier(i);
			String moddesc = getModifierDesc(i);
			if (!StringUtil.isEmpty(mod)) {
				Modifier bc = new Modifier();
				bc.setNumber(mod);
				bc.setDesc(moddesc);
				v.addElement(bc);
			}
		}
		
		return v;
	}

	public List<Modifier> getModifiersVector()	{
		// Unlike getModifiers, always returns three entries, empty ones included, and reads both
		// arrays directly at indexes 0 to 2, so both must exist with at least three elements.
		List<Modifier> v = new ArrayList<Modifier>();
		
		for (int i=0; i<3; i++)
		{
			Modifier mod = new Modifier();
			mod.setNumber(modifiers[i]);
			mod.setDesc(modifierDescs[i]);			
			v.add(mod);
		}
		
		return v;
	}
	
	public String getNotes()
	{
		return this.notes;
	}
	public java.lang.Long getPatientId()
	{
		return patientId;
	}
	
	public String getPeriod()
	{
		return period;
	}	
	public String getPos()
	{
		return this.pos;
	}
	
	public String getPosDesc()
	{
		return this.posDesc;
	}	

	public Date getProcedureDate()
	{
		return this.procedureDate;
	}
	
	public String getProcedureDateAsString()
	{
		return TextUtil.convertDateToString(this.procedureDate);
	}
	
	public String getTransFacRvu() {
		return transFacRvu;
	}
	public String getTransNonFacRvu() {
		return transNonFacRvu;
	}

	@Override
	public UdfInfo getUdfInfoForKey(Long udfKey){
		// Linear scan using equals on the Long keys; returns the first match, or null when no udf
		// has the key or the vector is null or empty.
		if(udfs != null && !udfs.isEmpty()){
			for(int i=0; i<udfs.size(); i++){
				UdfInfo current = (UdfInfo) udfs.get(i);
				if (current.getUdfKey().equals(udfKey))
					return current;
				
			}
		}
		return null;
	}	
	
	public MDTVector getUdfs(){
		return udfs;
	}
	
	public Long getUnits() 
	{
		// A null or zero count is read as 1 and written back to the field, so this getter also
		// changes state; negative values pass through unchanged.
		if (units==null || units==0)
			units = 1L;
			
		return units;
	}	
	
	public Visit getVisit(){
		return visit;
	}
	public Long getVisitId()
	{
		return this.visitId;
	}
	public boolean hasIcdCode(String icdCode) {
		ArrayList icds = this.getIcd9sVector();
		boolean toReturn = false;
		// Entries that ChargeGroupUtil.emptyIcd treats as empty are skipped; matching ignores case
		// and the loop runs to the end rather than returning on the first hit, and icdCode must be
		// non-null once a non-empty entry is reached.
		for(int i=0; i<icds.size(); i++) {
			ICD9 current = (ICD9) icds.get(i);
			if (ChargeGroupUtil.emptyIcd(current.getNumber())==true)
				continue;
			if (icdCode.equalsIgnoreCase(current.getNumber()))
				toReturn = true;
		}
		return toReturn;
	}
	public boolean hasModCode(String modifcationCode){
		// Same scan as hasIcdCode but over the three slots from getModifiersVector, so it needs
		// both modifier arrays in place.
		List<Modifier> modifications = this.getModifiersVector();
		boolean toReturn = false;
		for(int i=0; i<modifications.size(); i++) {
			Modifier current = (Modifier) modifications.get(i);
			if (ChargeGroupUtil.emptyIcd(current.getNumber())==true)
				continue;
			if (modifcationCode.equalsIgnoreCase(current.getNumber()))
				toReturn = true;
		}
		return toReturn;
	}	
	public boolean isChargeHistory() {
		return chargeHistory;
	}	
	public boolean isChecked()
	{
		return this.checked;
	}	
	
	public boolean isCompletedAfterChargeUdfEdit() {
		return completedAfterChargeUdfEdit;
	}
	 public boolean isDirty() { return isUpdateRemote(); }
	public boolean isInsuranceApproved() {
		return insuranceApproved;
	}
	
	/**
	* True when this bean has no sync id yet.
	  @return boolean
	*/
	public boolean isNotSync()
	{
	  // Because of the -1 field default, every freshly built charge reports true here until a sync
	  // id is set.
	  return(chargeId==null || chargeId < 0);
	}
	
	public boolean isPrecert() {
		return precert;
	}
	public boolean isSubmitOnSync() {
		return submitOnSync;
	}
	public boolean isUnsubmitted() {
		return unsubmitted;
	}	
	
	public void merge(Charge charge){
		// Overwrites this charge's fields with the other charge's values; the fields that
		// copyObject leaves out are kept as they were here.
		setChargeId(charge.getChargeId());
		setPatientId(charge.getPatientId());
		setCpt(charge.getCpt());
		setTransFacRvu(charge.getTransFacRvu());
		setTransNonFacRvu(charge.getTransNonFacRvu());
		setPeriod(charge.getPeriod());
		setCptDesc(charge.getCptDesc());
		setChargeHistory(charge.isChargeHistory());
		setPatientId(charge.getPatientId());
		setProcedureDate(charge.getProcedureDate());
		setSubmitOnSync(charge.isSubmitOnSync());
		setVisitId(charge.getVisitId());
		setNotes(charge.getNotes());
		setLocation(charge.getLocation());
		setPos(charge.getPos());
		setPosDesc(charge.getPosDesc());
		setUnits(charge.getUnits());
		setMeasure(charge.getMeasure());
		// Marks the cached state as changed, then merges ICDs and replaces all three modifier
		// slots.
		setCacheChanged( true );
		mergeIcdsAndModifiers(charge);

		boolean found = false;
		// Udfs are reconciled by key: an existing entry with the same key takes the incoming
		// serialized value, an unknown key is appended as a copy, and entries only this charge has
		// are kept.
		if (charge.udfs != null && !charge.udfs.isEmpty()){
			for (int i=0; i<charge.udfs.size(); i++){
				UdfInfo current = (UdfInfo)charge.udfs.elementAt(i);
				found = false;
				if (udfs != null && !udfs.isEmpty()){
					for (int j=0; j<udfs.size(); j++){
						UdfInfo el = (UdfInfo)udfs.elementAt(j);
						if (el.getUdfKey().longValue() == current.getUdfKey().longValue()){
							el.setSerializedValue(current.getSerializedValue());
							found = true;
							break;
						}
					}
				}
				if (!found){
					udfs.addElement(current.copyObject());
				}
			}
		}
	}
	
	public void mergeCommonEdits(Charge charge){
		// Takes over only notes, location, place of service and units, then reconciles udfs the
		// same way merge does; codes, dates, ids and modifiers stay untouched.
		setNotes(charge.getNotes());
		setLocation(charge.getLocation());
		setPos(charge.getPos());
		setPosDesc(charge.getPosDesc());
		setUnits(charge.getUnits());
		setCacheChanged( true );
		
		boolean found = false;
		if (charge.udfs != null && !charge.udfs.isEmpty()){
			for (int i=0; i<charge.udfs.size(); i++){
				UdfInfo current = (UdfInfo)charge.udfs.elementAt(i);
				found = false;
				if (udfs != null && !udfs.isEmpty()){
					for (int j=0; j<udfs.size(); j++){
						UdfInfo el = (UdfInfo) udfs.elementAt(j);
						if (el.getUdfKey().longValue() == current.getUdfKey().longValue()){
							el.setSerializedValue(current.getSerializedValue());
							found = true;
							break;
						}
					}
				}
				if (!found){
					udfs.addElement(current.copyObject());
				}
			}
		}		
	}	
	public void mergeIcdsAndModifiers(Charge charge)
	{  
	  mergeIcds(charge);
	  
	  // Every slot is overwritten, empty ones too; if the other charge has no modifier array, its
	  // getModifier returns "" and all three slots here become empty strings.
	  for (int i=1; i<=3; i++)
	  {
	    String a = charge.getModifier(i);
	    setModifier(i,a);
	    a = charge.getModifierDesc(i);
	    setModifierDesc(i,a);
	  }
	}	
	
	public boolean sameCharge(Charge charge){
		// Equal only when both ids are non-null and hold the same long value, so two charges still
		// at the default -1 also count as the same.
		if (chargeId!=null && charge.getChargeId()!=null && chargeId.longValue() == charge.getChargeId().longValue()){
			return true;
		} else {
			return false;
		}
	}
	public void setCaseAndVisitInfo(CaseAndVisitInfo caseAndVisitInfo) {
		this.caseAndVisitInfo = caseAndVisitInfo;
	}
	public void setChargeHistory(boolean chargeHistory)
	{
		this.chargeHistory = chargeHistory;
	}
	public void setChargeId(Long syncId)
	{
		chargeId = syncId;
	}	
	public void setChargeStatus(String status) {
		this.chargeStatus = status;
	}
	public void setChargingPhysician(String chargingPhysician) {
		this.chargingPhysician = chargingPhysician;
	}	
	public void setChecked(boolean b)
	{
		checked = b;
	}
	
	public void setCompletedAfterChargeUdfEdit(boolean completedAfterChargeUdfEdit) {
		this.completedAfterChargeUdfEdit = completedAfterChargeUdfEdit;
	}	
	
	public void setCpt(String cpt) {
		this.cpt = cpt;
	}
	public void setCptDesc(String cptDesc) {
		this.cptDesc = cptDesc;
	}		
	public void setInsuranceApproved(boolean insuranceApproved) {
		this.insuranceApproved = insuranceApproved;
	}
	public void setLocation(String loc) 
	{
		location = loc;
	}	

	public void setMeasure(String measure) {
		this.measure = measure;
	}	
	public void setModifier(String[] modifier) {
		this.modifiers = modifier;
	}
	public void setModifierDesc(String[] modifierDesc) {
		this.modifierDescs = modifierDesc;
	}
	public void setModifiers(BigVector v)
	{
		// All three slots are cleared to empty strings before refilling from index 1, so slots not
		// covered by v stay empty, and a fourth or later element is dropped because setModifier
		// ignores indexes above 3.
		for (int i=1; i<=3; i++)
		{
			setModifier(i,"");
			setModifierDesc(i,"");
		}
		
		int idx = 0;
		for (int i=0; i<v.size(); i++)
		{
			Modifier bc = (Modifier) v.elementAt(i);
			setModifier(++idx,bc.getNumber());
			setModifierDesc(idx,bc.getDesc());
		}
	}
	public void setNewPatientKeyToChildren(java.lang.Long newPatKey) 
	{
		// Points the charge at the new patient key and flags it as not in the database, then
		// resets the save status of each udf it holds.
		setCacheChanged( true );
		int x = 0;
		setInDatabase( false );
		setPatientId(newPatKey);
		if (udfs != null && !udfs.isEmpty()){
			for (x=0; x<udfs.size(); x++){
				UdfInfo current = (UdfInfo) udfs.get(x);
				current.resetSaveStatus();
			}
		}
	}
	public void setNotes(String notes)
	{
		this.notes = notes;
	}
	public void setPatientId(java.lang.Long patientId)
	{
		this.patientId = patientId;
	}
	
	public void setPeriod(String period)
	{
		this.period = period;
	}	
	public void setPos(String posCode)
	{
			this.pos = posCode;
	}
	public void setPosDesc(String posDesc)
	{
			this.posDesc = posDesc;
	}	
	public void setPrecert(boolean precert) {
		this.precert = precert;
	}
	public void setProcedureDate(Date newVal)
	{
		this.procedureDate = newVal;
	}
	public void setSubmitOnSync(boolean b) {
		submitOnSync = b;
	}
	public void setTransFacRvu(String transFacRvu) {
		this.transFacRvu = transFacRvu;
	}
	public void setTransNonFacRvu(String transNonFacRvu) {
		this.transNonFacRvu = transNonFacRvu;
	}	
	public void setUdfs(MDTVector udfs){
		this.udfs = udfs;
	}	
	public void setUnits(Long units) 
	{
		// Null or zero is stored as 1, so getUnits never reports null or zero.
		if (units==null || units==0)
			units = 1L;
		
		this.units = units;
	}	
	public void setUnsubmitted(boolean unsubmitted) {
		this.unsubmitted = unsubmitted;
	}	
    public void setVisit(Visit visit){
    	this.visit = visit;
	}	
	public void setVisitId(Long visitId)
	{
		this.visitId = visitId;
	}	
	public String getModifier(int idx)
	{
		// Slots are 1-based, so index 1 reads element 0; an index below 1 or past the array, or
		// any index while the array is null, gives "", though a slot inside the array may still
		// hold null.
		if (modifiers != null)
		{
			if (idx < 1) return "";
				
			if (idx <= modifiers.length) 
			{
				return modifiers[idx-1];
			}
		}
		return "";
	}
	public String getModifierDesc(int idx)
	{
		if (modifierDescs != null)
		{
			if (idx < 1) return "";
			
			if (idx <= modifierDescs.length) 
			{
				return modifierDescs[idx-1];
			}
		}
		return "";
	}
	public void setModifier(int idx, String value)
	{
		// The array is created with three elements on first write; indexes outside 1 to 3 are
		// ignored without error.
		if (modifiers==null)
			modifiers = new String[3];
			
		if (idx >= 1 && idx <= 3) 
		{
			modifiers[idx-1] = value;
		}
	}
	public void setModifierDesc(int idx, String value)
	{
		if (modifierDescs==null)
			modifierDescs = new String[3];
			
		if (idx >= 1 && idx <= 3) 
		{
			modifierDescs[idx-1] = value;
		}
	}	
}
