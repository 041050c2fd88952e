package com.renvorio.mdcoder.dao.model;

/**
 * Implementation of Follow UP Cloning Code Set
 */
public class FollowUpCloneCodeSet extends FollowUpCodeSet {

}
