/*
 * Holds one coded search result mapped from JSON by Jackson. It carries a diagnosis code with two
 * titles, four numbered secondary code/text pairs, HCC category and factor values, a CPT code with
 * three description lengths, and an HCPCS code with two descriptions. Every value is kept as a
 * string exactly as received, and any key not present stays null.
 */
package com.renvorio.mdcoder.imo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * When written back to JSON, null fields are left out. Keys this class does not declare are
 * skipped instead of failing the whole parse.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImoCode {

    /**
     * Two titles arrive under different keys, the plain "title" and the ICD-10-CM title. Either
     * may be absent, so a caller that wants a label has to check both.
     */
    @JsonProperty("title")
    public String title1;

    @JsonProperty("ICD10CM_TITLE")
    public String title2;

    /**
     * The main diagnosis code. It is held as text so any letters and dots in it are kept exactly
     * as sent.
     */
    @JsonProperty("ICD10CM_CODE")
    public String code;

    /**
     * Secondary codes come as four numbered pairs, and CODE1 goes with TEXT1, CODE2 with TEXT2,
     * and so on. A pair missing from the response leaves both fields null, so callers can stop at
     * the first null code.
     */
    @JsonProperty("SECONDARY_ICD10_CODE1")
    public String secondaryCode1;

    @JsonProperty("SECONDARY_ICD10_TEXT1")
    public String secondaryText1;

    @JsonProperty("SECONDARY_ICD10_CODE2")
    public String secondaryCode2;

    @JsonProperty("SECONDARY_ICD10_TEXT2")
    public String secondaryText2;

    @JsonProperty("SECONDARY_ICD10_CODE3")
    public String secondaryCode3;

    @JsonProperty("SECONDARY_ICD10_TEXT3")
    public String secondaryText3;

    @JsonProperty("SECONDARY_ICD10_CODE4")
    public String secondaryCode4;

    @JsonProperty("SECONDARY_ICD10_TEXT4")
    public String secondaryText4;

    /**
     * The HCC category and both factors are stored as the raw strings sent. They must be parsed
     * before any numeric comparison or arithmetic.
     */
    @JsonProperty("ICD10CM_HCC_MODEL_CAT")
    public String hccModelCategory;

    @JsonProperty("ICD10CM_HCC_COMM_FACTORS")
    public String hccCommunityFactor;

    @JsonProperty("ICD10CM_HCC_INST_FACTORS")
    public String hccInstitutionalFactor;

    /**
     * The procedure code and its short, medium and long descriptions are independent keys, so any
     * one of them can be null while the others are set.
     */
    @JsonProperty("CPT_CODE")
    public String cptCode;

    @JsonProperty("CPT_DESC_SHORT")
    public String shortDesc;

    @JsonProperty("CPT_DESC_MEDIUM")
    public String mediumDesc;

    @JsonProperty("CPT_DESC_LONG")
    public String longDesc;

    /**
     * The HCPCS code has only a short and a long description, with no medium form.
     */
    @JsonProperty("HCPCS_CODE")
    public String hcpcsCode;

    @JsonProperty("HCPCS_DESC_SHORT")
    public String hcpcsShortDesc;

    @JsonProperty("HCPCS_DESC_LONG")
    public String hcpcsLongDesc;

    /**
     * Each getter returns its field as stored, with no fallback or trimming, so a missing key
     * reads back as null.
     */
    public String getCode(){
        return code;
    }

    public String getCptCode() {
        return cptCode;
    }

    public String getHccCommunityFactor() {
        return hccCommunityFactor;
    }

    public String getHccInstitutionalFactor() {
        return hccInstitutionalFactor;
    }

    public String getHccModelCategory() {
        return hccModelCategory;
    }

    public String getHcpcsCode() {
        return hcpcsCode;
    }

    public String getHcpcsLongDesc() {
        return hcpcsLongDesc;
    }

    public String getHcpcsShortDesc() {
        return hcpcsShortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public String getMediumDesc() {
        return mediumDesc;
    }

    public String getSecondaryCode1() {
        return secondaryCode1;
    }

    public String getSecondaryCode2() {
        return secondaryCode2;
    }

    public String getSecondaryCode3() {
        return secondaryCode3;
    }

    public String getSecondaryCode4() {
        return secondaryCode4;
    }

    public String getSecondaryText1() {
        return secondaryText1;
    }

    public String getSecondaryText2() {
        return secondaryText2;
    }

    public String getSecondaryText3() {
        return secondaryText3;
    }

    public String getSecondaryText4() {
        return secondaryText4;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getTitle1() {
        return title1;
    }

    public String getTitle2() {
        return title2;
    }

    /**
     * Each setter replaces one field and checks nothing. Passing null clears the field and keeps
     * it out of serialized output.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public void setCptCode(String cptCode) {
        this.cptCode = cptCode;
    }

    public void setHccCommunityFactor(String hccCommunityFactor) {
        this.hccCommunityFactor = hccCommunityFactor;
    }

    public void setHccInstitutionalFactor(String hccInstitutionalFactor) {
        this.hccInstitutionalFactor = hccInstitutionalFactor;
    }

    public void setHccModelCategory(String hccModelCategory) {
        this.hccModelCategory = hccModelCategory;
    }

    public void setHcpcsCode(String hcpcsCode) {
        this.hcpcsCode = hcpcsCode;
    }

    public void setHcpcsLongDesc(String hcpcsLongDesc) {
        this.hcpcsLongDesc = hcpcsLongDesc;
    }

    public void setHcpcsShortDesc(String hcpcsShortDesc) {
        this.hcpcsShortDesc = hcpcsShortDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    public void setMediumDesc(String mediumDesc) {
        this.mediumDesc = mediumDesc;
    }

    public void setSecondaryCode1(String secondaryCode1) {
        this.secondaryCode1 = secondaryCode1;
    }

    public void setSecondaryCode2(String secondaryCode2) {
        this.secondaryCode2 = secondaryCode2;
    }

    public void setSecondaryCode3(String secondaryCode3) {
        this.secondaryCode3 = secondaryCode3;
    }

    public void setSecondaryCode4(String secondaryCode4) {
        this.secondaryCode4 = secondaryCode4;
    }

    public void setSecondaryText1(String secondaryText1) {
        this.secondaryText1 = secondaryText1;
    }

    public void setSecondaryText2(String secondaryText2) {
        this.secondaryText2 = secondaryText2;
    }

    public void setSecondaryText3(String secondaryText3) {
        this.secondaryText3 = secondaryText3;
    }

    public void setSecondaryText4(String secondaryText4) {
        this.secondaryText4 = secondaryText4;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public void setTitle1(String title1) {
        this.title1 = title1;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }
}
