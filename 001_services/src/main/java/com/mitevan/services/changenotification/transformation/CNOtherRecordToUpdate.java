/*
 * Holds one record to update: an internal id, a repository name, a string-to-string attribute map
 * and a trigger string, all changed through plain getters and setters with no checks.
 */
package com.mitevan.services.changenotification.transformation;

import java.util.HashMap;

public class CNOtherRecordToUpdate {

    private Long internalRecordId;
    private String repositoryName;
    private HashMap<String, String> attributes;
    private String targetTrigger;

    public CNOtherRecordToUpdate(Long internalRecordId, String repositoryName) {
        this.internalRecordId = internalRecordId;
        this.repositoryName = repositoryName;
        // The map starts empty, so callers can put attributes straight into the returned map; the
        // trigger stays null until it is set.
        this.attributes = new HashMap<>();
    }

    public Long getInternalRecordId() {
        return internalRecordId;
    }

    public void setInternalRecordId(Long internalRecordId) {
        this.internalRecordId = internalRecordId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    /**
     * Returns the stored map itself, not a copy, so puts made through it change this object;
     * setAttributes likewise stores whatever map it is given, null included.
     */
    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getTargetTrigger() {
        return targetTrigger;
    }

    public void setTargetTrigger(String targetTrigger) {
        this.targetTrigger = targetTrigger;
    }
}
