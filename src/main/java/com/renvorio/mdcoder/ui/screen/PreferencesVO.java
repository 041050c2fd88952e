/*
 * Holds a set of user preference values as mutable public fields, each also reachable through a
 * plain getter and setter that read or write that same field with no checks. Three values are
 * strings and one is a date, and these start as null; all the rest are booleans that start as
 * false until set. Because the fields are public, code can bypass the accessors, and both routes
 * see the same state.
 */
package com.renvorio.mdcoder.ui.screen;

import java.util.Date;

public class PreferencesVO {


    /**
     * String preferences have no list of allowed values in this class: any text, an empty string
     * or null is kept as given, and the meaning of each value is left to the code that reads it.
     */
    public String selectedViewMode;
    public String defaultLocation;
    /**
     * Holds a reference to a mutable Date; nothing here copies it, so whoever set it and whoever
     * reads it share one object.
     */
    public Date defaultDob;

    /**
     * Every boolean field below starts false through Java's default, so a new instance reports
     * each option as off until something sets it.
     */
    public boolean rememberLastDos;
    public boolean usePatientLocationNewCharges;
    public boolean skipDateLocationScreen;
    public boolean disableFutureDateOfService;
    public boolean showSchedulerOnLogin;
    public boolean askForLocationOnLogin;
    public boolean askToSubmitChargesOnLogin;
    public boolean gpsSelectedLocations;
    public boolean confirmPatientRemoval;
    //charges
    public boolean enableNewChargeDosEmpty;
    public boolean enableQuickPick;
    /**
     * The only string among the charge settings apart from afterChargeGoTo; null until assigned.
     */
    public String primaryChargeScreen;
    public boolean hideRecentlyIcdUsedCodes;
    public boolean appendMostRecentIcdsToCharge;
    public boolean appendMostRecentIcdsToFollowupCharge;
    public boolean useSubsequentDateOnClone;
    public boolean hideRecentlyCptUsedCodes;
    public boolean hideRecentlyModUsedCodes;
    public boolean hideCodeNumbers;
    /**
     * Free-form like primaryChargeScreen; an unrecognized value is stored without complaint.
     */
    public String afterChargeGoTo;
    public boolean addMyPrevIcdOnly;
    public boolean searchFavoritesOnly;
    public boolean blockChargesWithoutCPT;
    public boolean disableNoIcdWarning;
    public boolean scrollToPatientAfterEdit;
    public boolean dontSortDrilldowns;
    public boolean disableSavingChargesWithoutICDcodes;
    public boolean enableDuplicateChargeDetection;
    public boolean enableHudsonPlaceOfServiceSelection;
    public boolean submitSchedulerApprovedChargesImmediately;
    //charge modifiers
    public boolean enableFetalModifiers;
    public boolean enableGestationModifiers;
    public boolean enableAssistantSurgeonModifiers;
    //security
    public boolean requireLoginPassword;
    public boolean enableScreenLock;

    /**
     * These three trailing flags sit outside the commented groups but behave like the others:
     * false by default and stored as given.
     */
    public boolean askToAddChargeAfterNewPatient;
    public boolean askToAddImageAfterNewPatient;
    public boolean keepPatientSearchAfterAction;


    /**
     * Accessors are listed alphabetically by name rather than in field order; each getter returns
     * its field unchanged and never computes or substitutes a default.
     */
    public String getAfterChargeGoTo() {
        return afterChargeGoTo;
    }

    /**
     * Returns the stored Date object itself, so a caller that modifies the result changes the
     * preference held here.
     */
    public Date getDefaultDob() {
        return defaultDob;
    }

    /**
     * Returns null if neither setDefaultLocation nor a direct write to the public field has
     * supplied a value.
     */
    public String getDefaultLocation() {
        return defaultLocation;
    }

    public String getPrimaryChargeScreen() {
        return primaryChargeScreen;
    }

    /**
     * Same null-until-set rule as the other string getters.
     */
    public String getSelectedViewMode() {
        return selectedViewMode;
    }

