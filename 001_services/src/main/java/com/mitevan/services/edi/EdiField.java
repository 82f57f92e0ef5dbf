/*
 * Plain data holder for one mapped EDI field: the all-args constructor or the setters fill its
 * settings, and the getters hand them back unchanged with no validation. Beyond storage it only
 * builds an enumerated header label from the name, makes a field-by-field copy through getClone,
 * and prints a short summary of five fields. The two qualifier lists are kept by reference, so the
 * holder, any list the caller still holds and every clone all share them.
 */
package com.mitevan.services.edi;

import java.util.List;

/**
 * Implementing Cloneable is what lets getClone call Object.clone without it throwing
 * CloneNotSupportedException.
 */
public class EdiField implements Cloneable {

    private String id;
    private String name;
    private String ediSectionId;

    private String dataElementName;
    /**
     * Neither the constructor nor the setter copies these lists, so later changes the caller makes
     * to the passed list show through this field.
     */
    private List<Integer> qualifierPosition;
    private List<String> qualifierValue;
  
    /**
     * Boolean settings stay false when a holder is built with the no-arg constructor and never
     * set.
     */
    private boolean isInherited;
    /**
     * The Integer settings are boxed and stay null until set; code that unboxes one into an int
     * without a null check throws NullPointerException.
     */
    private Integer dataPosition;
    private String literalValue;
    private Integer maxLength;
    private boolean concatenateConsecutiveElements;
    private Integer maxConsecutiveElements;
    private String repeatingFieldDelimiter;
    private boolean shouldTrim;

    private boolean isNumbered;
    private Integer maxNumbered;
    private String numberedGroup;
    private Integer numberedSequence;

    private boolean isRecurring;
    private Integer recurringInterval;
    private Integer recurringQualifierPosition;
    private Integer recurringDataOffset;
    private Integer recurringMaxValues;

    private Integer fieldPosition;

    /**
     * Not a constructor parameter, so it is null after either constructor and only changes through
     * its setter; getClone does carry it over to the copy.
     */
    private Integer internalRepeatIndex;

    /**
     * Leaves every reference field null and every boolean false, for callers that fill the holder
     * through setters.
     */
    public EdiField() {
    }

