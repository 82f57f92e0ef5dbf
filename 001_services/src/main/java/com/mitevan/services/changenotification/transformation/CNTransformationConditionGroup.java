/*
 * A named group of CNTransformationCondition objects plus a groupAndOr string; getConditionList
 * hands out the list itself, which the constructor creates empty, so conditions are added by the
 * caller through that reference.
 */
package com.mitevan.services.changenotification.transformation;

import java.util.ArrayList;
import java.util.List;

public class CNTransformationConditionGroup {

    private String groupName;
    /**
     * Kept as free text; nothing here checks its value.
     */
    private String groupAndOr;

    private List<CNTransformationCondition> conditionList;

    public CNTransformationConditionGroup() {
        this.conditionList = new ArrayList<>();
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupAndOr() {
        return groupAndOr;
    }

    public void setGroupAndOr(String groupAndOr) {
        this.groupAndOr = groupAndOr;
    }

    public List<CNTransformationCondition> getConditionList() {
        return conditionList;
    }

    @Override
    public String toString() {
        return "CNTransformationConditionGroup{" +
                "groupName='" + groupName + '\'' +
                ", groupAndOr='" + groupAndOr + '\'' +
                ", conditionList=" + conditionList +
                '}';
    }

}
