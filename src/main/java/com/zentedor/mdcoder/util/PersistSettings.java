/*
 * Mutable holder for login, sync, registration, sort and filter preferences, read and written
 * through public fields. The two sort field names are loaded from string resources when the object
 * is built, so AppSingleton's application context must already be set by then.
 * resetPersistantState sets the update flag back to true and clears both filter pairs, leaving
 * credentials and sort choices as they were.
 */
package com.zentedor.mdcoder.util;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.AppSingleton;

public class PersistSettings {
	public boolean				m_lockPassword					= false;
	public boolean				seePassword						= false;
	public String				m_syncServerUrl					= "";
	public String				m_username						= "";
	public String				m_password						= "";
	public boolean				m_updateOneTime					= true;
	public boolean				m_loginNag						= true;
	public String				m_regUsername					= "RegWizard001";
	public String				m_regPassword					= "REG_PASSWORD_PLACEHOLDER";
	public String				sortFieldName					= AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.FIELD_LAST_NAME);
	public boolean				isAscending						= true;
	public String				sortFieldName2					= AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.FIELD_FIRST_NAME);
	public boolean				isAscending2					= true;
	/**
	 * The filter fields start as null and only become empty strings after resetPersistantState
	 * runs.
	 */
	public String				filterFieldName1;
	public String				filterValue1;
	public boolean				locationFilterCodeApplied		= false;
	public String				filterFieldName2;
	public String				filterValue2;
	public boolean				locationFilterCodeApplied2		= false;
	public String				defaultDOB;
	public boolean				useDefaultColorScheme			= false;

	public void resetPersistantState() {
		m_updateOneTime = true;
		filterFieldName1 = "";
		filterValue1 = "";
		locationFilterCodeApplied = false;
		filterFieldName2 = "";
		filterValue2 = "";
		locationFilterCodeApplied2 = false;
	}
}
