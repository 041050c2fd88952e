/*
 * Looks up place-of-service codes and descriptions in the picklist manager's list and works out a
 * location's code. When nothing matches it falls back to the code "99" or the text "Other Place of
 * Service". Location lookups go through PicklistUtil.getLocation. Two checks scan the manager's
 * locations for code-based filtering, and an inner comparator sorts POS codes by description.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.model.PosCode;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Comparator;

public class PosUtil
{
   /**
    * Fallback pair: getPosForLocation returns the literal "99", and getPosDescForPosCode returns
    * this same description text.
    */
   public static String OTHER_PLACE_OF_SERVICE_CODE = "99";
   public static String OTHER_PLACE_OF_SERVICE_DESC = "Other Place of Service";

   /**
    * Always returns a Location, because PicklistUtil.getLocation substitutes a "Not assigned"
    * placeholder for an unknown name.
    */
   public static Location getLocationForName(String locationName)
   {
      return PicklistUtil.getLocation(locationName);
   }

   public static PosCode getPosCodeForCode(String posCode)
   {
      if (StringUtil.isEmpty(posCode))
         return null;

      ArrayList posCodes = AppSingleton.getInstance().getPicklistManager().getPosCodes();

      for (int i = 0; i < posCodes.size(); i++)
      {
         PosCode code = (PosCode) posCodes.get(i);
         if (StringUtil.isSame(code.getCode(), posCode))
            return code;
      }

      return null;
   }

   public static PosCode getPosCodeForDesc(String desc)
   {
      if (StringUtil.isEmpty(desc))
         return null;

      ArrayList posCodes = AppSingleton.getInstance().getPicklistManager().getPosCodes();

      for (int i = 0; i < posCodes.size(); i++)
      {
         PosCode code = (PosCode) posCodes.get(i);
         if (StringUtil.isSame(code.getDesc(), desc))
            return code;
      }

      return null;
   }

   /**
    * An empty code and an unmatched code both give "Other Place of Service", so the result is
    * never null.
    */
   public static String getPosDescForPosCode(String posCode)
   {
      if (StringUtil.isEmpty(posCode))
         return "Other Place of Service";

      ArrayList posCodes = AppSingleton.getInstance().getPicklistManager().getPosCodes();

      for (int i = 0; i < posCodes.size(); i++)
      {
         PosCode code = (PosCode) posCodes.get(i);
         if (StringUtil.isSame(code.getCode(), posCode))
            return code.getDesc();
      }

      return "Other Place of Service";
   }

   /**
    * An unknown description gives the placeholder Location. When that location's POS code, or a
    * found location's code, is null, the result is "99".
    */
   public static String getPosForLocation(String locationDesc)
   {
      Location location = getLocationForName(locationDesc);
      String code = null;

      if (location != null)
      {
         code = location.getPosCode();
      }

      if (code == null)
      {
         code = "99";
      }

      return code;
   }

   public static boolean isLocationFilterByCodeAvailableForNextLevelWithLocationCode(int codeIndex, String locationCode)
   {
      // codeIndex selects the level checked through getLocationFilterCodeForIndex. A location with
      // no code at that level is not counted, even when its full filter code matches.
      ArrayList items = AppSingleton.getInstance().getPicklistManager().getLocations();

      for (int i = 0; i < items.size(); i++)
      {
         Location location = (Location) items.get(i);

         // True if any location has a filter code at this level and its full filter code starts
         // with locationCode and a "^", so a code that only begins with the same text is no child.
         if ((location.getLocationFilterCodeForIndex(codeIndex) != null) && (location.getFilterCode() != null) && (location.getFilterCode().startsWith(locationCode + "^") == true))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Scans every location without stopping early and reports true if at least one has code
    * filtering enabled.
    */
   public static boolean isLocationFilterByCodeEnabled()
   {
      ArrayList items = AppSingleton.getInstance().getPicklistManager().getLocations();

      boolean mark = false;

      for (int i = 0; i < items.size(); i++)
      {
         Location location = (Location) items.get(i);
         if (location.isLocationFilterByCodeEnabled())
         {
            mark = true;
         }
      }

      return mark;
   }

   /**
    * This is an instance method because PosCodeComparator is an inner class and needs an enclosing
    * PosUtil.
    */
   @SuppressWarnings(
   {
         "unchecked", "rawtypes"
   })
   public void sortPosCodes(BigVector list, boolean ascending)
   {
      list.sortTheList(new PosCodeComparator(ascending));
   }

   public class PosCodeComparator implements Comparator
   {
      public boolean ascending = false;

      public PosCodeComparator(boolean ascending)
      {
         super();

         this.ascending = ascending;
      }

      /**
       * Compares descriptions without regard to case, treating null or empty ones as "". With
       * ascending false, "Office" against "Home" gives a positive raw result that is negated, so
       * Office sorts first.
       */
      @Override
      public int compare(Object c1, Object c2)
      {
         PosCode posCode1 = (PosCode) c1;
         PosCode posCode2 = (PosCode) c2;

         String firstDesc = posCode1.getDesc();
         String secondDesc = posCode2.getDesc();

         if (StringUtil.isEmpty(firstDesc))
         {
            firstDesc = "";
         }

         if (StringUtil.isEmpty(secondDesc))
         {
            secondDesc = "";
         }

         int result = firstDesc.toUpperCase().compareTo(secondDesc.toUpperCase());

         if (this.ascending)
         {
            return result;
         }

         return result * -1;
      }
   }

}
