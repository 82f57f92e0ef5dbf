package com.mitevan.services.util;

/**
 * Holds one attribute definition as plain strings. Only the data size is converted to a number.
 * limitValues and attributePriority are never set by the constructor and stay null until their
 * setters are called.
 */
public class ExtendedAttribute 
{
    private String codeSetName          =   null;
    private String limitValues          =   null;
    private String attributePriority    =   null;
    private String attributeType        =   null;
    private String attributeRequired    =   null;
    private int dataSize                =   0;
    private String isRepeatable         =   null;
    private String repeatSeparator      =   null;
    private String attributeName        =   null;
    
    /**
     * The constructor does not check the type argument against these two values; any string is
     * stored.
     */
    public static final String ATTRIBUTE_TYPE_NUMBER = "Number";
    public static final String ATTRIBUTE_TYPE_TEXT = "Text";
    
    /**
     * Arguments are stored as given, without trimming or checks. The size is parsed as a decimal
     * int, so "40" gives a dataSize of 40.
     */
    public ExtendedAttribute(String aName,String type,String size,String required,String codes,String repeatable,String separator)
    {
        attributeName = aName;
        attributeType = type;
        
        // A null, blank or non-numeric size such as "40.5" does not stop construction. The message
        // is printed and dataSize keeps its default of 0.
        try
        {
            dataSize = Integer.parseInt(size);
        }
        catch(Exception x)
        {
            System.out.println("ExtendedAttribute: unable to parse data size: '"+size+"'");
        }
        
        attributeRequired = required;
        codeSetName = codes;
        isRepeatable = repeatable;
        repeatSeparator = separator;
    }

    /**
     * @return the attributeName
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * @param attributeName the attributeName to set
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
     * @return the attributePriority
     */
    public String getAttributePriority() {
        return attributePriority;
    }

    /**
     * @param attributePriority the attributePriority to set
     */
    public void setAttributePriority(String attributePriority) {
        this.attributePriority = attributePriority;
    }

    /**
     * @return the attributeRequired
     */
    public String getAttributeRequired() {
        return attributeRequired;
    }

    /**
     * @param attributeRequired the attributeRequired to set
     */
    public void setAttributeRequired(String attributeRequired) {
        this.attributeRequired = attributeRequired;
    }

    /**
     * @return the attributeType
     */
    public String getAttributeType() {
        return attributeType;
    }

    /**
     * @param attributeType the attributeType to set
     */
    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    /**
     * @return the codeSetName
     */
    public String getCodeSetName() {
        return codeSetName;
    }

    /**
     * @param codeSetName the codeSetName to set
     */
    public void setCodeSetName(String codeSetName) {
        this.codeSetName = codeSetName;
    }

    /**
     * @return the dataSize
     */
    public int getDataSize() {
        return dataSize;
    }

    /**
     * @param dataSize the dataSize to set
     */
    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    /**
     * @return the isRepeatable
     */
    public String getIsRepeatable() {
        return isRepeatable;
    }

    /**
     * @param isRepeatable the isRepeatable to set
     */
    public void setIsRepeatable(String isRepeatable) {
        this.isRepeatable = isRepeatable;
    }

    /**
     * @return the limitValues
     */
    public String getLimitValues() {
        return limitValues;
    }

    /**
     * @param limitValues the limitValues to set
     */
    public void setLimitValues(String limitValues) {
        this.limitValues = limitValues;
    }

    /**
     * @return the repeatSeparator
     */
    public String getRepeatSeparator() {
        return repeatSeparator;
    }

    /**
     * @param repeatSeparator the repeatSeparator to set
     */
    public void setRepeatSeparator(String repeatSeparator) {
        this.repeatSeparator = repeatSeparator;
    }
}
