/*
 * Hands out primary keys for new patients, cases, visits and charges from per-type pools held by
 * the app's PrimaryKeyPoolManager. It also maps the object-type names to integer codes and back. A
 * key is drawn only when the object's id is null or negative. Each draw is followed by savePools,
 * so the pool state is stored before the key is returned.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.PrimaryKeyPoolManager;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;

public class PrimaryKeyPoolUtil
{
   // object type names
   public static final String PATIENT = "patient";
   /**
    * Lower-case names that mapObjectType and mapStringType pair with the integer codes below.
    */
   public static final String CASE = "case";
   public static final String VISIT = "visit";
   public static final String CHARGE = "charge";
   public static final String UNDEFINED = "undefined";

   public static final int PATIENT_OBJECT_TYPE = 1;
   public static final int CASE_OBJECT_TYPE = 2;
   public static final int VISIT_OBJECT_TYPE = 3;
   public static final int CHARGE_OBJECT_TYPE = 4;
   /**
    * Zero is the code for any name that mapObjectType does not match.
    */
   public static final int UNDEFINED_OBJECT_TYPE = 0;

   public static final Long THRESHOLD = Long.valueOf(50);
   public static final Long INCREMENT = Long.valueOf(1);
   public static final Long CHARGE_THRESHOLD = Long.valueOf(10);

   // generate visit / case / patient / charge id/pk for newly created objects
   public static Long getPrimaryKey(Object newObject)
   {
      // Returns null when the object already has a non-negative id, when the pool gives no key, or
      // when the object is none of the four types. A null result therefore means no new key was
      // issued.
      if (newObject instanceof Patient)
      {
         Patient patient = (Patient) newObject;
         if ((patient.getPatientId() == null) || (patient.getPatientId().longValue() < 0))
         {
            PrimaryKeyPoolManager pkManager = AppSingleton.getInstance().getPrimaryKeyPoolManager();
            Long newId = pkManager.getPatientPkPool().getNextKey();
            // The save runs right after the draw and before the null check, so the pool is stored
            // even when no key came back.
            pkManager.savePools();
            if (newId != null)
            {
               return newId;
            }
         }
      }

      else if (newObject instanceof Case)
      {
         Case newCase = (Case) newObject;
         if ((newCase.getCaseId() == null) || (newCase.getCaseId().longValue() < 0))
         {
            PrimaryKeyPoolManager pkManager = AppSingleton.getInstance().getPrimaryKeyPoolManager();
            Long newId = pkManager.getCasePkPool().getNextKey();
            pkManager.savePools();
            if (newId != null)
            {
               return newId;
            }
         }
      }

      else if (newObject instanceof Visit)
      {
         Visit newVisit = (Visit) newObject;
         // New visit, see if we need to grab a new visitId
         if ((newVisit.getVisitId() == null) || (newVisit.getVisitId() < 0))
         {
            PrimaryKeyPoolManager pkManager = AppSingleton.getInstance().getPrimaryKeyPoolManager();
            Long newId = pkManager.getVisitPkPool().getNextKey();
            pkManager.savePools();
            if (newId != null)
            {
               return newId;
            }
         }
      }

      else if (newObject instanceof Charge)
      {
         Charge newCharge = (Charge) newObject;
         if ((newCharge.getChargeId() == null) || (newCharge.getChargeId() < 0))
         {
            PrimaryKeyPoolManager pkManager = AppSingleton.getInstance().getPrimaryKeyPoolManager();
            Long newId = pkManager.getChargePkPool().getNextKey();
            pkManager.savePools();
            if (newId != null)
            {
               return newId;
            }
         }
      }

      return null;
   }

   // get object type based on string representation of a constant
   public static int mapObjectType(String objectTypeString)
   {
      // mapObjectType and mapStringType are inverses for the four known types: "visit" gives 3 and
      // 3 gives "visit". Any other text gives 0.
      if (StringUtil.equalToIgnoreCase(objectTypeString, PATIENT))
      {
         return PATIENT_OBJECT_TYPE;
      }
      else if (StringUtil.equalToIgnoreCase(objectTypeString, CASE))
      {
         return CASE_OBJECT_TYPE;
      }
      else if (StringUtil.equalToIgnoreCase(objectTypeString, VISIT))
      {
         return VISIT_OBJECT_TYPE;
      }
      else if (StringUtil.equalToIgnoreCase(objectTypeString, CHARGE))
      {
         return CHARGE_OBJECT_TYPE;
      }

      return UNDEFINED_OBJECT_TYPE;
   }

   public static String mapStringType(int objectTypeInt)
   {
      // Any code outside 1 to 4, including 0, maps to "undefined".
      switch (objectTypeInt)
      {
         case PATIENT_OBJECT_TYPE:
            return PATIENT;
         case CASE_OBJECT_TYPE:
            return CASE;
         case VISIT_OBJECT_TYPE:
            return VISIT;
         case CHARGE_OBJECT_TYPE:
            return CHARGE;
         default:
            return UNDEFINED;
      }
   }
}
