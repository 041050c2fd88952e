/*
 * Extends a picklist entry with a code string and a deletion mark.
 */
package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.Picklist;

public class PosCode extends Picklist {	
	
    public String code;
    /**
     * Starts false. Setting it only flags the entry; nothing here removes it.
     */
    public boolean markForDeletion = false;

    public PosCode() {

    }

    public String getCode() {
        return (code);
    }

    public boolean isMarkForDeletion() {
        return markForDeletion;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMarkForDeletion(boolean markForDeletion) {
        this.markForDeletion = markForDeletion;
    }

}
