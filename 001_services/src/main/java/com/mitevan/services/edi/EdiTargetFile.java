/*
 * Keeps a file's sections in one map and answers tree questions by scanning it: the root, the
 * children of a section, the section carrying a data row, and the size of a numbered field group.
 * resolveSectionParents must run first, because each scan reads the parent objects it sets. When
 * several sections match, the one returned follows HashMap iteration order.
 */
package com.mitevan.services.edi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EdiTargetFile {

    private Integer id;
    private String fileName;
    /**
     * Parent resolution looks sections up here by parentId, so the keys need to be the section ids
     * for links to form.
     */
    private Map<String, EdiSection> ediSections = new HashMap<>();
    private List<String> headers = new ArrayList<>();

    public EdiTargetFile() {
    }

    public EdiTargetFile(Integer id, String fileName) {
        this.id = id;
        this.fileName = fileName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Map<String, EdiSection> getEdiSections() {
        return ediSections;
    }

    public void setEdiSections(Map<String, EdiSection> ediSections) {
        this.ediSections = ediSections;
    }
    
    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    /**
     * Returns the first section found with a null parent, or null when the map is empty or every
     * section has a parent; before parents are resolved every parent is null, so any section may
     * be returned.
     */
    public EdiSection getRootSection() {

        EdiSection rootSection = null;

        for (Map.Entry<String, EdiSection> entry : getEdiSections().entrySet()) {
            EdiSection section = entry.getValue();
            if (section.getParent() == null || section.getParent().toString().length() == 0 || section.getParent().equals("null")) {
                rootSection = section;
                break;
            }
        }

        return rootSection;
    }

    /**
     * A section that is itself an output row is returned as is. Otherwise the scan returns the
     * first section that is a direct child of the current one, whatever its output flag, or the
     * current one's parent when that parent is an output row; null if neither exists.
     */
    public EdiSection getDataRowSection(EdiSection currentRowSection) {

        if (currentRowSection.isOutPutRow()) {
            return currentRowSection;
        } else {
            EdiSection dataRowSection = null;
            for (Map.Entry<String, EdiSection> entry : getEdiSections().entrySet()) {
                EdiSection section = entry.getValue();
                if ((section.getParent() != null && section.getParent().getId().equals(currentRowSection.getId())) || ((currentRowSection.getParent() != null) && currentRowSection.getParent().getId().equals(section.getId()) && section.isOutPutRow())) {
                    return section;
                }
            }
            return dataRowSection;
        }
    }

    /**
     * Collects direct children only, matched by parent id, in map iteration order; parentless
     * sections are skipped and an empty list comes back when nothing matches.
     */
    public ArrayList<EdiSection> getChildSections(EdiSection parentSection) {

        ArrayList<EdiSection> childSections = new ArrayList<>();

        for (Map.Entry<String, EdiSection> entry : getEdiSections().entrySet()) {
            EdiSection section = entry.getValue();
            EdiSection sectionParent = section.getParent();
            String parentId = null;
            if (sectionParent != null) {
                parentId = sectionParent.getId();
            }
            if (parentId != null && parentId.equals(parentSection.getId())) {
                childSections.add(section);
            }
        }

        return childSections;
    }

    public void resolveSectionParents() {

        ArrayList<EdiSection> children = new ArrayList<>();

        for (Map.Entry<String, EdiSection> entry : getEdiSections().entrySet()) {

            EdiSection section = entry.getValue();
            String sectionParentId = section.getParentId();
            // A parentId that is null or not a key in the map gives a null parent, which is how
            // root sections end up parentless.
            section.setParent(getEdiSections().get(sectionParentId));
        }
    }

    /**
     * Returns the list size under that group name in the first section found having it, or 0 when
     * no section has the group.
     */
    public Integer getNumberedGroupSize(String numberedGroupName) {

        Integer result = 0;

        for (Map.Entry<String, EdiSection> entry : getEdiSections().entrySet()) {
            EdiSection section = entry.getValue();
            List<EdiField> group = section.getFieldsByNumberedGroupMap().get(numberedGroupName);
            if (group != null) {
                result = group.size();
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "EdiTargetFile{" +
                "fileName='" + fileName + '\'' +
                ", ediSections=" + ediSections +
                '}';
    }
}
