/*
 * Describes one rule: where its target lives (repository, link relationship or SQL), a target
 * attribute name, the source of the target value, and an ordered list of condition groups. It is a
 * mutable bean whose strings start null and whose flags start false, except the group list, which
 * the constructor fills with an empty list. Groups are added by changing the list that
 * getConditionGroups returns, since no setter replaces it. toString reports the scalar fields
 * only.
 */
package com.mitevan.services.changenotification.transformation;

import java.util.ArrayList;
import java.util.List;

public class CNTransformationRule {

    /**
     * targetRepository, targetLinkRelationship and targetSql are separate strings; nothing here
     * requires exactly one of them to be set.
     */
    private String targetRepository;
    private String targetLinkRelationship;
    private String targetSql;
    /**
     * Primitive boolean, so it defaults to false and cannot be unset; its getter is named
     * getDeleteTargetFromSql rather than isDeleteTargetFromSql, unlike isExclusive.
     */
    private boolean deleteTargetFromSql;
    private String targetAttributeName;
    private String name;
    /**
     * Unlike the two flags, sequence is a boxed Integer and stays null until it is set.
     */
    private Integer sequence;
    private boolean exclusive;

    /**
     * These seven fields share names and types with CNTransformationCondition; the code here
     * copies nothing between the two classes.
     */
    private String targetValueLiteral;
    private String targetValueSourceRepository;
    private String targetValueSourceAttribute;
    private String targetValueSourceLinkRelationship;
    private String targetValueSourceSql;
    private String targetValueSourceRestrictedName;
    private String targetTrigger;

    /**
     * Never null through this class: it is created in the constructor and exposed only by
     * reference, so callers add, remove or reorder groups directly on the returned list.
     */
    private List<CNTransformationConditionGroup> conditionGroups;

    public CNTransformationRule() {
        // An empty list, not null, means a rule with no groups, so code that loops over it needs
        // no null check.
        this.conditionGroups = new ArrayList<>();
    }

    public String getTargetRepository() {
        return targetRepository;
    }

    public void setTargetRepository(String targetRepository) {
        this.targetRepository = targetRepository;
    }

    public String getTargetLinkRelationship() {
        return targetLinkRelationship;
    }

    public void setTargetLinkRelationship(String targetLinkRelationship) {
        this.targetLinkRelationship = targetLinkRelationship;
    }

    public String getTargetSql() {
        return targetSql;
    }

    public void setTargetSql(String targetSql) {
        this.targetSql = targetSql;
    }

    public boolean getDeleteTargetFromSql() {
        return deleteTargetFromSql;
    }

    public void setDeleteTargetFromSql(boolean deleteTargetFromSql) {
        this.deleteTargetFromSql = deleteTargetFromSql;
    }

    public String getTargetAttributeName() {
        return targetAttributeName;
    }

    public void setTargetAttributeName(String targetAttributeName) {
        this.targetAttributeName = targetAttributeName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public String getTargetTrigger() {
        return targetTrigger;
    }

    public void setTargetTrigger(String targetTrigger) {
        this.targetTrigger = targetTrigger;
    }

    public String getTargetValueLiteral() {
        return targetValueLiteral;
    }

    public void setTargetValueLiteral(String targetValueLiteral) {
        this.targetValueLiteral = targetValueLiteral;
    }

    public String getTargetValueSourceRepository() {
        return targetValueSourceRepository;
    }

    public void setTargetValueSourceRepository(String targetValueSourceRepository) {
        this.targetValueSourceRepository = targetValueSourceRepository;
    }

    public String getTargetValueSourceAttribute() {
        return targetValueSourceAttribute;
    }

    public void setTargetValueSourceAttribute(String targetValueSourceAttribute) {
        this.targetValueSourceAttribute = targetValueSourceAttribute;
    }

    public String getTargetValueSourceLinkRelationship() {
        return targetValueSourceLinkRelationship;
    }

    public void setTargetValueSourceLinkRelationship(String targetValueSourceLinkRelationship) {
        this.targetValueSourceLinkRelationship = targetValueSourceLinkRelationship;
    }

    public String getTargetValueSourceSql() {
        return targetValueSourceSql;
    }

    public void setTargetValueSourceSql(String targetValueSourceSql) {
        this.targetValueSourceSql = targetValueSourceSql;
    }

    public String getTargetValueSourceRestrictedName() {
        return targetValueSourceRestrictedName;
    }

    public void setTargetValueSourceRestrictedName(String targetValueSourceRestrictedName) {
        this.targetValueSourceRestrictedName = targetValueSourceRestrictedName;
    }

    /**
     * Returns the stored list itself; any change made through it is a change to this rule.
     */
    public List<CNTransformationConditionGroup> getConditionGroups() {
        return conditionGroups;
    }

    /**
     * Omits conditionGroups, so two rules that differ only in their groups print the same.
     * Booleans print as true or false, but deleteTargetFromSql is wrapped in quotes, for example
     * deleteTargetFromSql='false', while exclusive is not.
     */
    @Override
    public String toString() {
        return "CNTransformationRule{" +
                "targetRepository='" + targetRepository + '\'' +
                ", targetLinkRelationship='" + targetLinkRelationship + '\'' +
                ", targetSql='" + targetSql + '\'' +
                ", deleteTargetFromSql='" + deleteTargetFromSql + '\'' +
                ", targetAttributeName='" + targetAttributeName + '\'' +
                ", name='" + name + '\'' +
                ", sequence=" + sequence +
                ", exclusive=" + exclusive +
                ", targetValueLiteral='" + targetValueLiteral + '\'' +
                ", targetValueSourceRepository='" + targetValueSourceRepository + '\'' +
                ", targetValueSourceAttribute='" + targetValueSourceAttribute + '\'' +
                ", targetValueSourceLinkRelationship='" + targetValueSourceLinkRelationship + '\'' +
                ", targetValueSourceSql='" + targetValueSourceSql + '\'' +
                ", targetValueSourceRestrictedName='" + targetValueSourceRestrictedName + '\'' +
                ", targetTrigger='" + targetTrigger + '\'' +
                '}';
    }

}