    /**
     * Boolean getters use the is- prefix; each reads exactly one field and returns false for any
     * flag never set.
     */
    public boolean isAddMyPrevIcdOnly() {
        return addMyPrevIcdOnly;
    }

    public boolean isAppendMostRecentIcdsToCharge() {
        return appendMostRecentIcdsToCharge;
    }

    public boolean isAppendMostRecentIcdsToFollowupCharge() {
        return appendMostRecentIcdsToFollowupCharge;
    }

    public boolean isAskForLocationOnLogin() {
        return askForLocationOnLogin;
    }

    public boolean isAskToAddChargeAfterNewPatient() {
        return askToAddChargeAfterNewPatient;
    }

    public boolean isAskToAddImageAfterNewPatient() {
        return askToAddImageAfterNewPatient;
    }

    public boolean isAskToSubmitChargesOnLogin() {
        return askToSubmitChargesOnLogin;
    }

    public boolean isBlockChargesWithoutCPT() {
        return blockChargesWithoutCPT;
    }

    public boolean isConfirmPatientRemoval() {
        return confirmPatientRemoval;
    }

    public boolean isDisableFutureDateOfService() {
        return disableFutureDateOfService;
    }

    public boolean isDisableNoIcdWarning() {
        return disableNoIcdWarning;
    }

    /**
     * Name mirrors the field exactly, including the lowercase "codes" after "ICD".
     */
    public boolean isDisableSavingChargesWithoutICDcodes() {
        return disableSavingChargesWithoutICDcodes;
    }

    public boolean isDontSortDrilldowns() {
        return dontSortDrilldowns;
    }

    public boolean isEnableAssistantSurgeonModifiers() {
        return enableAssistantSurgeonModifiers;
    }

    public boolean isEnableDuplicateChargeDetection() {
        return enableDuplicateChargeDetection;
    }

    public boolean isEnableFetalModifiers() {
        return enableFetalModifiers;
    }

    public boolean isEnableGestationModifiers() {
        return enableGestationModifiers;
    }

    public boolean isEnableHudsonPlaceOfServiceSelection() {
        return enableHudsonPlaceOfServiceSelection;
    }

    public boolean isEnableNewChargeDosEmpty() {
        return enableNewChargeDosEmpty;
    }

    /**
     * Returns true only after setEnableQuickPick(true) or a direct field write; a new instance
     * returns false.
     */
    public boolean isEnableQuickPick() {
        return enableQuickPick;
    }

    public boolean isEnableScreenLock() {
        return enableScreenLock;
    }

    public boolean isGpsSelectedLocations() {
        return gpsSelectedLocations;
    }

    public boolean isHideCodeNumbers() {
        return hideCodeNumbers;
    }

    public boolean isHideRecentlyCptUsedCodes() {
        return hideRecentlyCptUsedCodes;
    }

    public boolean isHideRecentlyIcdUsedCodes() {
        return hideRecentlyIcdUsedCodes;
    }

    public boolean isHideRecentlyModUsedCodes() {
        return hideRecentlyModUsedCodes;
    }

    public boolean isKeepPatientSearchAfterAction() {
        return keepPatientSearchAfterAction;
    }

    public boolean isRememberLastDos() {
        return rememberLastDos;
    }

    public boolean isRequireLoginPassword() {
        return requireLoginPassword;
    }

    public boolean isScrollToPatientAfterEdit() {
        return scrollToPatientAfterEdit;
    }

    public boolean isSearchFavoritesOnly() {
        return searchFavoritesOnly;
    }

    public boolean isShowSchedulerOnLogin() {
        return showSchedulerOnLogin;
    }

    public boolean isSkipDateLocationScreen() {
        return skipDateLocationScreen;
    }

    public boolean isSubmitSchedulerApprovedChargesImmediately() {
        return submitSchedulerApprovedChargesImmediately;
    }

