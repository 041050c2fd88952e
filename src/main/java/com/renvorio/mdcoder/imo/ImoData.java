/*
 * One page of search results as returned in JSON, holding the list of coded items and the paging
 * values. The paging values are kept as strings.
 */
package com.renvorio.mdcoder.imo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImoData {

    /**
     * The list is null when the response has no items key, so callers must check for null before
     * iterating.
     */
    public List<ImoCode> items;

    /**
     * The page, requested page, size and total size are text and must be converted to numbers
     * before any paging arithmetic.
     */
    public String page;

    public String pagerequested;

    public String size;

    public String totalsize;


    public List<ImoCode> getItems() {
        return items;
    }

    public String getPage() {
        return page;
    }

    public String getPagerequested() {
        return pagerequested;
    }

    public String getSize() {
        return size;
    }

    public String getTotalsize() {
        return totalsize;
    }

    public void setItems(List<ImoCode> items) {
        this.items = items;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setPagerequested(String pagerequested) {
        this.pagerequested = pagerequested;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTotalsize(String totalsize) {
        this.totalsize = totalsize;
    }
}
