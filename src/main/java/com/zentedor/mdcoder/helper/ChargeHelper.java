/*
 * Sends charge, favorite-code, specialty and drilldown requests through RpcDispatch, and turns
 * drilldown replies into sorted CodeListItem lists. Every request names this object as its
 * callback, so replies come back through rpcResultCallback. That method first passes each reply to
 * the callback given at construction, then, on failure, moves the shared LoginHelper to server
 * error and then to logged out. Most requests take their session from that same callback;
 * soft-deleted charges use the LoginHelper session instead. Soft-deleted charge keys make a round
 * trip: queued Long keys go out as strings, and the keys echoed back in ObjectIds are parsed to
 * Long and unqueued.
 */
package com.zentedor.mdcoder.helper;

import android.content.Context;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.sync.ModelBindUtil;
import com.renvorio.mdcoder.util.ChargeUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.CodeListItem;
import com.zentedor.mdcoder.dao.model.Drilldown;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.net.RpcDispatch;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.net.RpcResultCallback;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.TextUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ChargeHelper implements RpcResultCallback
{
	/**
	 * Receives every reply first and supplies the session string for outgoing requests. It must be
	 * non-null before any request is built or any reply arrives, since both paths call it
	 * directly.
	 */
	public RpcResultCallback	resultCallback	= null;
	/**
	 * Shared login state machine. Any failed reply sets it to server error and then logged out,
	 * and it supplies the session for soft-deleted charge uploads.
	 */
	public LoginHelper			loginHelper		= null;
	
	public ChargeHelper( Context context, RpcResultCallback resultCallback, LoginHelper loginHelperInstance )
	{
		this.resultCallback = resultCallback;
		loginHelper = loginHelperInstance;
	}
	
	/**
	 * Builds a Drilldown from a reply map: the Codes vector becomes a sorted item list, and
	 * ParentId and SearchType are copied as strings. A missing Codes entry gives an empty list,
	 * and a value of another type throws ClassCastException.
	 */
	public Drilldown convertToDrilldown( Map dictionary )
	{
		Drilldown drilldown = new Drilldown();
		Vector data = ( Vector ) dictionary.get( "Codes" );
		BigVector results = extractDrilldownData( data );
		drilldown.setCodes( results );
		drilldown.setParentId( ( String ) dictionary.get( "ParentId" ) );
		drilldown.setSearchType( ( String ) dictionary.get( "SearchType" ) );
		return drilldown;
	}
	
	/**
	 * Turns each HashMap element into a CodeListItem, reading Type, Description, Number, Key,
	 * TFRvu and TNFRvu; elements of any other type are skipped. With null data the result is empty
	 * and no sort runs.
	 */
	public BigVector extractDrilldownData( Vector data )
	{
		BigVector results = new BigVector();
		CodeListItem item = null;
		HashMap subDictionary = null;
		
		if ( data != null )
		{
			for ( int index = 0; index < data.size(); index++ )
			{
				Object obj = data.elementAt( index );
				if ( obj instanceof HashMap )
				{
					subDictionary = ( HashMap ) obj;
					item = new CodeListItem();
					item.setType( ( String ) subDictionary.get( "Type" ) );
					item.setDesc( ( String ) subDictionary.get( "Description" ) );
					item.setNumber( ( String ) subDictionary.get( "Number" ) );
					item.setKey( ( String ) subDictionary.get( "Key" ) );
					item.setTransFacRvu( ( String ) subDictionary.get( "TFRvu" ) );
					item.setTransNonFacRvu( ( String ) subDictionary.get( "TNFRvu" ) );
					results.addElement( item );
				}
			}
			// Orders the collected items with the comparator below, so numbered codes lead.
			// Numbers compare as text, so "100" sorts before "99".
			results.sortTheList( new CodeListItemComparator() );
		}
		
		return results;
	}
	
	/**
	 * Requests the staged CPT4FAV favorites, passing the tag both as a parameter and as the
	 * request key; the reply comes back through rpcResultCallback.
	 */
	public void getCPTFavoriteCodes()
	{
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( "CPT4FAV" );
			params.addElement( "number" );
			RpcDispatch.SendRequest( "getStagedFavorites", "CPT4FAV", params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Sends one map of SearchType, Id, ParentId and LocationName with no key name. Each value goes
	 * through StringUtil.nonNull before the put, because Hashtable throws NullPointerException on
	 * a null value.
	 */
	public void getDrilldownForSecialty( String searchType, String id, String parentId, String locationName )
	{
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			Hashtable dictionary = new Hashtable();
			dictionary.put( "SearchType", StringUtil.nonNull( searchType ) );
			dictionary.put( "Id", StringUtil.nonNull( id ) );
			dictionary.put( "ParentId", StringUtil.nonNull( parentId ) );
			dictionary.put( "LocationName", StringUtil.nonNull( locationName ) );
			params.addElement( dictionary );
			RpcDispatch.SendRequest( "getDrilldownForSpecialtyForCriteria", params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Same request shape as the CPT call, for the ICD9CMFAV list.
	 */
	public void getICD9FavoriteCodes()
	{
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( "ICD9CMFAV" );
			params.addElement( "number" );
			RpcDispatch.SendRequest( "getStagedFavorites", "ICD9CMFAV", params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Same request shape again, for the MODIFIERFAV list.
	 */
	public void getModifierFavoriteCodes()
	{
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( "MODIFIERFAV" );
			params.addElement( "number" );
			RpcDispatch.SendRequest( "getStagedFavorites", "MODIFIERFAV", params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Delegates to the constructor's callback rather than to LoginHelper, so the session used by
	 * most requests depends on that callback.
	 */
	@Override
	public String getSession()
	{
		return resultCallback.getSession();
	}
	
	/**
	 * Only the session is sent, and the key name is null.
	 */
	public void getSpecialties()
	{
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			RpcDispatch.SendRequest( "getSpecialties", null, params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Forwards every reply to the outer callback before acting on it, so that callback sees the
	 * reply before the login is marked failed. If that callback throws, none of the state changes
	 * or unqueueing below happen. A failure sets server error and then logged out, which leaves
	 * the state logged out after two broadcasts.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void rpcResultCallback( String methodCalled, String keyName, RpcErrorStatus errorStatus, Map dictionary )
		throws Exception
	{
		resultCallback.rpcResultCallback( methodCalled, keyName, errorStatus, dictionary );
		if( !errorStatus.isSuccess() )
		{
			loginHelper.setServerError();
			loginHelper.setLoggedOut();
		}
		else
		{
			// On success, only the soft-delete reply is handled here. Each string in ObjectIds is
			// parsed to a Long, non-string entries are skipped, and a non-numeric string throws
			// NumberFormatException. Example: ObjectIds ["12", "40"] becomes keys 12 and 40, the
			// same values sendSoftDeletedCharges turned into strings.
			if( methodCalled.equals( "saveOrUpdateSoftDeletedObjectsByKeys" ) )
			{
				Vector keys = ( Vector ) dictionary.get( "ObjectIds" );
				BigVector keysCopy = new BigVector();
				for( int index = 0; index < keys.size(); index++ )
				{
					Object key = keys.elementAt( index );
					if( key instanceof String )
					{
						keysCopy.addElement( new Long( Long.parseLong( ( String ) key ) ) );
					}
				}
				ChargeUtil.unqueueSoftDeletedChargeKeys( keysCopy );
			}
		}
	}
	
	/**
	 * Serializes each non-null CPT as a Hashtable of Desc, Number and Id, each passed through
	 * TextUtil.NullBlank. Null entries are skipped, and a non-CPT element throws
	 * ClassCastException. The list goes to saveOrUpdateCodes with CPT4FAV as both list tag and
	 * key; an empty input still sends a request with an empty list.
	 */
	public void saveAddedCPTFavoriteCodes( BigVector favoriteCodes )
	{
		String desc = null;
		String number = null;
		String id = null;
		CPT cptModel = null;
		Hashtable subDictionary = null;
		Vector items = new Vector();
		
		for( int index = 0; index < favoriteCodes.size(); index++ )
		{
			cptModel = ( CPT ) favoriteCodes.elementAt( index );
			
			if( cptModel != null )
			{
				subDictionary = new Hashtable();
				desc = TextUtil.NullBlank( cptModel.getDesc() );
				subDictionary.put( "Desc", desc );
				number = TextUtil.NullBlank( cptModel.getNumber() );
				subDictionary.put( "Number", number );
				id = TextUtil.NullBlank( cptModel.getId() );
				subDictionary.put( "Id", id );
				items.addElement( subDictionary );
			}
		}
		
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( items );
			params.addElement( "CPT4FAV" );
			RpcDispatch.SendRequest( "saveOrUpdateCodes", "CPT4FAV", params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Same as the CPT version, but elements are cast to ICD9 and the list tag and key are
	 * ICD9CMFAV.
	 */
	public void saveAddedICD9FavoriteCodes( BigVector favoriteCodes )
	{
		String desc = null;
		String number = null;
		String id = null;
		ICD9 icd9Model = null;
		Hashtable subDictionary = null;
		Vector items = new Vector();
		
		for( int index = 0; index < favoriteCodes.size(); index++ )
		{
			icd9Model = ( ICD9 ) favoriteCodes.elementAt( index );
			
			if( icd9Model != null )
			{
				subDictionary = new Hashtable();
				desc = TextUtil.NullBlank( icd9Model.getDesc() );
				subDictionary.put( "Desc", desc );
				number = TextUtil.NullBlank( icd9Model.getNumber() );
				subDictionary.put( "Number", number );
				id = TextUtil.NullBlank( icd9Model.getId() );
				subDictionary.put( "Id", id );
				items.addElement( subDictionary );
			}
		}
		
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( items );
			params.addElement( "ICD9CMFAV" );
			RpcDispatch.SendRequest( "saveOrUpdateCodes", "ICD9CMFAV", params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Same as the CPT version, but elements are cast to Modifier and the list tag and key are
	 * MODIFIERFAV.
	 */
	public void saveAddedModifierFavoriteCodes( BigVector favoriteCodes )
	{
		String desc = null;
		String number = null;
		String id = null;
		Modifier modifierModel = null;
		Hashtable subDictionary = null;
		Vector items = new Vector();
		
		for( int index = 0; index < favoriteCodes.size(); index++ )
		{
			modifierModel = ( Modifier ) favoriteCodes.elementAt( index );
			
			if( modifierModel != null )
			{
				subDictionary = new Hashtable();
				desc = TextUtil.NullBlank( modifierModel.getDesc() );
				subDictionary.put( "Desc", desc );
				number = TextUtil.NullBlank( modifierModel.getNumber() );
				subDictionary.put( "Number", number );
				id = TextUtil.NullBlank( modifierModel.getId() );
				subDictionary.put( "Id", id );
				items.addElement( subDictionary );
			}
		}
		
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( items );
			params.addElement( "MODIFIERFAV" );
			RpcDispatch.SendRequest( "saveOrUpdateCodes", "MODIFIERFAV", params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Does nothing for an empty list. Each Charge is bound to a Hashtable by ModelBindUtil and
	 * tagged SubmitOnSync "True" or "False" according to isSubmitted. The batch goes to
	 * saveOrUpdateCharges through the SendRequest form that takes an extra boolean, here false.
	 */
	public void saveChargesToServer( BigVector chargesToUpload, boolean isSubmitted )
	{
		if( chargesToUpload.size() > 0 )
		{
			Vector params = new Vector();
			Charge charge = null;
			Vector items = new Vector();
			
			for( int index = 0; index < chargesToUpload.size(); index++ )
			{
				charge = ( Charge ) chargesToUpload.elementAt( index );
				Hashtable chargeDic = ModelBindUtil.bindChargeToHashtable( charge );
				if( !isSubmitted )
				{
					String submit = "False";
					chargeDic.put( "SubmitOnSync", submit );
				}
				else
				{
					String submit = "True";
					chargeDic.put( "SubmitOnSync", submit );
				}
				items.addElement( chargeDic );
			}
			
			try
			{
				params.addElement( getSession() );
				params.addElement( items );
				String key = null;
				// The key mirrors the per-charge flag, so a batch is never mixed: isSubmitted true
				// gives key SUBMIT and every charge SubmitOnSync "True".
				key = isSubmitted ? "SUBMIT" : "DRAFT";
				RpcDispatch.SendRequest( "saveOrUpdateCharges", key, params, this, false );
			}
			catch( Exception e )
			{
			}
		}
	}
	
	/**
	 * Builds the same batch as saveChargesToServer but sends it through SendRequestAndWait. There
	 * is no empty check, so an empty MDTVector still sends a request with an empty list.
	 */
	public void saveOrUpdateChargesToServerAndWait( MDTVector chargesToUpload, boolean isSubmitted )
	{
		Charge charge = null;
		Vector items = new Vector();
		
		for( int index = 0; index < chargesToUpload.size(); index++ )
		{
			charge = ( Charge ) chargesToUpload.get( index );
			Hashtable chargeDic = ModelBindUtil.bindChargeToHashtable( charge );
			if( !isSubmitted )
			{
				String submit = "False";
				chargeDic.put( "SubmitOnSync", submit );
			}
			else
			{
				String submit = "True";
				chargeDic.put( "SubmitOnSync", submit );
			}
			items.addElement( chargeDic );
		}
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( items );
			String key = null;
			key = isSubmitted ? "SUBMIT" : "DRAFT";
			RpcDispatch.SendRequestAndWait( "saveOrUpdateCharges", key, params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Builds the same item maps as saveAddedCPTFavoriteCodes but sends them to
	 * saveOrUpdateRemovedCodes.
	 */
	public void saveRemovedCPTFavoriteCodes( BigVector favoriteCodes )
	{
		String desc = null;
		String number = null;
		String id = null;
		CPT cptModel = null;
		Hashtable subDictionary = null;
		Vector items = new Vector();
		
		for( int index = 0; index < favoriteCodes.size(); index++ )
		{
			cptModel = ( CPT ) favoriteCodes.elementAt( index );
			
			if( cptModel != null )
			{
				subDictionary = new Hashtable();
				desc = TextUtil.NullBlank( cptModel.getDesc() );
				subDictionary.put( "Desc", desc );
				number = TextUtil.NullBlank( cptModel.getNumber() );
				subDictionary.put( "Number", number );
				id = TextUtil.NullBlank( cptModel.getId() );
				subDictionary.put( "Id", id );
				items.addElement( subDictionary );
			}
		}
		
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( items );
			params.addElement( "CPT4FAV" );
			RpcDispatch.SendRequest( "saveOrUpdateRemovedCodes", "CPT4FAV", params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Builds the ICD9 item maps as the added-codes version does, but sends them to
	 * saveOrUpdateRemovedCodes under ICD9CMFAV.
	 */
	public void saveRemovedICD9FavoriteCodes( BigVector favoriteCodes )
	{
		String desc = null;
		String number = null;
		String id = null;
		ICD9 icd9Model = null;
		Hashtable subDictionary = null;
		Vector items = new Vector();
		
		for( int index = 0; index < favoriteCodes.size(); index++ )
		{
			icd9Model = ( ICD9 ) favoriteCodes.elementAt( index );
			
			if( icd9Model != null )
			{
				subDictionary = new Hashtable();
				desc = TextUtil.NullBlank( icd9Model.getDesc() );
				subDictionary.put( "Desc", desc );
				number = TextUtil.NullBlank( icd9Model.getNumber() );
				subDictionary.put( "Number", number );
				id = TextUtil.NullBlank( icd9Model.getId() );
				subDictionary.put( "Id", id );
				items.addElement( subDictionary );
			}
		}
		
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( items );
			params.addElement( "ICD9CMFAV" );
			RpcDispatch.SendRequest( "saveOrUpdateRemovedCodes", "ICD9CMFAV", params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Builds the Modifier item maps as the added-codes version does, but sends them to
	 * saveOrUpdateRemovedCodes under MODIFIERFAV.
	 */
	public void saveRemovedModifierFavoriteCodes( BigVector favoriteCodes )
	{
		String desc = null;
		String number = null;
		String id = null;
		Modifier modifierModel = null;
		Hashtable subDictionary = null;
		Vector items = new Vector();
		
		for( int index = 0; index < favoriteCodes.size(); index++ )
		{
			modifierModel = ( Modifier ) favoriteCodes.elementAt( index );
			
			if( modifierModel != null )
			{
				subDictionary = new Hashtable();
				desc = TextUtil.NullBlank( modifierModel.getDesc() );
				subDictionary.put( "Desc", desc );
				number = TextUtil.NullBlank( modifierModel.getNumber() );
				subDictionary.put( "Number", number );
				id = TextUtil.NullBlank( modifierModel.getId() );
				subDictionary.put( "Id", id );
				items.addElement( subDictionary );
			}
		}
		
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( items );
			params.addElement( "MODIFIERFAV" );
			RpcDispatch.SendRequest( "saveOrUpdateRemovedCodes", "MODIFIERFAV", params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Sends the session and the given value unchanged, with no key name.
	 */
	public void saveSpecialty( String value )
	{
		try
		{
			Vector params = new Vector();
			params.addElement( getSession() );
			params.addElement( value );
			RpcDispatch.SendRequest( "saveSpecialty", null, params, this );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Sends the queued soft-deleted charge keys with object type CHARGE; nothing is sent when the
	 * queue is empty. The queue is not cleared here, because rpcResultCallback unqueues the keys
	 * the server returns. Each element is cast to Long outside the try, so another type throws
	 * ClassCastException to the caller.
	 */
	public void sendSoftDeletedCharges()
	{
		BigVector chargeKeys = ChargeUtil.getSoftDeletedChargeKeys();
		
		if( !chargeKeys.isEmpty() )
		{
			Vector keysCopy = new Vector();
			for( int index = 0; index < chargeKeys.size(); index++ )
			{
				Object key = chargeKeys.elementAt( index );
				keysCopy.addElement( ( ( Long )key ).toString() );
			}
			
			try
			{
				Vector params = new Vector();
				// Uses the LoginHelper session, unlike the other requests, which take it from the
				// constructor's callback.
				params.addElement( loginHelper.getSession() );
				params.addElement( keysCopy );
				params.addElement( "CHARGE" );
				RpcDispatch.SendRequest( "saveOrUpdateSoftDeletedObjectsByKeys", params, this );
			}
			catch( Exception e )
			{
			}
		}
	}
	
	/**
	 * Items with a number come first, ordered by number. Items without a number follow, ordered
	 * by description, with a missing description last.
	 */
	public class CodeListItemComparator implements Comparator
	{
		@Override
		public int compare( Object object1, Object object2 )
		{
			CodeListItem tempCode1 = ( CodeListItem ) object1;
			CodeListItem tempCode2 = ( CodeListItem ) object2;
			// If either item has a number, the numbers decide and a null number goes last.
			// Descriptions are compared only when both numbers are null. Example: 99213 against no
			// number returns -1, which places the numbered item first.
			if( tempCode1.getNumber() != null || tempCode2.getNumber() != null )
				return compareText( tempCode1.getNumber(), tempCode2.getNumber() );
			else
				return compareText( tempCode1.getDesc(), tempCode2.getDesc() );
		}
		
		/**
		 * Null sorts after any text, and two nulls are equal. Otherwise this is plain
		 * String.compareTo, which is case-sensitive, so "Z" sorts before "a".
		 */
		private int compareText( String text1, String text2 )
		{
			if( text1 == null )
				return text2 == null ? 0 : 1;
			if( text2 == null )
				return -1;
			return text1.compareTo( text2 );
		}
	}
	
}