    public boolean isUsePatientLocationNewCharges() {
        return usePatientLocationNewCharges;
    }

    public boolean isUseSubsequentDateOnClone() {
        return useSubsequentDateOnClone;
    }

    /**
     * Setters assign the argument and do nothing else: no validation, no persistence and no
     * notification, so a change is seen only by code that reads this object afterwards.
     */
    public void setAddMyPrevIcdOnly(boolean addMyPrevIcdOnly) {
        this.addMyPrevIcdOnly = addMyPrevIcdOnly;
    }

    /**
     * Stores null or an empty string as readily as real text.
     */
    public void setAfterChargeGoTo(String afterChargeGoTo) {
        this.afterChargeGoTo = afterChargeGoTo;
    }

    public void setAppendMostRecentIcdsToCharge(boolean appendMostRecentIcdsToCharge) {
        this.appendMostRecentIcdsToCharge = appendMostRecentIcdsToCharge;
    }

    public void setAppendMostRecentIcdsToFollowupCharge(boolean appendMostRecentIcdsToFollowupCharge) {
        this.appendMostRecentIcdsToFollowupCharge = appendMostRecentIcdsToFollowupCharge;
    }

    public void setAskForLocationOnLogin(boolean askForLocationOnLogin) {
        this.askForLocationOnLogin = askForLocationOnLogin;
    }

    public void setAskToAddChargeAfterNewPatient(boolean askToAddChargeAfterNewPatient) {
        this.askToAddChargeAfterNewPatient = askToAddChargeAfterNewPatient;
    }

    public void setAskToAddImageAfterNewPatient(boolean askToAddImageAfterNewPatient) {
        this.askToAddImageAfterNewPatient = askToAddImageAfterNewPatient;
    }

    public void setAskToSubmitChargesOnLogin(boolean askToSubmitChargesOnLogin) {
        this.askToSubmitChargesOnLogin = askToSubmitChargesOnLogin;
    }

    public void setBlockChargesWithoutCPT(boolean blockChargesWithoutCPT) {
        this.blockChargesWithoutCPT = blockChargesWithoutCPT;
    }

    public void setConfirmPatientRemoval(boolean confirmPatientRemoval) {
        this.confirmPatientRemoval = confirmPatientRemoval;
    }

    /**
     * Keeps the caller's Date instance; later changes to that instance alter this preference too,
     * and passing null clears it.
     */
    public void setDefaultDob(Date defaultDob) {
        this.defaultDob = defaultDob;
    }

    /**
     * Passing null returns the location to its initial unset state.
     */
    public void setDefaultLocation(String defaultLocation) {
        this.defaultLocation = defaultLocation;
    }

    public void setDisableFutureDateOfService(boolean disableFutureDateOfService) {
        this.disableFutureDateOfService = disableFutureDateOfService;
    }

    public void setDisableNoIcdWarning(boolean disableNoIcdWarning) {
        this.disableNoIcdWarning = disableNoIcdWarning;
    }

    public void setDisableSavingChargesWithoutICDcodes(boolean disableSavingChargesWithoutICDcodes) {
        this.disableSavingChargesWithoutICDcodes = disableSavingChargesWithoutICDcodes;
    }

    public void setDontSortDrilldowns(boolean dontSortDrilldowns) {
        this.dontSortDrilldowns = dontSortDrilldowns;
    }

    public void setEnableAssistantSurgeonModifiers(boolean enableAssistantSurgeonModifiers) {
        this.enableAssistantSurgeonModifiers = enableAssistantSurgeonModifiers;
    }

    public void setEnableDuplicateChargeDetection(boolean enableDuplicateChargeDetection) {
        this.enableDuplicateChargeDetection = enableDuplicateChargeDetection;
    }

    public void setEnableFetalModifiers(boolean enableFetalModifiers) {
        this.enableFetalModifiers = enableFetalModifiers;
    }

    public void setEnableGestationModifiers(boolean enableGestationModifiers) {
        this.enableGestationModifiers = enableGestationModifiers;
    }

