/*
 * Tracks login state in static fields shared by every instance, and sends account and session
 * requests through RpcDispatch with itself as the callback. Each request clears the stored error
 * status. rpcResultCallback then stores the reply's status, moves the state machine, and forwards
 * the reply to an optional outer callback. Every state change goes through a setter that
 * broadcasts an Intent carrying the new state. isComplete lets a caller poll for a reply, locking
 * on the shared session object that the callback also locks.
 */
package com.zentedor.mdcoder.helper;

import android.content.Context;
import android.content.Intent;

import com.renvorio.mdcoder.util.AppSingleton;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.LoginSession;
import com.zentedor.mdcoder.net.RpcDispatch;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.net.RpcResultCallback;
import com.zentedor.mdcoder.util.TextUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class LoginHelper implements RpcResultCallback
{
	
	/**
	 * Intent action for state broadcasts; the "loginState" extra carries one of the STATE_ values.
	 */
	public static String RPC_NOTIFICATION = "com.renvorio.mdcoder.sync.intent.RPC_NOTIFICATION";
	public static final int STATE_LOGGED_OUT = 0;
	public static final int STATE_LOGGING_IN = 1;
	public static final int STATE_LOGGED_IN = 2;
	public static final int STATE_LOGGING_OUT = 3;
	public static final int STATE_SERVER_ERROR = 4;
	public static final int STATE_SYNCHRONIZING = 5;
	/**
	 * Static, so every LoginHelper instance reads and writes one shared state; it starts logged
	 * out.
	 */
	public static int loginState = STATE_LOGGED_OUT;
	/**
	 * Status of the last reply. It is null while a request is pending and is set by
	 * rpcResultCallback.
	 */
	public static RpcErrorStatus m_errorStatus = null;
	/**
	 * Holds the session string, and is also the lock used for reading m_errorStatus and for the
	 * write in rpcResultCallback.
	 */
	public static LoginSession	m_daoLoginSession	= new LoginSession();

	/**
	 * Optional; when set through setRpcResultCallback, it receives every reply after the state
	 * update.
	 */
	public RpcResultCallback   resultCallback = null;
	public Context context = null;
	
	public LoginHelper( Context ctx )
	{
		context = ctx;
	}
	
	/**
	 * Sends the stored username with the old and new passwords; the login state is not changed.
	 */
	public void executeChangePassword( String oldPass, String newPass )
	{
		Vector params = new Vector();
		Hashtable dictionary = new Hashtable();
		dictionary.put( "username", AppSingleton.getInstance().getSettingsManager().getSettings().m_username );
		dictionary.put( "password", oldPass );
		dictionary.put( "newPassword", newPass );
		params.addElement( dictionary );
		m_errorStatus = null;
		RpcDispatch.SendRequest( "saveNewPassword", params, this );
	}
	
	/**
	 * Ignored unless logged out, so a call while logging in or logged in sends nothing. The
	 * request carries the last sync time and device token, each through TextUtil.NullBlank, and
	 * asks for token use. The state becomes logging in only after the request is handed to
	 * RpcDispatch.
	 */
	public void executeLogin( String username, String password )
	{
		if ( isLoggedOut() )
		{
			Vector params = new Vector();
			Hashtable dictionary = new Hashtable();
			dictionary.put( "username", username );
			dictionary.put( "password", password );
			dictionary.put( "remoteDeviceLastSyncTimeStamp", TextUtil.NullBlank( AppSingleton.getInstance().getSettingsManager().getLastSyncTime() ) );
			dictionary.put( "tokenEnabled", "true" );
			dictionary.put( "remoteDeviceUniqueToken", TextUtil.NullBlank( AppSingleton.getInstance().getSettingsManager().getDeviceUniqueToken() ) );
			AppSingleton.getInstance().getSettingsManager();
			params.addElement( dictionary );
			m_errorStatus = null;
			RpcDispatch.SendRequest( "getLoginSession2", params, this );
			setLogginIn();
		}
	}
	
	/**
	 * Acts only when logged in, and moves the state to logging out first. With no session, no
	 * request is sent and the state stays logging out; otherwise the destroyLoginSession reply
	 * sets logged out.
	 */
	public void executeLogout() throws Exception
	{
		if ( isLoggedIn() )
		{
			setLogginOut();
			String session = getSession();
			
			if ( session != null )
			{
				Vector params = new Vector();
				params.addElement( session );
				m_errorStatus = null;
				RpcDispatch.SendRequest( "destroyLoginSession", params, this );
			}
		}
	}
	
	@Override
	public String getSession()
	{
		return m_daoLoginSession.getSession();
	}
	
	/**
	 * True once a reply has been stored with a valid status. It is false while a request is
	 * pending, because each request resets the status to null.
	 */
	public boolean isComplete()
	{
		synchronized ( m_daoLoginSession )
		{
			return m_errorStatus != null && m_errorStatus.isValid();
		}
	}
	
	public boolean isConnected()
	{
		return ( isLoggedIn() || isSynchronizing() ) && !isServerError();
	}

	public boolean isLoggedIn()
	{
		return loginState == STATE_LOGGED_IN;
	}

	public boolean isLoggedOut()
	{
		return loginState == STATE_LOGGED_OUT;
	}
	
	public boolean isLogginIn()
	{
		return loginState == STATE_LOGGING_IN;
	}
	
	public boolean isLogginOut()
	{
		return loginState == STATE_LOGGING_OUT;
	}
	
	public boolean isServerError()
	{
		return loginState == STATE_SERVER_ERROR;
	}
	
	public boolean isSynchronizing()
	{
		return loginState == STATE_SYNCHRONIZING;
	}
	
	/**
	 * Broadcasts the current state through the context. Each setter calls this, so every
	 * transition produces one broadcast.
	 */
	public void notifyCurrentState()
	{
		Intent intent = new Intent();
		intent.setAction( RPC_NOTIFICATION );
		intent.putExtra( "loginState", loginState );
		context.sendBroadcast( intent );
	}
	
	/**
	 * Every string field is trimmed, so a null argument throws NullPointerException. Biller fields
	 * are read and sent only when theFlag is false. Each Location becomes a map of locationName
	 * and locationPos, and pqri is sent as the text true or false.
	 */
	public void registerNewAccount( String firstName, String lastName,
			String companyName, String email, String zipCode, String phone,
			String theSpecialty, boolean pqri, String inpatientOrAmbulatory,
			ArrayList<Location> locations, String password,
			boolean theFlag, String billerFirstName, String billerLastName,
			String billerEmail, String billerPhone, String billerPassword )
	{
		Vector params = new Vector();
		Hashtable dictionary = new Hashtable();
		dictionary.put( "firstName", firstName.trim() );
		dictionary.put( "lastName", lastName.trim() );
		dictionary.put( "companyName", companyName.trim() );
		dictionary.put( "email", email.trim() );
		dictionary.put( "zip", zipCode.trim() );
		dictionary.put( "phone", phone.trim() );
		dictionary.put( "specialty", theSpecialty.trim() );
		dictionary.put( "pqri", pqri ? "true" : "false" );
		dictionary.put( "inpatientOrAmbulatory", inpatientOrAmbulatory.trim() );
		dictionary.put( "password", password.trim() );
		dictionary.put( "platform", "Android" );
		
		if ( !theFlag )
		{
			dictionary.put( "billerFirstName", billerFirstName.trim() );
			dictionary.put( "billerLastName", billerLastName.trim() );
			dictionary.put( "billerEmail", billerEmail.trim() );
			dictionary.put( "billerPhone", billerPhone.trim() );
			dictionary.put( "billerPassword", billerPassword.trim() );
		}
		
		Vector locationsVector = new Vector();
		
		for ( int index = 0; index < locations.size(); index++ )
		{
			Location temp = locations.get( index );
			Hashtable subDictionary = new Hashtable();
			subDictionary.put( "locationName", temp.getDesc().trim() );
			subDictionary.put( "locationPos", temp.getPosCode().trim() );
			locationsVector.add( subDictionary );
		}
		
		dictionary.put( "locations", locationsVector );
		params.addElement( dictionary );
		m_errorStatus = null;
		RpcDispatch.SendRequest( "getNewAccountRequest", params, this );
	}
	
	/**
	 * A failure whose message ends with the not-found text logs out. Any other reply, failed or
	 * not, goes to the method checks. setSyncSuccessful logs in and destroyLoginSession logs out.
	 * getLoginSession2 with ResultStatus S_OK logs in, unless Session is E_ACCESSDENIED, which
	 * logs out.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void rpcResultCallback( String methodCalled, String keyName,
			RpcErrorStatus errorStatus, Map dictionary ) throws Exception
	{
		synchronized ( m_daoLoginSession )
		{
			m_errorStatus = errorStatus;
		}
		if( !errorStatus.isSuccess() && errorStatus.getMessage().endsWith( "' not found in database!" )  )
		    {
				setLoggedOut(); 
		    }
		else
		{
			if( methodCalled.equals( "setSyncSuccessful" ) )
			{
				setLoggedIn();
			}else
			if (methodCalled.equals("destroyLoginSession"))
			{
			setLoggedOut();
			}else
			{
			if ( dictionary != null )
			{
				String resultStatusStr = ( String ) dictionary.get( "ResultStatus" );
				
				if ( resultStatusStr.equals( "S_OK" ) )
				{
					if ( methodCalled.equals( "getLoginSession2" ) )
					{
						String loginSession = ( String ) dictionary.get( "Session" );
						
						if ( loginSession.equals( "E_ACCESSDENIED" ) )
						{
							setLoggedOut();
						}
						else
						{
							setLoggedIn();
						}
					}
				}
			}}
		}
		// The outer callback sees the reply after the state above is set. On failure the state is
		// then forced to server error and then logged out, so it ends logged out with two more
		// broadcasts. Without an outer callback, a failure keeps whatever state the checks above
		// chose.
		if( resultCallback != null )
		{
			resultCallback.rpcResultCallback( methodCalled, keyName, errorStatus, dictionary );
			if( !errorStatus.isSuccess() )
			{
				setServerError();
				setLoggedOut();
			}
		}
	}
	
	/**
	 * Sends the email address under the username key.
	 */
	public void sendPasswordReset( String email )
	{
		Vector params = new Vector();
		Hashtable dictionary = new Hashtable();
		dictionary.put( "username", email );
		params.addElement( dictionary );
		m_errorStatus = null;
		RpcDispatch.SendRequest( "sendPasswordReset", params, this );
	}
	
	public void setLoggedIn(){
		loginState = STATE_LOGGED_IN;
		notifyCurrentState();
	}
	
	public void setLoggedOut(){
		loginState = STATE_LOGGED_OUT;
		notifyCurrentState();
	}
	
	public void setLogginIn(){
		loginState = STATE_LOGGING_IN;
		notifyCurrentState();
	}
	
	public void setLogginOut(){
		loginState = STATE_LOGGING_OUT;
		notifyCurrentState();
	}
	
	/**
	 * Register before sending requests in order to receive their replies. Passing null stops
	 * forwarding and also turns off the server-error handling tied to it.
	 */
	public void setRpcResultCallback( RpcResultCallback resultCallback )
	{
		this.resultCallback = resultCallback;
	}

	public void setServerError(){
		loginState = STATE_SERVER_ERROR;
		notifyCurrentState();
	}
	
	/**
	 * isConnected treats this state as connected, as it does logged in.
	 */
	public void setSynchronizing(){
		loginState = STATE_SYNCHRONIZING;
		notifyCurrentState();
	}

	/**
	 * Checks by trimmed email, so a null argument throws NullPointerException. The answer arrives
	 * through rpcResultCallback and then the outer callback.
	 */
	public void usernameExists( String email )
	{
		Vector params = new Vector();
		Hashtable dictionary = new Hashtable();
		dictionary.put( "email", email.trim() );
		params.addElement( dictionary );
		m_errorStatus = null;
		RpcDispatch.SendRequest( "getExistingAccountRequest", params, this );
	}
}
