/*
 * Groups a set of line items under one id and description and computes totals over them. The ICD
 * and missing-ICD checks read all twelve ICD slots of every item, and ChargeGroupUtil.emptyIcd
 * decides which trimmed values count as blank. The RVU total prefers the selected items.
 * setSelected pushes the bundle's flag down to every item.
 */
package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.zentedor.mdcoder.util.BigVector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Bundle {

	public Long bundleId;

	public String bundleDesc;

	/**
	 * Every method here casts each element to BundleLineItem and loops over this vector, so it
	 * must hold only that type and stay non-null.
	 */
	public BigVector bundleLineItems = new BigVector();

	public boolean selected = false;


	/**
	 * Collects the distinct non-blank ICD numbers in first-seen order: items in vector order, and
	 * slots 1 to 12 within each item.
	 */
	public List<String> getAllIcds() {
		List<String> icds = new ArrayList<String>();
		BigVector bundleItems = this.getBundleLineItems();
		int bundleItemSize = bundleItems.size();
		// Records codes already added so each appears once. For example, items holding (A, B) and
		// (B, C) yield [A, B, C].
		Map<String, String> icdMap = new HashMap<String, String>();
		for (int i = 0; i < bundleItemSize; i++) {
			BundleLineItem lineItem = (BundleLineItem) bundleItems.elementAt(i);
			// Null slots become empty strings and values are trimmed, so " A " and "A" count as
			// one code.
			String icd1 = lineItem.getIcd1Num() != null ? lineItem.getIcd1Num().trim() : "";
			String icd2 = lineItem.getIcd2Num() != null ? lineItem.getIcd2Num().trim() : "";
			String icd3 = lineItem.getIcd3Num() != null ? lineItem.getIcd3Num().trim() : "";
			String icd4 = lineItem.getIcd4Num() != null ? lineItem.getIcd4Num().trim() : "";
			String icd5 = lineItem.getIcd5Num() != null ? lineItem.getIcd5Num().trim() : "";
			String icd6 = lineItem.getIcd6Num() != null ? lineItem.getIcd6Num().trim() : "";
			String icd7 = lineItem.getIcd7Num() != null ? lineItem.getIcd7Num().trim() : "";
			String icd8 = lineItem.getIcd8Num() != null ? lineItem.getIcd8Num().trim() : "";
			String icd9 = lineItem.getIcd9Num() != null ? lineItem.getIcd9Num().trim() : "";
			String icd10 = lineItem.getIcd10Num() != null ? lineItem.getIcd10Num().trim() : "";
			String icd11 = lineItem.getIcd11Num() != null ? lineItem.getIcd11Num().trim() : "";
			String icd12 = lineItem.getIcd12Num() != null ? lineItem.getIcd12Num().trim() : "";

			if (!ChargeGroupUtil.emptyIcd(icd1) && !icdMap.containsKey(icd1)) {
				icds.add(icd1);
				icdMap.put(icd1, icd1);
			}
			if (!ChargeGroupUtil.emptyIcd(icd2) && !icdMap.containsKey(icd2)) {
				icds.add(icd2);
				icdMap.put(icd2, icd2);
			}
			if (!ChargeGroupUtil.emptyIcd(icd3) && !icdMap.containsKey(icd3)) {
				icds.add(icd3);
				icdMap.put(icd3, icd3);
			}
			if (!ChargeGroupUtil.emptyIcd(icd4) && !icdMap.containsKey(icd4)) {
				icds.add(icd4);
				icdMap.put(icd4, icd4);
			}
			if (!ChargeGroupUtil.emptyIcd(icd5) && !icdMap.containsKey(icd5)) {
				icds.add(icd5);
				icdMap.put(icd5, icd5);
			}
			if (!ChargeGroupUtil.emptyIcd(icd6) && !icdMap.containsKey(icd6)) {
				icds.add(icd6);
				icdMap.put(icd6, icd6);
			}
			if (!ChargeGroupUtil.emptyIcd(icd7) && !icdMap.containsKey(icd7)) {
				icds.add(icd7);
				icdMap.put(icd7, icd7);
			}
			if (!ChargeGroupUtil.emptyIcd(icd8) && !icdMap.containsKey(icd8)) {
				icds.add(icd8);
				icdMap.put(icd8, icd8);
			}
			if (!ChargeGroupUtil.emptyIcd(icd9) && !icdMap.containsKey(icd9)) {
				icds.add(icd9);
				icdMap.put(icd9, icd9);
			}
			if (!ChargeGroupUtil.emptyIcd(icd10) && !icdMap.containsKey(icd10)) {
				icds.add(icd10);
				icdMap.put(icd10, icd10);
			}
			if (!ChargeGroupUtil.emptyIcd(icd11) && !icdMap.containsKey(icd11)) {
				icds.add(icd11);
				icdMap.put(icd11, icd11);
			}
			if (!ChargeGroupUtil.emptyIcd(icd12) && !icdMap.containsKey(icd12)) {
				icds.add(icd12);
				icdMap.put(icd12, icd12);
			}
		}
		return icds;
	}

	public String getBundleDesc() {
		return bundleDesc;
	}

	public Long getBundleId() {
		return bundleId;
	}

	public BigVector getBundleLineItems() {
		return bundleLineItems;
	}

	/**
	 * Sums transFacRvu over the selected items if any selected item has a parseable value,
	 * otherwise over all items, rounded half-up to two places. For example, a selected item with
	 * 1.005 and an unselected item with 2 give 1.01. With none selected the result is 3.01, and an
	 * empty bundle gives 0.00.
	 */
	public BigDecimal getTotalRvu() {
		BigDecimal totalRvuSelected = new BigDecimal("0.0");
		BigDecimal totalRvuAll = new BigDecimal("0.0");
		boolean hasSelected = false;
		for (int i = 0; i < bundleLineItems.size(); i++) {
			BundleLineItem lineItem = (BundleLineItem) bundleLineItems.get(i);
			// Null and empty values are skipped, so a selected item with no RVU does not switch to
			// the selected total.
			if (StringUtils.isNotEmpty(lineItem.getTransFacRvu())) {
				try {
					// An unparseable value throws before either total or hasSelected changes, so
					// that item drops out of both totals.
					if (lineItem.isSelected()) {
						totalRvuSelected = totalRvuSelected.add(new BigDecimal(lineItem.getTransFacRvu()));
						hasSelected = true;
					}
					totalRvuAll = totalRvuAll.add(new BigDecimal(lineItem.getTransFacRvu()));
				} catch (NumberFormatException ignored) {
				}
			}
		}
		if (hasSelected) {
			totalRvuSelected = totalRvuSelected.setScale(2, BigDecimal.ROUND_HALF_UP);
			return totalRvuSelected;
		} else {
			totalRvuAll = totalRvuAll.setScale(2, BigDecimal.ROUND_HALF_UP);
			return totalRvuAll;
		}
	}

	/**
	 * Returns true when no item has any non-blank ICD slot, which includes an empty bundle; the
	 * loop stops at the first item that has one.
	 */
	public boolean isMissingIcd() {
		BigVector bundleItems = this.getBundleLineItems();
		int bundleItemSize = bundleItems.size();
		boolean missingIcd = true;
		for (int i = 0; i < bundleItemSize; i++) {
			BundleLineItem lineItem = (BundleLineItem) bundleItems.elementAt(i);
			String icd1 = lineItem.getIcd1Num() != null ? lineItem.getIcd1Num().trim() : "";
			String icd2 = lineItem.getIcd2Num() != null ? lineItem.getIcd2Num().trim() : "";
			String icd3 = lineItem.getIcd3Num() != null ? lineItem.getIcd3Num().trim() : "";
			String icd4 = lineItem.getIcd4Num() != null ? lineItem.getIcd4Num().trim() : "";
			String icd5 = lineItem.getIcd5Num() != null ? lineItem.getIcd5Num().trim() : "";
			String icd6 = lineItem.getIcd6Num() != null ? lineItem.getIcd6Num().trim() : "";
			String icd7 = lineItem.getIcd7Num() != null ? lineItem.getIcd7Num().trim() : "";
			String icd8 = lineItem.getIcd8Num() != null ? lineItem.getIcd8Num().trim() : "";
			String icd9 = lineItem.getIcd9Num() != null ? lineItem.getIcd9Num().trim() : "";
			String icd10 = lineItem.getIcd10Num() != null ? lineItem.getIcd10Num().trim() : "";
			String icd11 = lineItem.getIcd11Num() != null ? lineItem.getIcd11Num().trim() : "";
			String icd12 = lineItem.getIcd12Num() != null ? lineItem.getIcd12Num().trim() : "";
			if (!ChargeGroupUtil.emptyIcd(icd1) || !ChargeGroupUtil.emptyIcd(icd2) || !ChargeGroupUtil.emptyIcd(icd3) || !ChargeGroupUtil.emptyIcd(icd4)
					|| !ChargeGroupUtil.emptyIcd(icd5) || !ChargeGroupUtil.emptyIcd(icd6) || !ChargeGroupUtil.emptyIcd(icd7) || !ChargeGroupUtil.emptyIcd(icd8)
					|| !ChargeGroupUtil.emptyIcd(icd9) || !ChargeGroupUtil.emptyIcd(icd10) || !ChargeGroupUtil.emptyIcd(icd11) || !ChargeGroupUtil.emptyIcd(icd12)) {
				missingIcd = false;
				break;
			}
		}
		return missingIcd;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setBundleDesc(String bundleDesc) {
		this.bundleDesc = bundleDesc;
	}

	public void setBundleId(Long chargeBundleId) {
		this.bundleId = chargeBundleId;
	}

	public void setBundleLineItems(BigVector bundleLineItems) {
		this.bundleLineItems = bundleLineItems;
	}

	/**
	 * Every item takes the same flag. Until items change on their own, getTotalRvu then sums all
	 * items with a readable RVU either way: all of them count as selected, or none do.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		for (int i = 0; i < bundleLineItems.size(); i++) {
			BundleLineItem lineItem = (BundleLineItem) bundleLineItems.get(i);
			lineItem.setSelected(selected);
		}
	}
}
