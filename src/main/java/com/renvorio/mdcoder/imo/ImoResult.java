/*
 * Top-level response wrapper whose only mapped key is data, which holds one page of results. Other
 * keys are ignored.
 */
package com.renvorio.mdcoder.imo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImoResult {

    public ImoData data;


    public ImoData getData() {
        return data;
    }

    public void setData(ImoData data) {
        this.data = data;
    }
}
