package com.renvorio.mdcoder.dao.model;

public class VirtualColumn {

	public Integer columnId;
	
	public VirtualColumn () {}
	
	/**
	 * @return Returns the columnId.
	 */
	public Integer getColumnId() {
		return columnId;
	}

	
	/**
	 * @param columnId The columnId to set.
	 */
	public void setColumnId(Integer columnId) {
		this.columnId = columnId;
	}

	
	/**
	 * 
	 * @param columnId
	 */
	public VirtualColumn (int columnId) {
		// Boxes the int; the no-argument constructor leaves columnId null.
		this.columnId = new Integer(columnId);
	}
}
