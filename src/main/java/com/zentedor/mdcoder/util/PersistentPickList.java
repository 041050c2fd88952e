/*
 * Keeps pick lists and form-visibility lists as seventeen public BigVector fields. Each field
 * starts empty and has its own getter and setter. Getters return the stored object itself, so
 * changes made through a returned list show up in this holder. Setters replace the reference,
 * after which a list fetched earlier is no longer the one held here. No accessor copies or checks
 * its argument.
 */
package com.zentedor.mdcoder.util;

public class PersistentPickList {
	/**
	 * Accessor names drop the m_ prefix where a field has one, so m_location is read by
	 * getLocation and m_xcover by getXcover.
	 */
	public BigVector	m_location				= new BigVector();
	public BigVector	m_referring				= new BigVector();
	public BigVector	m_pcp					= new BigVector();
	public BigVector	m_assistants			= new BigVector();
	public BigVector	m_xcover				= new BigVector();
	public BigVector	caseType				= new BigVector();
	public BigVector	visiblePatientForms		= new BigVector();
	public BigVector	visibleFormsPatientOrder		= new BigVector();
	public BigVector	visibleFormsDateLocationOrder		= new BigVector();
	public BigVector	visibleFormsCaseOrder		= new BigVector();
	public BigVector	visibleFormsVisitOrder		= new BigVector();
	public BigVector	visibleFormsChargeOrder		= new BigVector();
	public BigVector	visibleDateLocationForms		= new BigVector();
	public BigVector	ownerPhysicians		= new BigVector();
	public BigVector	posCodes				= new BigVector();
	public BigVector	serviceGroups			= new BigVector();
	public BigVector	m_noteTemplates			= new BigVector();

	/**
	 * Returns the live m_assistants list; adding to it changes what every later getAssistants call
	 * sees without calling setAssistants.
	 */
	public BigVector getAssistants() {
		return m_assistants;
	}

	public BigVector getCaseType() {
		return caseType;
	}

	public BigVector getLocation() {
		return m_location;
	}

	public BigVector getNoteTemplates() {
		return m_noteTemplates;
	}

	public BigVector getOwnerPhysicians() {
		return ownerPhysicians;
	}

	public BigVector getPcp() {
		return m_pcp;
	}

	public BigVector getPosCodes() {
		return posCodes;
	}

	public BigVector getReferring() {
		return m_referring;
	}

	public BigVector getServiceGroups() {
		return serviceGroups;
	}

	public BigVector getVisibleDateLocationForms() {
		return visibleDateLocationForms;
	}


	/**
	 * Each visibleForms...Order getter reads only its own field, and the five lists start as
	 * separate objects.
	 */
	public BigVector getVisibleFormsCaseOrder() {
		return visibleFormsCaseOrder;
	}

	public BigVector getVisibleFormsChargeOrder() {
		return visibleFormsChargeOrder;
	}

	public BigVector getVisibleFormsDateLocationOrder() {
		return visibleFormsDateLocationOrder;
	}

	public BigVector getVisibleFormsPatientOrder() {
		return visibleFormsPatientOrder;
	}

	public BigVector getVisibleFormsVisitOrder() {
		return visibleFormsVisitOrder;
	}

	public BigVector getVisiblePatientForms() {
		return visiblePatientForms;
	}

	public BigVector getXcover() {
		return m_xcover;
	}

	/**
	 * Stores the argument as given, null included, so after setAssistants(null) the getter returns
	 * null instead of an empty list.
	 */
	public void setAssistants(BigVector assistants) {
		m_assistants = assistants;
	}

	public void setCaseType(BigVector caseType) {
		this.caseType = caseType;
	}

	public void setLocation(BigVector location) {
		m_location = location;
	}


	public void setNoteTemplates(BigVector noteTemplates) {
		m_noteTemplates = noteTemplates;
	}

	public void setOwnerPhysicians(BigVector ownerPhysicians) {
		this.ownerPhysicians = ownerPhysicians;
	}

	public void setPcp(BigVector pcp) {
		m_pcp = pcp;
	}

	public void setPosCodes(BigVector posCodes) {
		this.posCodes = posCodes;
	}

	public void setReferring(BigVector referring) {
		m_referring = referring;
	}

	public void setServiceGroups(BigVector serviceGroups) {
		this.serviceGroups = serviceGroups;
	}

	public void setVisibleDateLocationForms(BigVector visibleDateLocationForms) {
		this.visibleDateLocationForms = visibleDateLocationForms;
	}

	public void setVisibleFormsCaseOrder(BigVector visibleFormsCaseOrder) {
		this.visibleFormsCaseOrder = visibleFormsCaseOrder;
	}

	public void setVisibleFormsChargeOrder(BigVector visibleFormsChargeOrder) {
		this.visibleFormsChargeOrder = visibleFormsChargeOrder;
	}

	public void setVisibleFormsDateLocationOrder(BigVector visibleFormsDateLocationOrder) {
		this.visibleFormsDateLocationOrder = visibleFormsDateLocationOrder;
	}

	public void setVisibleFormsPatientOrder(BigVector visibleFormsPatientOrder) {
		this.visibleFormsPatientOrder = visibleFormsPatientOrder;
	}

	public void setVisibleFormsVisitOrder(BigVector visibleFormsVisitOrder) {
		this.visibleFormsVisitOrder = visibleFormsVisitOrder;
	}

	public void setVisiblePatientForms(BigVector visiblePatientForms) {
		this.visiblePatientForms = visiblePatientForms;
	}

	/**
	 * As with every setter here, the caller and this holder share the passed list afterwards,
	 * since no copy is made.
	 */
	public void setXcover(BigVector xcover) {
		m_xcover = xcover;
	}
}