    public void setEnableHudsonPlaceOfServiceSelection(boolean enableHudsonPlaceOfServiceSelection) {
        this.enableHudsonPlaceOfServiceSelection = enableHudsonPlaceOfServiceSelection;
    }

    /**
     * Calling a boolean setter twice with the same value is harmless; the field simply holds the
     * latest argument.
     */
    public void setEnableNewChargeDosEmpty(boolean enableNewChargeDosEmpty) {
        this.enableNewChargeDosEmpty = enableNewChargeDosEmpty;
    }

    public void setEnableQuickPick(boolean enableQuickPick) {
        this.enableQuickPick = enableQuickPick;
    }

    public void setEnableScreenLock(boolean enableScreenLock) {
        this.enableScreenLock = enableScreenLock;
    }

    public void setGpsSelectedLocations(boolean gpsSelectedLocations) {
        this.gpsSelectedLocations = gpsSelectedLocations;
    }

    public void setHideCodeNumbers(boolean hideCodeNumbers) {
        this.hideCodeNumbers = hideCodeNumbers;
    }

    public void setHideRecentlyCptUsedCodes(boolean hideRecentlyCptUsedCodes) {
        this.hideRecentlyCptUsedCodes = hideRecentlyCptUsedCodes;
    }

    public void setHideRecentlyIcdUsedCodes(boolean hideRecentlyIcdUsedCodes) {
        this.hideRecentlyIcdUsedCodes = hideRecentlyIcdUsedCodes;
    }

    public void setHideRecentlyModUsedCodes(boolean hideRecentlyModUsedCodes) {
        this.hideRecentlyModUsedCodes = hideRecentlyModUsedCodes;
    }

    public void setKeepPatientSearchAfterAction(boolean keepPatientSearchAfterAction) {
        this.keepPatientSearchAfterAction = keepPatientSearchAfterAction;
    }

    /**
     * Overwrites any earlier choice; the previous string is dropped with no record kept.
     */
    public void setPrimaryChargeScreen(String primaryChargeScreen) {
        this.primaryChargeScreen = primaryChargeScreen;
    }

    public void setRememberLastDos(boolean rememberLastDos) {
        this.rememberLastDos = rememberLastDos;
    }

    public void setRequireLoginPassword(boolean requireLoginPassword) {
        this.requireLoginPassword = requireLoginPassword;
    }

    public void setScrollToPatientAfterEdit(boolean scrollToPatientAfterEdit) {
        this.scrollToPatientAfterEdit = scrollToPatientAfterEdit;
    }

    public void setSearchFavoritesOnly(boolean searchFavoritesOnly) {
        this.searchFavoritesOnly = searchFavoritesOnly;
    }

    /**
     * Only assigns the field; no view is refreshed here when the mode changes.
     */
    public void setSelectedViewMode(String selectedViewMode) {
        this.selectedViewMode = selectedViewMode;
    }

    public void setShowSchedulerOnLogin(boolean showSchedulerOnLogin) {
        this.showSchedulerOnLogin = showSchedulerOnLogin;
    }

    public void setSkipDateLocationScreen(boolean skipDateLocationScreen) {
        this.skipDateLocationScreen = skipDateLocationScreen;
    }

    public void setSubmitSchedulerApprovedChargesImmediately(boolean submitSchedulerApprovedChargesImmediately) {
        this.submitSchedulerApprovedChargesImmediately = submitSchedulerApprovedChargesImmediately;
    }

    public void setUsePatientLocationNewCharges(boolean usePatientLocationNewCharges) {
        this.usePatientLocationNewCharges = usePatientLocationNewCharges;
    }

    /**
     * Last setter in alphabetical order; like all of them it returns nothing and simply assigns.
     */
    public void setUseSubsequentDateOnClone(boolean useSubsequentDateOnClone) {
        this.useSubsequentDateOnClone = useSubsequentDateOnClone;
    }
}
