/*
 * A named, mutable holder for an ordered list of CNTransformationRule objects; getRules returns
 * the list itself, so callers add rules through that reference rather than through a setter.
 */
package com.mitevan.services.changenotification.transformation;

import java.util.ArrayList;
import java.util.List;

public class CNTransformation {

    private String name;

    private List<CNTransformationRule> rules;

    public CNTransformation() {
        this.rules = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CNTransformationRule> getRules() {
        return rules;
    }

    @Override
    public String toString() {
        return "CNTransformation{" +
                "name='" + name + '\'' +
                ", rules=" + rules +
                '}';
    }

}
