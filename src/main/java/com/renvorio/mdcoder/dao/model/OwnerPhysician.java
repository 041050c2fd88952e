package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.Xcover;

/**
 *
 * Provides an OwnerPhysician object.
 *
 */
public class OwnerPhysician extends Xcover {
}
