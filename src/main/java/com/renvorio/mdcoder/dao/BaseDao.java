/*
 * Gives each subclass its own DaoManager and brackets work with its lock and transaction.
 */
package com.renvorio.mdcoder.dao;

public class BaseDao {
	
	public DaoManager dao = new DaoManager(); 
	
	public void executeQuery(String query) {
		dao.executeQuery(query);	
	}
	
	public void startAtomic() {
		dao.acquireLock();
		dao.startTransaction();		
	}

	public void endAtomic() {
		dao.endTransaction();
		dao.releaseLock();
	}

}
