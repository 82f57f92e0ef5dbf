/*
 * Holds one EDI section's matching settings together with the per-run state the wider program
 * keeps on it while processing. The parent is known first only as parentId; the object link is
 * filled in later through setParent, which EdiTargetFile.resolveSectionParents does by looking the
 * id up in its section map. The full constructor creates the field and enumerator maps, and the
 * staging bucket, enumerator map and numbered-group map are also created on demand by their
 * getters when missing.
 */
package com.mitevan.services.edi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EdiSection {

    private String id;
    private String targetFileName;
    private String dataElementName;
    private List<Integer> qualifierPosition;
    private List<String> qualifierValue;
    private String parentId;
    /**
     * Null until setParent is called, even when parentId is set.
     */
    private EdiSection parent;
    private boolean isOutPutRow;
    private Map<String, List<EdiField>> fieldsByElementNameMap;
    /**
     * Neither constructor creates this map; getStagingBucket makes it on first use.
     */
    private HashMap<String, String> stagingbucket;
    private HashMap<String, Integer> numberedEnumeratorMap;
    private Map<String, List<EdiField>> fieldsByNumberedGroupMap;
    /**
     * Starts at 0; increaseSectionOccurrence adds one per call and resetNumberedSectionOccurrence
     * returns it to 0, so three calls after a reset give 3.
     */
    private int numberedSectionOccurrence;
    private boolean isNumberedSection;

    public EdiSection() {
    }

    public EdiSection(String id, String targetFileName, String dataElementName, List<Integer> qualifierPosition, List<String> qualifierValue, String parentId, boolean isOutPutRow, boolean isNumberedSection) {
        this.id = id;
        this.targetFileName = targetFileName;
        this.dataElementName = dataElementName;
        this.qualifierPosition = qualifierPosition;
        this.qualifierValue = qualifierValue;
        this.parentId = parentId;

        this.isOutPutRow = isOutPutRow;
        this.fieldsByElementNameMap = new HashMap<>();
        this.fieldsByNumberedGroupMap = new HashMap<>();
        this.numberedEnumeratorMap = new HashMap<>();
        this.numberedSectionOccurrence = 0;
        this.isNumberedSection = isNumberedSection;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public String getDataElementName() {
        return dataElementName;
    }

    public void setDataElementName(String dataElementName) {
        this.dataElementName = dataElementName;
    }

    public List<Integer> getQualifierPosition() {
        return qualifierPosition;
    }

    public void setQualifierPosition(List<Integer> qualifierPosition) {
        this.qualifierPosition = qualifierPosition;
    }

    public List<String> getQualifierValue() {
        return qualifierValue;
    }

    public void setQualifierValue(List<String> qualifierValue) {
        this.qualifierValue = qualifierValue;
    }

    public String getParentId() {
        return parentId;
    }

    public EdiSection getParent() {
        return parent;
    }

    public void setParent(EdiSection parent) {
        this.parent = parent;
    }

    public boolean isOutPutRow() {
        return isOutPutRow;
    }

    public void setOutPutRow(boolean outPutRow) {
        isOutPutRow = outPutRow;
    }

    public boolean isNumberedSection() {
        return isNumberedSection;
    }

    public int getNumberedSectionOccurrence() {
        return numberedSectionOccurrence;
    }

    public void increaseSectionOccurrence() {
        this.numberedSectionOccurrence++;
    }

    /**
     * Has no lazy creation, so on a section built with the no-arg constructor it returns null
     * unless a map was set.
     */
    public Map<String, List<EdiField>> getFieldsByElementNameMap() {
        return fieldsByElementNameMap;
    }

    public void setFieldsByElementNameMap(Map<String, List<EdiField>> fieldsByElementNameMap) {
        this.fieldsByElementNameMap = fieldsByElementNameMap;
    }

    public boolean hasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    /**
     * Declared below its accessors, but the false initializer still runs for both constructors
     * before their bodies.
     */
    private boolean hasData = false;

    /**
     * Returns the live map, so entries a caller puts into it stay on the section until the bucket
     * is cleared.
     */
    public HashMap<String, String> getStagingBucket() {
        if (stagingbucket==null) stagingbucket = new HashMap<>();
        return stagingbucket;
    }

    /**
     * Replaces the map instead of emptying it, so a reference a caller took earlier keeps its old
     * entries and no longer belongs to this section.
     */
    public void clearStagingBucket() {
        stagingbucket = new HashMap<>();
    }

    public void resetNumberedSectionOccurrence() {
        numberedSectionOccurrence = 0;
    }

    public HashMap<String, Integer> getNumberedEnumeratorMap() {
        if (numberedEnumeratorMap == null) {
            numberedEnumeratorMap = new HashMap<>();
        }
        return numberedEnumeratorMap;
    }

    public Map<String, List<EdiField>> getFieldsByNumberedGroupMap() {
        if (fieldsByNumberedGroupMap == null) {
            fieldsByNumberedGroupMap = new HashMap<>();
        }
        return fieldsByNumberedGroupMap;
    }

    /**
     * Prints only the id and the element-name map, whose lists show each field through
     * EdiField.toString.
     */
    @Override
    public String toString() {
        return "EdiSection{" +
                "id='" + id + '\'' +
                ", ediFields=" + fieldsByElementNameMap +
                '}';
    }
}
