/*
 * Wraps a single keyword string as a picklist entry by storing it as the entry's description.
 */
package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.Picklist;

public class Keyword extends Picklist {

    public Keyword(String keyword) {
        setDesc(keyword);
    }
}
