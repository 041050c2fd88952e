package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.dao.model.MDTVector;

/**
 * Returns the code manager's current CodeSelection and makes sure one exists. It falls back to the
 * last element of the selected-codes list, or else creates and appends an empty selection. In both
 * cases it marks the result as current, so repeated calls return the same object.
 */
public class CodeSelectionUtil {

    public CodeSelectionUtil() {
    }

    public static CodeSelection getCurrentSelection(){
      MDTVector v = AppSingleton.getInstance().getCodeManager().getSelectedCodes();
      CodeSelection currentSel = (CodeSelection)v.getCurrentObject();
      if(currentSel == null && !v.isEmpty()) {
        currentSel = (CodeSelection)v.elementAt(v.size()-1);
        v.setCurrentObject(currentSel);
      }
      if(currentSel == null) {
        currentSel = new CodeSelection();
        v.addElement(currentSel);
        v.setCurrentObject(currentSel);
      }
      return currentSel;
    }

}
