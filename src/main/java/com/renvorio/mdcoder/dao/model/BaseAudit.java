package com.renvorio.mdcoder.dao.model;

/**
 * Audit trail in support of cached object.
 * 
 * cacheChanged - The display cache has changed but not the data cache.
 * 
 *  inDatabase - Data is in database
 *
 */
public class BaseAudit {

  /**
   * A new object starts as changed, not in the database, and flagged for remote and server update.
   * lastModifiedId stays -1 until it is set.
   */
  public boolean cacheChanged = true;
  public boolean inDatabase = false;
  public Long lastModifiedId = -1L;
  public boolean updateRemote = true;
  public boolean serverUpdated = true;

  public BaseAudit() {
    updateRemote = true;
  }

  /**
   * Return the "last modified" id of this object.
   */
  public Long getLastModifiedId() {
    return lastModifiedId;
  }

  /**
   * Return true if the cache has changed.
   */
  public boolean isCacheChanged() {
    return cacheChanged;
  }

  /**
   * @return the inDatabase
   */
  public boolean isInDatabase() {
    return this.inDatabase;
  }

  /**
   * @return the serverUpdated
   */
  public boolean isServerUpdated() {
    return serverUpdated;
  }

  /**
   * @return the updateRemote
   */
  public boolean isUpdateRemote() {
    return updateRemote;
  }

  /**
   * Set whether the cache has changed
   * 
   * @param changedState
   */
  public void setCacheChanged(boolean changedState) {
    cacheChanged = changedState;
  }

  /**
   * @param inDatabase
   *            set inDatabase to true when created or pulled from database
   */
  public void setInDatabase(boolean inDatabase) {
    this.inDatabase = inDatabase;
  }

  /**
   * Capture the "last modified" id of this object.
   * 
   * @param lastModifiedId
   */
  public void setLastModifiedId(Long lastModifiedId) {
    this.lastModifiedId = lastModifiedId;
  }

  /**
   * @param serverUpdated
   *            the serverUpdated to set
   */
  public void setServerUpdated(boolean serverUpdated) {
    this.serverUpdated = serverUpdated;
  }

  /**
   * @param updateRemote
   *            the updateRemote to set
   */
  public void setUpdateRemote(boolean updateRemote) {
    this.updateRemote = updateRemote;
  }
  
}
