/*
 * Entity subtype that adds no fields or methods of its own.
 */
package com.zentedor.mdcoder.dao.model;

public class Xcover extends Entity
{

}