    /**
     * Copies each argument into the field of the same name with no checks, so nulls and empty
     * lists are stored as given; internalRepeatIndex is the one field left out.
     */
    public EdiField(String id, String name, String ediSectionId, String dataElementName, List<Integer> qualifierPosition, List<String> qualifierValue, boolean isInherited, Integer dataPosition, String literalValue, Integer maxLength, boolean concatenateConsecutiveElements, Integer maxConsecutiveElements, String repeatingFieldDelimiter, boolean shouldTrim, boolean isNumbered, Integer maxNumbered, String numberedGroup, Integer numberedSequence, boolean isRecurring, Integer recurringInterval, Integer recurringQualifierPosition, Integer recurringDataOffset, Integer recurringMaxValues, Integer fieldPosition) {
        this.id = id;
        this.name = name;
        this.ediSectionId = ediSectionId;
        this.dataElementName = dataElementName;
        this.qualifierPosition = qualifierPosition;
        this.qualifierValue = qualifierValue;
        this.isInherited = isInherited;
        this.dataPosition = dataPosition;
        this.literalValue = literalValue;
        this.maxLength = maxLength;
        this.concatenateConsecutiveElements = concatenateConsecutiveElements;
        this.maxConsecutiveElements = maxConsecutiveElements;
        this.repeatingFieldDelimiter = repeatingFieldDelimiter;
        this.shouldTrim = shouldTrim;
        this.isNumbered = isNumbered;
        this.maxNumbered = maxNumbered;
        this.numberedGroup = numberedGroup;
        this.numberedSequence = numberedSequence;
        this.isRecurring = isRecurring;
        this.recurringInterval = recurringInterval;
        this.recurringQualifierPosition = recurringQualifierPosition;
        this.recurringDataOffset = recurringDataOffset;
        this.recurringMaxValues = recurringMaxValues;
        this.fieldPosition = fieldPosition;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getEdiSectionId() {
        return ediSectionId;
    }
    public void setEdiSectionId(String ediSectionId) {
        this.ediSectionId = ediSectionId;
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
    /**
     * The boolean accessors drop the field's is prefix in their names, so bean-style tools see
     * properties called inherited, numbered and recurring, while the trim flag keeps its full name
     * as isShouldTrim.
     */
    public boolean isInherited() {
        return isInherited;
    }
    public void setInherited(boolean inherited) {
        isInherited = inherited;
    }

    public Integer getDataPosition() {
        return dataPosition;
    }
    public void setDataPosition(Integer dataPosition) {
        this.dataPosition = dataPosition;
    }

    public String getLiteralValue() {
        return literalValue;
    }
    public void setLiteralValue(String literalValue) {
        this.literalValue = literalValue;
    }

    public Integer getMaxLength() {
        return maxLength;
    }
    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isConcatenateConsecutiveElements() {
        return concatenateConsecutiveElements;
    }
    public void setConcatenateConsecutiveElements(boolean concatenateConsecutiveElements) {
        this.concatenateConsecutiveElements = concatenateConsecutiveElements;
    }

    public Integer getMaxConsecutiveElements() {
        return maxConsecutiveElements;
    }
    public void setMaxConsecutiveElements(Integer maxConsecutiveElements) {
        this.maxConsecutiveElements = maxConsecutiveElements;
    }

    public String getRepeatingFieldDelimiter() {
        return repeatingFieldDelimiter;
    }
    public void setRepeatingFieldDelimiter(String repeatingFieldDelimiter) {
        this.repeatingFieldDelimiter = repeatingFieldDelimiter;
    }

    public boolean isShouldTrim() {
        return shouldTrim;
    }
    public void setShouldTrim(boolean shouldTrim) {
        this.shouldTrim = shouldTrim;
    }

    public boolean isNumbered() {
        return isNumbered;
    }
    public void setNumbered(boolean isNumbered) {
        this.isNumbered = isNumbered;
    }

    public Integer getMaxNumbered() {
        return maxNumbered;
    }
    public void setMaxNumbered(Integer maxNumbered) {
        this.maxNumbered = maxNumbered;
    }

    public String getNumberedGroup() {
        return numberedGroup;
    }
    public void setNumberedGroup(String numberedGroup) {
        this.numberedGroup = numberedGroup;
    }

    public Integer getNumberedSequence() {
        return numberedSequence;
    }
    public void setNumberedSequence(Integer numberedSequence) {
        this.numberedSequence = numberedSequence;
    }

    public boolean isRecurring() {
        return isRecurring;
    }
    public void setRecurring(boolean isRecurring) {
        this.isRecurring = isRecurring;
    }

    public Integer getRecurringInterval() {
        return recurringInterval;
    }
    public void setRecurringInterval(Integer recurringInterval) {
        this.recurringInterval = recurringInterval;
    }

    public Integer getRecurringQualifierPosition() {
        return recurringQualifierPosition;
    }
    public void setRecurringQualifierPosition(Integer recurringQualifierPosition) {
        this.recurringQualifierPosition = recurringQualifierPosition;
    }

    public Integer getRecurringDataOffset() {
        return recurringDataOffset;
    }
    public void setRecurringDataOffset(Integer recurringDataOffset) {
        this.recurringDataOffset = recurringDataOffset;
    }

    public Integer getRecurringMaxValues() {
        return recurringMaxValues;
    }
    public void setRecurringMaxValues(Integer recurringMaxValues) {
        this.recurringMaxValues = recurringMaxValues;
    }

    public Integer getFieldPosition() {
        return fieldPosition;
    }
    public void setFieldPosition(Integer fieldPosition) {
        this.fieldPosition = fieldPosition;
    }

    /**
     * Joins the name and the index with one space, for example name Qty and index 2 give Qty 2; a
     * null name or index is printed as the text null.
     */
    public String getEnumeratedHeader(Integer i) {
        return this.name + " " + i;
    }

    public Integer getInternalRepeatIndex() {
        return internalRepeatIndex;
    }
    public void setInternalRepeatIndex(Integer internalRepeatIndex) {
        this.internalRepeatIndex = internalRepeatIndex;
    }

    /**
     * Object.clone makes a shallow copy: scalar and boxed values are copied, but the clone points
     * at the same qualifier lists as the original, so editing a list through either one changes
     * both.
     */
    public EdiField getClone() {
        try {
            return (EdiField) this.clone();
        } catch (CloneNotSupportedException e) {
            // If cloning ever failed, the trace is printed and the method falls through to return
            // this same instance instead of a copy.
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        // Only id, name, dataElementName and the two qualifier lists appear; qualifierValue is
        // wrapped in quotes around the list's own text, giving for example qualifierValue='[A,
        // B]'.
        return "EdiField{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", dataElementName='" + dataElementName + '\'' +
                ", qualifierPosition=" + qualifierPosition +
                ", qualifierValue='" + qualifierValue + '\'' +
                '}';
    }
}
