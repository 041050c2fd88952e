/*
 * Serves a drill-down browser and a keyword search over the rows of tbl_specialty, where each row
 * has an id, link columns n and p, a type t and two text fields s1 and s2. Category rows (types 1
 * and 4) are loaded once into rowsById, and getCodesForIdAndParentId uses that cache to list a
 * chain of categories. For code rows (types 2 and 3) it instead queries for a linked run that
 * stops before the next row of another type. Rows become list items through typeLabel,
 * numberForType and descriptionForType, and CPT results get RVU values from rvuCodesDao when it is
 * set. Errors while reading cursors are swallowed, so callers get partial or empty lists rather
 * than exceptions.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import app.util.DataHelpers;

import com.renvorio.mdcoder.dao.model.SpecialtyRow;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.CodeListItem;
import com.zentedor.mdcoder.dao.model.Drilldown;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DrilldownCodesDao extends BaseCodeDao {
	/**
	 * May stay null; RVU attachment in getCodesForTypeAndIds and searchCodeSynonyms is then
	 * skipped.
	 */
	public RvuCodesDao rvuCodesDao;
	/**
	 * Cache of category rows keyed by id, filled by buildCategoryMap and walked by addCategories
	 * through each row's n link.
	 */
	public HashMap<Long, SpecialtyRow> rowsById;
	
	public DrilldownCodesDao() {
		super();
		rowsById = new HashMap<Long, SpecialtyRow>();
	}

    public void setRvuMasterCodes(RvuCodesDao rvuCodesDao) {
        this.rvuCodesDao = rvuCodesDao;
    }
    
    /**
     * The key is the row id as text, number and description take s1 or s2 according to the type,
     * and both RVU fields are left blank.
     */
    public final CodeListItem toCodeListItem(SpecialtyRow row) {
    	CodeListItem codeListItem = new CodeListItem();
		codeListItem.setType(
				typeLabel(row.getT().intValue()));
		codeListItem.setDesc(
				descriptionForType(row.getT()
						.intValue(), row.getS1(), row.getS2()));
		codeListItem.setNumber(
				numberForType(row.getT().intValue(), row.getS1()));		
		codeListItem.setKey(row.getId().toString());
		codeListItem.setTransFacRvu("");
		codeListItem.setTransNonFacRvu("");	
		
		return codeListItem;
    }

    /**
     * Adds the parent, then follows n links until n is -1 or points to an id not in the cache.
     * Example: parentId 1, where row 1 has n=5 and row 5 has n=-1, yields items for 1 and then 5.
     * An unknown parentId adds nothing.
     */
    public void addCategories(Long parentId, List<CodeListItem> codes) {
    	SpecialtyRow parent = rowsById.get(parentId);
    	
    	if(parent != null)
    		codes.add(toCodeListItem(parent));
    	
    	while(parent != null && !parent.getN().equals(-1L)) {
    		parent = rowsById.get(parent.getN());
    		
    		if(parent != null)
    			codes.add(toCodeListItem(parent));
    	}
    }
    
    /**
     * Loads only when the cache is empty, so if the query returns no rows it runs again on every
     * call.
     */
    public void buildCategoryMap() {
    	if(rowsById.isEmpty()) {
    		List<SpecialtyRow> categories = getCategoryMap();
    		for(SpecialtyRow each : categories) {
    			rowsById.put(each.getId(), each);
    		}
    	}
    }
    
    /**
     * Returns every row of type 1 or 4 with id at least 1, in id order. A read error ends the loop
     * and returns the rows gathered so far.
     */
    public List<SpecialtyRow> getCategoryMap() {
		// lookup category rows
		String statement = 
			DataHelpers.concatTwo("SELECT s.id, s.n, s.p, s.t, s.s1, s.s2 FROM tbl_specialty s ",
				"WHERE (s.t = ? OR s.t = ?) AND s.id >= ? ");
		statement = DataHelpers.concatTwo(statement, "ORDER BY id ");

		// The bound values fill the two type placeholders with 1 and 4 and the id floor with 1.
		Cursor rs = getDatabaseConnection().rawQuery(
				statement, new String[]{"1", "4", "1"});
		
		List<SpecialtyRow> tmpRows = new ArrayList<SpecialtyRow>();
		
		try {
			while (rs.moveToNext()) {
				SpecialtyRow newRow = new SpecialtyRow();				
				newRow.setId(rs.getLong(0));
				newRow.setN(rs.getLong(1));
				newRow.setP(rs.getLong(2));
				newRow.setT(rs.getLong(3));
				newRow.setS1(rs.getString(4));
				newRow.setS2(rs.getString(5));
				
				tmpRows.add(newRow);
				
			}
		} catch(Exception e) {
			
		}
		finally {
			rs.close();
		}

		return tmpRows;

	}

    /**
     * An empty parentId means root, which lists the category chain from row 1. Otherwise the row
     * just after parentId decides: a category lists its chain, type 2 lists codes up to the next
     * type 1 row, and type 3 lists codes up to the next type 2 row. Any exception leaves codes as
     * collected so far.
     */
    public Drilldown getCodesForIdAndParentId(String searchType, String parentId, String ruleName) {
        
    	List<CodeListItem> codes = new ArrayList<CodeListItem>();
        
        try {
        	buildCategoryMap();
            
            boolean isRoot = true;
            
            Long parentIdLong = Long.valueOf(1L);

            if (!StringUtil.isEmpty(parentId)) {
                isRoot = false;
                // Long.decode also accepts a hex prefix and reads a leading zero as octal.
                // Unparsable text throws NumberFormatException, which is caught below and yields
                // an empty list.
                parentIdLong = Long.decode(parentId);
            }

            if(!rowsById.isEmpty()) {
            	if (!isRoot) {
            		// This is the row with the smallest id greater than parentId, not the row
            		// parentId itself.
            		SpecialtyRow current = getNextRowForId(parentIdLong, null);
            		if( current != null && (current.getT().equals(1L) || current.getT().equals(4L)) ) {
            			// category
            			addCategories(current.getId(), codes);

            		} else if( current != null && current.getT().equals(2L) ) {
            			// cpt code
            			SpecialtyRow nextRow = getNextRowForId(current.getId(), 1L);
            			// With no type 1 row after current, the upper bound is null and the range
            			// is open-ended.
            			codes = getCodesForTypeAndIds(2L, current.getId(), nextRow != null ? nextRow.getId() : null);

            		} else if( current != null && current.getT().equals(3L) ) {
            			// icd9 code
            			SpecialtyRow nextRow = getNextRowForId(current.getId(), 2L);
            			codes = getCodesForTypeAndIds(3L, current.getId(), nextRow != null ? nextRow.getId() : null);

            		}
            	} else {
					addCategories(parentIdLong, codes);
            	}
            }
        } catch (Exception e) {
        	
        }
        
        Drilldown drilldown = new Drilldown();
        
        BigVector codesVec = new BigVector();
        
        codesVec.addAll(codes);
        
        drilldown.setCodes(codesVec);
            
        drilldown.setParentId(parentId);
        drilldown.setSearchType(searchType);
                        
        return drilldown;
    }
    
    /**
     * Reads rows of type t from id (inclusive) up to n (exclusive, when given), in id order, and
     * keeps only one linked run. A later row is kept when its p or id equals the previous kept id
     * and its n or id equals the previous kept n. Example: rows 10(n=11,p=0), 11(n=12,p=10) and
     * 12(n=-1,p=11) are all kept, and reading stops after 12.
     */
    public List<CodeListItem> getCodesForTypeAndIds(Long t, Long id, Long n) {
		// lookup rows of the given type starting at id
		String statement = 
			DataHelpers.concatTwo("SELECT s.id, s.n, s.p, s.t, s.s1, s.s2 FROM tbl_specialty s ",
				"WHERE s.t = ? AND s.id >= ? ");
		
		if(n != null)
			statement = DataHelpers.concatTwo(statement, "AND s.id < ? ");
			
		statement = DataHelpers.concatTwo(statement, "ORDER BY id ");

		Cursor rs = getDatabaseConnection().rawQuery(
				statement, 
				n != null ? new String[] {t.toString(),  id.toString(), n.toString()} : 
					new String[] {t.toString(),  id.toString()});
		
		List<CodeListItem> codeList = new ArrayList<CodeListItem>();

		Long row = 0L, row_n = 0L, row_p = 0L;
		int row_t = 0;
		String row_s1 = null, row_s2 = null;
		boolean attachRvu = false;
		
		try {
			boolean done = false;
			Long prevN = null, prevId = null;
			
			while (rs.moveToNext() && !done) {
			row = rs.getLong(0);
			row_n = rs.getLong(1);
			row_p = rs.getLong(2);
			row_t = rs.getInt(3);
			row_s1 = rs.getString(4);
			row_s2 = rs.getString(5);

			// The row whose n is -1 is still tested and added below; the loop ends at the next
			// condition check.
			if(row_n == -1)
				done = true;

			// Seeding from the first row makes the link test pass for it, so the first row is
			// always kept.
			if(prevN == null)
				prevN = row_n;

			if(prevId == null)
				prevId = row;

			// The query already filters on t, so this holds whenever t is 2 and at least one row
			// was read.
			if(row_t == 2)
				attachRvu = true;

			// only follow rows linked to the previously accepted one
			if( (prevId.equals(row_p) || prevId.equals(row)) && (prevN.equals(row_n) || prevN.equals(row)) ) {
				CodeListItem newCode = new CodeListItem();
				newCode.setType(typeLabel(row_t));
				newCode.setDesc(descriptionForType(row_t, row_s1, row_s2));
				newCode.setNumber(numberForType(row_t, row_s1));
				newCode.setKey(row.toString());
				newCode.setTransFacRvu("");
				newCode.setTransNonFacRvu("");
				
				codeList.add(newCode);

				prevN = row_n;
				prevId = row;
			}
			}
		} catch(Exception e) {
			
		}
		finally {
			rs.close();
		}

		if(attachRvu && rvuCodesDao != null)
			rvuCodesDao.attachRvuValuesToItems(codeList);

		return codeList;
	}
    
	/**
	 * Only the value "MODIFIER" triggers a lookup, and codeOrModifier must be non-null because
	 * equals is called on it. The lookup takes the first type 2 row whose s1 equals the code and
	 * returns a Modifier with the id, number s1 and description s2, or null.
	 */
	public Object getDescriptionForCode(String codeOrModifierStr,
			String codeOrModifier) {
		
		if(codeOrModifier.equals("MODIFIER")) {
			// lookup modifier description
			String statement = 
				DataHelpers.concatTwo("SELECT s.id, s.s1, s.s2 FROM tbl_specialty s WHERE s.t = ? AND s.s1 = ? ",
					"LIMIT 1");

			Cursor rs = getDatabaseConnection().rawQuery(
					statement, new String[]{"2", codeOrModifierStr});
			
			List<Modifier> modList = new ArrayList<Modifier>();
			
			try {
				while (rs.moveToNext()) {			
					Modifier newModifier = new Modifier();
					newModifier.setDesc(rs.getString(2));
					newModifier.setNumber(rs.getString(1));
					newModifier.setId(rs.getString(0));
					modList.add(newModifier);
				}
			} catch(Exception e) {
				
			}
			finally {
				rs.close();
			}

			// LIMIT 1 means the list holds at most one entry.
			return !modList.isEmpty() ? modList.get(0) : null;
		} else {
			return null;
		}
	}

	/**
	 * Returns the row with the smallest id strictly greater than id, restricted to the given type
	 * when type is not null. It returns null when there is no such row or reading fails.
	 */
	public SpecialtyRow getNextRowForId(Long id, Long type) {
		// lookup the row following id, optionally of the given type
		String statement = 
			DataHelpers.concatTwo("SELECT s.id, s.n, s.p, s.t, s.s1, s.s2 FROM tbl_specialty s ",
				"WHERE s.id > ? ");
		
		if(type != null)
			statement = DataHelpers.concatTwo(statement, "AND s.t = ? ");
		
		statement = DataHelpers.concatTwo(statement, "ORDER BY id LIMIT 1");

		Cursor rs = getDatabaseConnection().rawQuery(
				statement, type != null ? new String[] {id.toString(), type.toString()} :
						new String[] {id.toString()});

		// return the first item
		SpecialtyRow nextRow = null;
		
		try {
			if (rs.moveToNext()) {
				nextRow = new SpecialtyRow();
				nextRow.setId(rs.getLong(0));
				nextRow.setN(rs.getLong(1));
				nextRow.setP(rs.getLong(2));
				nextRow.setT(rs.getLong(3));
				nextRow.setS1(rs.getString(4));
				nextRow.setS2(rs.getString(5));
			}
		} catch(Exception e) {
			
		}
		finally {
			rs.close();
		}

		return nextRow;
	}

	/**
	 * Searches type 2 rows when cpt is true and type 3 rows otherwise. A row matches when s1
	 * matches every keyword pattern or s2 matches every one. Example: two keywords give "(s1 LIKE
	 * ? AND s1 LIKE ?) OR (s2 LIKE ? AND s2 LIKE ?)", which has four placeholders.
	 */
	public List searchCodeSynonyms(boolean cpt, List<String> searchKeywordList) {
		List searchResults = new ArrayList();

		String statement = 
			DataHelpers.appendTwo(DataHelpers.newBuilderFromString("SELECT DISTINCT s.s1, s.s2 FROM tbl_specialty s WHERE s.t = "), cpt ? "2" : "3",
				" AND (( ");

		for (int i = 0; i < searchKeywordList.size(); i++) {
			if(i == 0) {
				statement = DataHelpers.concatTwo(statement, "s.s1 LIKE ? ");
			}
			else {
				statement = DataHelpers.concatTwo(statement, "AND s.s1 LIKE ? ");
			}
		}

		statement = DataHelpers.concatTwo(statement, ") OR ( ");

		for (int i = 0; i < searchKeywordList.size(); i++) {
			if(i == 0) {
				statement = DataHelpers.concatTwo(statement, "s.s2 LIKE ? ");
			}
			else {
				statement = DataHelpers.concatTwo(statement, "AND s.s2 LIKE ? ");
			}

		}

		statement = DataHelpers.concatTwo(statement, ")) ");
		
		// The keyword list is passed to combineList twice, once for each group of placeholders.
		Cursor rs = getDatabaseConnection().rawQuery(statement, 
			MasterCodesDao.likeKeywords(MasterCodesDao.combineList(BaseCodeDao.toList(searchKeywordList), BaseCodeDao.toList(searchKeywordList))));

		try {
			// The query selects no id, so results get ids -1, -2 and so on in cursor order.
			Integer index = -1;
			
			while (rs.moveToNext()) {			
				if(cpt) {
					CPT newCPT = new CPT();
					newCPT.setDesc(rs.getString(1));
					newCPT.setNumber(rs.getString(0));
					newCPT.setId(index.toString());
					newCPT.setTransFacRvu("");
					newCPT.setTransNonFacRvu("");
					newCPT.setPeriod("");
					searchResults.add(newCPT);
				} else {
					ICD9 newICD9 = new ICD9();
					newICD9.setDesc(rs.getString(1));
					newICD9.setNumber(rs.getString(0));
					newICD9.setId(index.toString());
					searchResults.add(newICD9);
				}
				index--;
			}
		} catch(Exception e) {
			
		}
		finally {
			rs.close();
		}

		// Only CPT results receive RVU values.
		if(cpt && rvuCodesDao != null)
			rvuCodesDao.attachRvuValuesToCpts(searchResults);

		return searchResults;
	}
	
	/**
	 * Returns s1 for types 1 to 4 and an empty string for any other type.
	 */
	public final String numberForType(int t, String s1) {
		String returnStr = "";
		
		switch(t) {
		case 1:
			returnStr = s1;
			break;
		case 2:
			returnStr = s1;
			break;
		case 3:
			returnStr = s1;
			break;
		case 4:
			returnStr = s1;
			break;
		}
		
		return returnStr;
		
	}
	
	/**
	 * Category types 1 and 4 use s1 as the description and code types 2 and 3 use s2; other types
	 * give an empty string.
	 */
	public final String descriptionForType(int t, String s1, String s2) {
		String returnStr = "";
		
		switch(t) {
		case 1:
			returnStr = s1;
			break;
		case 2:
			returnStr = s2;
			break;
		case 3:
			returnStr = s2;
			break;
		case 4:
			returnStr = s1;
			break;
		}
		
		return returnStr;
		
	}
	
	/**
	 * Unknown types give an empty label.
	 */
	public final String typeLabel(int t) {
		String returnStr = "";
		
		switch(t) {
		case 1:
			returnStr = "CATEGORY";
			break;
		case 2:
			returnStr = "CODE";
			break;
		case 3:
			returnStr = "ICD9";
			break;
		case 4:
			returnStr = "ICD9CATEGORY";
			break;
		}
		
		return returnStr;		
	}
}
