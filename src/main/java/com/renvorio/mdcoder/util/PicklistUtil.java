/*
 * Converts between the app's picklist model objects and the forms that UI fields and stored
 * records use. Semicolon-separated id strings are turned into description lists or text, and back,
 * by linear search over the supplied service-group or location vectors. Location, provider,
 * service-group and user vectors are wrapped into UdfField objects with one UdfValue per item.
 * Lookups by description or code read lists held by AppSingleton's picklist and code managers and
 * return the first match, and several getters fill an empty manager list with built-in defaults.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.model.CaseType;
import com.renvorio.mdcoder.dao.model.FollowUpCloneCodeSet;
import com.renvorio.mdcoder.dao.model.FollowUpCodeSet;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.OwnerPhysician;
import com.renvorio.mdcoder.dao.model.PosCode;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfValue;
import com.renvorio.mdcoder.ui.component.UdfField;
import com.meltenix.mdchatter.dao.model.User;
import com.zentedor.mdcoder.dao.model.Entity;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.dao.model.ServiceGroup;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class PicklistUtil
{
   /**
    * Default texts for the yes/no picklist when the manager supplies none; generateYesNo adds NO
    * before YES.
    */
   public static final String YES = "Yes";
   public static final String NO = "No";

   public static String RELATIONSHIP_PARENT = "Parent";
   public static String RELATIONSHIP_SPOUSE = "Spouse";
   public static String RELATIONSHIP_SIBLING = "Sibling";
   public static String RELATIONSHIP_CHILD = "Child";
   public static String RELATIONSHIP_OTHER = "Other";

   public static String MARITAL_STATUS_SINGLE = "Single";
   public static String MARITAL_STATUS_MARRIED = "Married";
   public static String MARITAL_STATUS_DIVORCED = "Divorced";
   public static String MARITAL_STATUS_WIDOWED = "Widowed";
   public static String MARITAL_STATUS_LEGALLY_SEPARATED = "Legally Separated";
   public static String MARITAL_STATUS_DOMESTIC_PARTNER = "Domestic Partner";
   public static String MARITAL_STATUS_UNKNOWN = "Unknown";

   public static String GENDER_MALE = "Male";
   public static String GENDER_FEMALE = "Female";
   public static String GENDER_UNSPECIFIED = "Unspecified";

   /**
    * Turns a key string such as "3; 7" into the descriptions of the locations with ids 3 and 7, in
    * key order. Ids and keys are compared after trimming, keys with no matching location are
    * skipped, and the first location with a given id wins. An empty key string gives an empty
    * vector.
    */
   public static BigVector convertLocationKeysToDescList(BigVector locations, String locationKeys)
   {
      BigVector showLocations = new BigVector();

      if (StringUtil.isEmpty(locationKeys) == false)
      {
         String[] locationSplit = locationKeys.split(";");

         for (int i = 0; i < locationSplit.length; i++)
         {
            String id = locationSplit[i];

            for (int j = 0; j < locations.size(); j++)
            {
               Location location = (Location) locations.get(j);
               if (location.getId().toString().trim().equals(id.trim()))
               {
                  showLocations.add(location.getDesc());
                  break;
               }
            }
         }
      }

      return showLocations;
   }

   /**
    * Builds a UdfField whose Udf holds one UdfValue per location, carrying only the location
    * description, in input order.
    */
   public static UdfField convertLocationsToUdfFieldWithValues(BigVector locations)
   {
      UdfField field = new UdfField();
      field.setUdf(new Udf());
      field.getUdf().setValues(new MDTVector());

      for (int i = 0; i < locations.size(); i++)
      {
         Location location = (Location) locations.get(i);

         UdfValue cvalue = new UdfValue();
         cvalue.setValue(location.getDesc());
         field.getUdf().getValues().add(cvalue);
      }

      return field;
   }

   public static UdfField convertProvidersToUdfFieldWithValues(BigVector providers)
   {
      UdfField field = new UdfField();
      field.setUdf(new Udf());
      field.getUdf().setValues(new MDTVector());

      for (int i = 0; i < providers.size(); i++)
      {
         // Each element must be an OwnerPhysician or the cast fails; the stored value is the
         // last-name-first-name text.
         Entity provider = (OwnerPhysician) providers.get(i);

         UdfValue cvalue = new UdfValue();
         cvalue.setValue(provider.getLastNameFirstName());
         field.getUdf().getValues().add(cvalue);
      }

      return field;
   }

   /**
    * Reverse of convertServiceGroupKeysToDescList. With groups (id 3, "Lab") and (id 7, "X-ray")
    * and descriptions ["X-ray", "Lab"], the result is "7;3". Descriptions with no trimmed match
    * add nothing, and keyCount keeps the separator between emitted keys only, so an empty or
    * unmatched input gives "".
    */
   public static String convertServiceGroupDescListToKeys(BigVector serviceGroups, BigVector descriptions)
   {
      String keys = "";
      int keyCount = 0;

      for (int i = 0; i < descriptions.size(); i++)
      {
         String desc = (String) descriptions.get(i);

         for (int j = 0; j < serviceGroups.size(); j++)
         {
            ServiceGroup serviceGroup = (ServiceGroup) serviceGroups.get(j);
            if (serviceGroup.getDesc().trim().equals(desc.trim()))
            {
               if (keyCount > 0)
               {
                  keys += ";";
               }

               keys += serviceGroup.getId().toString();
               keyCount++;
               break;
            }
         }
      }

      return keys;
   }

   public static BigVector convertServiceGroupKeysToDescList(BigVector serviceGroups, String serviceGroupKeys)
   {
      BigVector showServiceGroups = new BigVector();

      if (StringUtil.isEmpty(serviceGroupKeys) == false)
      {
         String[] serviceGroupSplit = serviceGroupKeys.split(";");

         for (int i = 0; i < serviceGroupSplit.length; i++)
         {
            String id = serviceGroupSplit[i];

            for (int j = 0; j < serviceGroups.size(); j++)
            {
               ServiceGroup serviceGroup = (ServiceGroup) serviceGroups.get(j);
               if (serviceGroup.getId().toString().trim().equals(id.trim()))
               {
                  showServiceGroups.add(serviceGroup.getDesc());
                  break;
               }
            }
         }
      }

      return showServiceGroups;
   }

   /**
    * Uses the same lookup as convertServiceGroupKeysToDescList but joins the results into one
    * string with "; ", so keys "3;7" give "Lab; X-ray". Unmatched keys add neither text nor a
    * separator.
    */
   public static String convertServiceGroupKeysToDescText(BigVector serviceGroups, String serviceGroupKeys)
   {
      String showServiceGroups = "";

      if (StringUtil.isEmpty(serviceGroupKeys) == false)
      {
         String[] serviceGroupSplit = serviceGroupKeys.split(";");
         int keyCount = 0;

         for (int i = 0; i < serviceGroupSplit.length; i++)
         {
            String id = serviceGroupSplit[i];

            for (int j = 0; j < serviceGroups.size(); j++)
            {
               ServiceGroup serviceGroup = (ServiceGroup) serviceGroups.get(j);
               if (serviceGroup.getId().toString().trim().equals(id.trim()))
               {
                  if (keyCount > 0)
                  {
                     showServiceGroups += "; ";
                  }

                  showServiceGroups += serviceGroup.getDesc();
                  keyCount++;
                  break;
               }
            }
         }
      }

      return showServiceGroups;
   }

   public static UdfField convertServiceGroupsToUdfFieldWithValues(BigVector serviceGroups)
   {
      UdfField field = new UdfField();
      field.setUdf(new Udf());
      field.getUdf().setValues(new MDTVector());

      for (int i = 0; i < serviceGroups.size(); i++)
      {
         ServiceGroup serviceGroup = (ServiceGroup) serviceGroups.get(i);

         UdfValue cvalue = new UdfValue();
         cvalue.setValue(serviceGroup.getDesc());
         field.getUdf().getValues().add(cvalue);
      }

      return field;
   }

   /**
    * Returns each user's id as text in list order, the same form that
    * convertUsersToUdfFieldWithValues stores as the value.
    */
   public static MDTVector convertUsersToStringIds(BigVector users)
   {
      MDTVector ids = new MDTVector();

      for (int i = 0; i < users.size(); i++)
      {
         User user = (User) users.get(i);
         ids.add(user.getId().toString());
      }

      return ids;
   }

   public static UdfField convertUsersToUdfFieldWithValues(BigVector users)
   {
      UdfField field = new UdfField();
      field.setUdf(new Udf());
      field.getUdf().setValues(new MDTVector());

      for (int i = 0; i < users.size(); i++)
      {
         User user = (User) users.get(i);

         UdfValue cvalue = new UdfValue();
         // The id is the stored value and the label is the shown description; the other UdfField
         // builders store only a description.
         cvalue.setValue(user.getId().toString());
         cvalue.setDescription(user.getLabel());
         field.getUdf().getValues().add(cvalue);
      }

      return field;
   }

   /**
    * Copies the arguments into a new vector in order; a call with no arguments gives an empty
    * vector.
    */
   public static BigVector generateOptions(String... options)
   {
      BigVector values = new BigVector();
      for (int i = 0; ((options.length > 0) && (i < options.length)); i++)
      {
         values.add(options[i]);
      }

      return values;
   }

   public static BigVector generateYesNo()
   {
      // The defaults are added to the list object the picklist manager returned, not to a copy
      // made here.
      BigVector list = AppSingleton.getInstance().getPicklistManager().getYesNo();

      if (list.isEmpty())
      {
         list.add(new String(NO));
         list.add(new String(YES));
      }

      return list;
   }

   /**
    * Never returns null: an empty or unknown description gives a new CaseType whose description is
    * "Not assigned".
    */
   public static CaseType getCaseType(String caseTypeDesc)
   {
      CaseType result = PicklistUtil.getCaseTypeForDesc(caseTypeDesc);
      if (result != null)
      {
         return result;
      }

      result = new CaseType();
      result.setDesc("Not assigned");

      return result;
   }

   /**
    * Returns the first case type whose description matches by StringUtil.isSame, or null when desc
    * is empty or nothing matches.
    */
   public static CaseType getCaseTypeForDesc(String desc)
   {
      if (StringUtil.isEmpty(desc))
         return null;

      BigVector caseTypes = AppSingleton.getInstance().getPicklistManager().getCaseType();

      for (int i = 0; i < caseTypes.size(); i++)
      {
         CaseType caseType = (CaseType) caseTypes.elementAt(i);
         if (StringUtil.isSame(caseType.getDesc(), desc))
            return caseType;
      }

      return null;
   }

   /**
    * Walks the clone code sets in list order and returns the first one that applies to posDesc and
    * contains codeKey. A set with an empty description applies to every place of service. For
    * posDesc "Office", a set described "Office" or one with no description can match, while a set
    * described "Hospital" is skipped. A null posDesc returns null at once.
    */
   public static FollowUpCloneCodeSet getFollowUpCloneCodeSetForPos(String posDesc, String codeKey)
   {
      if (posDesc == null)
         return null;

      ArrayList followUpCloneCodeSets = AppSingleton.getInstance().getCodeManager().getFollowUpCloneCodes();

      for (int i = 0; i < followUpCloneCodeSets.size(); i++)
      {
         FollowUpCloneCodeSet followUpCloneCodeSet = (FollowUpCloneCodeSet) followUpCloneCodeSets.get(i);

         if ((StringUtils.isEmpty(followUpCloneCodeSet.getDesc()) == false) && (followUpCloneCodeSet.getDesc().equals(posDesc) == false))
         {
            continue;
         }

         if (followUpCloneCodeSet.containsCode(codeKey))
         {
            return followUpCloneCodeSet;
         }
      }

      return null;
   }

   /**
    * Returns the first follow-up set whose description equals posDesc exactly, case included;
    * unlike the clone lookup, an empty description is not a wildcard here.
    */
   public static FollowUpCodeSet getFollowUpCodeSetForPos(String posDesc)
   {
      if (posDesc == null)
         return null;

      ArrayList followUpCodeSets = AppSingleton.getInstance().getCodeManager().getFollowUpCodes();

      for (int i = 0; i < followUpCodeSets.size(); i++)
      {
         FollowUpCodeSet followUpCodeSet = (FollowUpCodeSet) followUpCodeSets.get(i);

         if (followUpCodeSet.getDesc().equals(posDesc) == false)
         {
            continue;
         }

         return followUpCodeSet;
      }

      return null;
   }

   /**
    * Same fallback as generateYesNo: an empty manager list gets Male, Female and Unspecified, in
    * that order.
    */
   public static BigVector getGenderList()
   {
      BigVector genderList = AppSingleton.getInstance().getPicklistManager().getGenderList();

      if (genderList.isEmpty())
      {
         genderList.add(GENDER_MALE);
         genderList.add(GENDER_FEMALE);
         genderList.add(GENDER_UNSPECIFIED);
      }

      return genderList;
   }

   /**
    * Like getCaseType, this substitutes a new "Not assigned" Location when nothing matches, so
    * callers always get an object.
    */
   public static Location getLocation(String locationDesc)
   {
      Location result = PicklistUtil.getLocationForDesc(locationDesc);
      if (result != null)
      {
         return result;
      }

      result = new Location();
      result.setDesc("Not assigned");
      return result;
   }

   public static Location getLocationForDesc(String desc)
   {
      if (StringUtil.isEmpty(desc))
         return null;

      BigVector locations = AppSingleton.getInstance().getPicklistManager().getLocations();

      for (int i = 0; i < locations.size(); i++)
      {
         Location location = (Location) locations.elementAt(i);
         if (StringUtil.isSame(location.getDesc(), desc))
            return location;
      }

      return null;
   }

   public static BigVector getMaritalStatus()
   {
      // An empty list is filled with the seven built-in statuses, Single through Unknown, in
      // declared order.
      BigVector maritalStatuses = AppSingleton.getInstance().getPicklistManager().getMaritalStatus();

      if (maritalStatuses.isEmpty())
      {
         maritalStatuses.add(MARITAL_STATUS_SINGLE);
         maritalStatuses.add(MARITAL_STATUS_MARRIED);
         maritalStatuses.add(MARITAL_STATUS_DIVORCED);
         maritalStatuses.add(MARITAL_STATUS_WIDOWED);
         maritalStatuses.add(MARITAL_STATUS_LEGALLY_SEPARATED);
         maritalStatuses.add(MARITAL_STATUS_DOMESTIC_PARTNER);
         maritalStatuses.add(MARITAL_STATUS_UNKNOWN);
      }

      return maritalStatuses;
   }

   /**
    * Unlike getPosCodeForCode this never returns null: with no match it returns the fixed text
    * "Other Place of Service".
    */
   public static String getPosCodeDesc(String code)
   {
      ArrayList posCodes = AppSingleton.getInstance().getPicklistManager().getPosCodes();

      for (int i = 0; i < posCodes.size(); i++)
      {
         PosCode posCode = (PosCode) posCodes.get(i);
         if (StringUtil.isSame(posCode.getCode(), code))
         {
            return posCode.getDesc();
         }
      }

      return "Other Place of Service";
   }

   public static PosCode getPosCodeForCode(String code)
   {
      if (StringUtil.isEmpty(code))
         return null;

      BigVector posCodes = AppSingleton.getInstance().getPicklistManager().getPosCodes();

      for (int i = 0; i < posCodes.size(); i++)
      {
         PosCode posCode = (PosCode) posCodes.elementAt(i);
         if (StringUtil.isSame(posCode.getCode(), code))
            return posCode;
      }

      return null;
   }

   public static PosCode getPosCodeForDesc(String desc)
   {
      if (StringUtil.isEmpty(desc))
         return null;

      BigVector posCodes = AppSingleton.getInstance().getPicklistManager().getPosCodes();

      for (int i = 0; i < posCodes.size(); i++)
      {
         PosCode posCode = (PosCode) posCodes.elementAt(i);
         if (StringUtil.isSame(posCode.getDesc(), desc))
            return posCode;
      }

      return null;
   }

   public static BigVector getRelationshipMin()
   {
      BigVector relationships = AppSingleton.getInstance().getPicklistManager().getRelationshipMin();

      if (relationships.isEmpty())
      {
         relationships.add(RELATIONSHIP_PARENT);
         relationships.add(RELATIONSHIP_SPOUSE);
         relationships.add(RELATIONSHIP_SIBLING);
         relationships.add(RELATIONSHIP_CHILD);
         relationships.add(RELATIONSHIP_OTHER);
      }

      return relationships;
   }

   /**
    * Gives the first character of the value in upper case, for use as a one-letter sort key:
    * "apple" gives "A". An empty value is first replaced by a single space so that substring(0, 1)
    * has a character to take.
    */
   public static String getSortFieldValue(UdfValue picklist)
   {
      String desc = picklist.getValue();

      if (StringUtil.isEmpty(desc))
      {
         desc = " ";
      }

      desc = desc.substring(0, 1).toUpperCase();

      if (StringUtil.isEmpty(desc))
      {
         desc = " ";
      }

      return desc;
   }

   /**
    * Compares trimmed descriptions without regard to case, so an entity "Smith " counts as present
    * when the list holds "smith". A null or empty list gives false.
    */
   public static boolean hasEntity(BigVector entities, Entity entity)
   {
      if (entities != null && entities.isEmpty() == false)
      {
         for (int i = 0; i < entities.size(); i++)
         {
            Entity e = (Entity) entities.get(i);

            if (e.getDesc().trim().equalsIgnoreCase(entity.getDesc().trim()))
            {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * True when any entry's description is "Not assigned", in any case, which is the placeholder
    * text used by getCaseType and getLocation.
    */
   public static boolean hasNotAssigned(BigVector picklists)
   {
      for (int i = 0; i < picklists.size(); i++)
      {
         Picklist picklist = (Picklist) picklists.elementAt(i);
         if (picklist.getDesc().equalsIgnoreCase("Not assigned"))
            return true;
      }

      return false;
   }
}
