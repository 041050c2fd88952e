/*
 * Carries the location, room, pos, case and visit references, procedure dates, charge details, and
 * numbered slots for modifiers and icd values for one entry, as a plain mutable value object. Its
 * fields are public and also have getters and setters. The modifier and icd slots are addressed by
 * 1-based positions, which the accessors shift to 0-based array indices. The procedure date can
 * also be read back as text through TextUtil.
 */
package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.TextUtil;

import java.util.Date;

public class LocationDateVO {

    public String location;
    public String room;
    public String pos;
    public Case caseObj;
    public Visit visitObj;
    public Date procedureDate;
    /**
     * procedureDateTo and procedureToDate are separate fields with their own accessors, so setting
     * one does not change the other.
     */
    public Date procedureDateTo;
    public Date procedureToDate;
    /**
     * setModifier and getModifier address these three slots by positions 1 to 3, and a slot that
     * is never set stays null.
     */
    public String[] modifiers = new String[3];
    /**
     * These twelve slots use the same 1-based scheme through setIcd and getIcd.
     */
    public String[] icds = new String[12];
    public String dischargeCode;
    public String note;
    public String cpt;
    public String caseType;

    public String getLocation() {
        return location;
    }

    public String getRoom() {
        return room;
    }

    public String getPos() {
        return pos;
    }

    public Date getProcedureDateTo() {
        return procedureDateTo;
    }

    public Date getProcedureToDate() {
        return procedureToDate;
    }

    public Case getCaseObj() {
        return caseObj;
    }

    public Visit getVisitObj() {
        return visitObj;
    }

    public Date getProcedureDate() {
        return procedureDate;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public void setCaseObj(Case caseObj) {
        this.caseObj = caseObj;
    }

    public void setVisitObj(Visit client) {
        this.visitObj = client;
    }

    public void setProcedureDateTo(Date procedureDateTo) {
        this.procedureDateTo = procedureDateTo;
    }
    public void setProcedureToDate(Date procedureToDate) {
        this.procedureToDate = procedureToDate;
    }
    public void setProcedureDate(Date toDate) {
        this.procedureDate = toDate;
    }

    /**
     * Position i is 1-based, so i = 1 writes modifiers[0] and i = 3 writes modifiers[2]. Any
     * position outside 1 to 3 is dropped without an exception.
     */
    public void setModifier(int i, String value) {
        if (i >= 1 && i <= 3) {
            modifiers[i - 1] = value;
        }
    }

    /**
     * Returns null both for an out-of-range position and for an in-range slot that was never set,
     * so callers cannot tell the two apart.
     */
    public String getModifier(int i) {
        if (i >= 1 && i <= 3) {
            return modifiers[i - 1];
        } else {
            return null;
        }
    }

    /**
     * Uses the same shift over twelve slots: i = 12 writes icds[11], while 0 or 13 are ignored.
     */
    public void setIcd(int i, String value) {
        if (i >= 1 && i <= 12) {
            icds[i - 1] = value;
        }
    }

    /**
     * An out-of-range position returns null, the same as an empty slot.
     */
    public String getIcd(int i) {
        if (i >= 1 && i <= 12) {
            return icds[i - 1];
        } else {
            return null;
        }
    }

    public void setDischargeCode(String value) {
        dischargeCode = value;
    }

    public String getDischargeCode() {
        return dischargeCode;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCpt() {
        return cpt;
    }

    public void setCpt(String cpt) {
        this.cpt = cpt;
    }

    public String getCaseType() {
        return caseType;
    }

    public void setCaseType(String caseType) {
        this.caseType = caseType;
    }

    /**
     * Only procedureDate has a string form here; neither end-date field is formatted.
     */
    public String getProcedureDateAsString() {
        return TextUtil.convertDateToString(procedureDate);
    }
}
