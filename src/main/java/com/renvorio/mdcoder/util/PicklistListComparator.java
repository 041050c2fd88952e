/*
 * Orders picklist entries for display by turning each one into a text key based on its type, then
 * comparing the keys without regard to case. Entity objects use last-name-first names and can put
 * the owner physician at the top. CPT and ICD9 use either the code or the description, as byNumber
 * selects, User uses its label, and any other object uses toString. Null keys count as empty text,
 * and the result is negated unless ascending is set.
 */
package com.renvorio.mdcoder.util;

import com.meltenix.mdchatter.dao.model.User;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Entity;
import com.zentedor.mdcoder.dao.model.ICD9;

import java.util.Comparator;

public class PicklistListComparator implements Comparator
{
   /**
    * When true, Entity entries that match the owner physician setting sort ahead of all others,
    * whatever the ascending flag says.
    */
   public boolean ownerFirst = false;
   public boolean ascending = false;
   public boolean byNumber = false;

   public PicklistListComparator(boolean ascending, boolean byNumber, boolean ownerFirst)
   {
      super();

      this.ownerFirst = ownerFirst;
      this.ascending = ascending;
      this.byNumber = byNumber;
   }

   @Override
   public int compare(Object c1, Object c2)
   {
      String firstDesc = null;
      String secondDesc = null;

      // The branch is chosen from c1 alone and c2 is cast to the same type, so both arguments must
      // share that type.
      if (c1 instanceof Entity)
      {
         Entity pickList1 = (Entity) c1;
         Entity pickList2 = (Entity) c2;

         firstDesc = pickList1.getLastNameFirstName();
         secondDesc = pickList2.getLastNameFirstName();

         // put the owner physician first

         if (this.ownerFirst)
         {
            // The setting is matched against the first-name-last-name form, while the sort key is
            // the last-name-first-name form. When both entries or neither entry match, the owner
            // check falls through to the normal name comparison.
            String meDesc = AppSingleton.getInstance().getSettingsManager().getOwnerPhysician();
            if (meDesc != null)
            {
               if (meDesc.equalsIgnoreCase(pickList1.getFirstNameLastName())
                     && !meDesc.equalsIgnoreCase(pickList2.getFirstNameLastName()))
               {
                  // This returns before the ascending flag is applied, so the owner stays first in
                  // either direction.
                  return -1;
               }

               if (meDesc.equalsIgnoreCase(pickList2.getFirstNameLastName())
                     && !meDesc.equalsIgnoreCase(pickList1.getFirstNameLastName()))
               {
                  return 1;
               }
            }
         }
      }

      else if (c1 instanceof CPT)
      {
         CPT pickList1 = (CPT) c1;
         CPT pickList2 = (CPT) c2;

         // compare by codes?
         if (this.byNumber)
         {
            firstDesc = pickList1.getNumber();
            secondDesc = pickList2.getNumber();
         }
         // compare by descriptions
         else
         {
            firstDesc = pickList1.getDesc();
            secondDesc = pickList2.getDesc();
         }
      }

      else if (c1 instanceof ICD9)
      {
         ICD9 pickList1 = (ICD9) c1;
         ICD9 pickList2 = (ICD9) c2;

         // compare by codes?
         if (this.byNumber)
         {
            firstDesc = pickList1.getNumber();
            secondDesc = pickList2.getNumber();
         }
         // compare by descriptions
         else
         {
            firstDesc = pickList1.getDesc();
            secondDesc = pickList2.getDesc();
         }
      }

      else if (c1 instanceof User)
      {
         User pickList1 = (User) c1;
         User pickList2 = (User) c2;

         firstDesc = pickList1.getLabel();
         secondDesc = pickList2.getLabel();
      }
      else
      {
         firstDesc = c1.toString();
         secondDesc = c2.toString();
      }

      if (firstDesc == null)
      {
         firstDesc = "";
      }

      if (secondDesc == null)
      {
         secondDesc = "";
      }

      // Upper-casing both keys makes "smith" and "Smith" compare equal, giving 0.
      int result = firstDesc.toUpperCase().compareTo(secondDesc.toUpperCase());

      if (this.ascending)
      {
         return result;
      }

      // For descending order the sign is flipped: "ADAMS" against "BAKER" gives a negative result,
      // which is returned as positive, so Baker comes first.
      return result * -1;
   }
}
