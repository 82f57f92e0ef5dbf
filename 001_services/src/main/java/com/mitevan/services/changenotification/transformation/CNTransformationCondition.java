/*
 * Carries one condition's settings as plain strings plus an Integer sequence, with no logic beyond
 * accessors and a debug string. The fields fall into four sets: where a target value comes from,
 * how the condition is ordered and joined with others, the condition's own source and operator,
 * and where the compared value comes from. Every field starts null and every setter accepts null,
 * so readers must handle unset parts. Nothing here checks that only one source per set is filled
 * or that the strings hold known values.
 */
package com.mitevan.services.changenotification.transformation;

public class CNTransformationCondition {

    /**
     * The six targetValue fields and targetTrigger share names and types with
     * CNTransformationRule; the code here neither ties them together nor says which source wins
     * when several are set.
     */
    private String targetValueLiteral;
    private String targetValueSourceRepository;
    private String targetValueSourceAttribute;
    private String targetValueSourceLinkRelationship;
    private String targetValueSourceSql;
    /**
     * Each RestrictedName field is kept as a separate string from its matching attribute field, so
     * both may be set at once and nothing here picks between them.
     */
    private String targetValueSourceRestrictedName;
    private String targetTrigger;

    /**
     * Boxed Integer, so an unset sequence is null rather than 0; code that sorts by it or unboxes
     * it must handle that case.
     */
    private Integer sequence;
    /**
     * group and andOr are free strings; nothing here limits them to particular values or letter
     * case.
     */
    private String group;
    private String andOr;

    private String conditionRepository;

    /**
     * linkRelationship, sql, attribute and attributeRestrictedName belong to the condition side,
     * alongside conditionRepository; operator is stored as given, with no parsing.
     */
    private String linkRelationship;
    private String sql;
    private String attribute;
    private String attributeRestrictedName;
    private String operator;

    /**
     * Nothing is parsed or converted here: dataType and valueLiteral both stay as text exactly as
     * set.
     */
    private String dataType;
    private String valueLiteral;

    /**
     * The value fields repeat the condition-side shape (repository, link relationship, SQL,
     * attribute, restricted name) for the compared value; note the accessor spelling valueSQL,
     * against sql on the condition side.
     */
    private String valueRepository;
    private String valueLinkRelationship;
    private String valueSQL;
    private String valueAttribute;
    private String valueRestrictedName;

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

    public Integer getSequence() {
        return sequence;
    }

    /**
     * Stores the boxed value as passed, so passing null clears a sequence set earlier.
     */
    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getAndOr() {
        return andOr;
    }

    public void setAndOr(String andOr) {
        this.andOr = andOr;
    }

    public String getConditionRepository() {
        return conditionRepository;
    }

    public void setConditionRepository(String conditionRepository) {
        this.conditionRepository = conditionRepository;
    }

    public String getLinkRelationship() {
        return linkRelationship;
    }

    public void setLinkRelationship(String linkRelationship) {
        this.linkRelationship = linkRelationship;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttributeRestrictedName() {
        return attributeRestrictedName;
    }

    public void setAttributeRestrictedName(String attributeRestrictedName) {
        this.attributeRestrictedName = attributeRestrictedName;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getValueLiteral() {
        return valueLiteral;
    }

    public void setValueLiteral(String valueLiteral) {
        this.valueLiteral = valueLiteral;
    }

    public String getValueRepository() {
        return valueRepository;
    }

    public void setValueRepository(String valueRepository) {
        this.valueRepository = valueRepository;
    }

    public String getValueLinkRelationship() {
        return valueLinkRelationship;
    }

    public void setValueLinkRelationship(String valueLinkRelationship) {
        this.valueLinkRelationship = valueLinkRelationship;
    }

    public String getValueSQL() {
        return valueSQL;
    }

    public void setValueSQL(String valueSQL) {
        this.valueSQL = valueSQL;
    }

    public String getValueAttribute() {
        return valueAttribute;
    }

    public void setValueAttribute(String valueAttribute) {
        this.valueAttribute = valueAttribute;
    }

    public String getValueRestrictedName() {
        return valueRestrictedName;
    }

    public void setValueRestrictedName(String valueRestrictedName) {
        this.valueRestrictedName = valueRestrictedName;
    }

    /**
     * Lists every field in declaration order. String fields are wrapped in single quotes, so an
     * unset one prints as 'null' in quotes, while sequence is unquoted and prints as null or the
     * number. For example, a condition with only operator set to a value prints every other string
     * field as ='null' and sequence=null.
     */
    @Override
    public String toString() {
        return "CNTransformationCondition{" +
                "targetValueLiteral='" + targetValueLiteral + '\'' +
                ", targetValueSourceRepository='" + targetValueSourceRepository + '\'' +
                ", targetValueSourceAttribute='" + targetValueSourceAttribute + '\'' +
                ", targetValueSourceLinkRelationship='" + targetValueSourceLinkRelationship + '\'' +
                ", targetValueSourceSql='" + targetValueSourceSql + '\'' +
                ", targetValueSourceRestrictedName='" + targetValueSourceRestrictedName + '\'' +
                ", targetTrigger='" + targetTrigger + '\'' +
                ", sequence=" + sequence +
                ", group='" + group + '\'' +
                ", andOr='" + andOr + '\'' +
                ", conditionRepository='" + conditionRepository + '\'' +
                ", linkRelationship='" + linkRelationship + '\'' +
                ", sql='" + sql + '\'' +
                ", attribute='" + attribute + '\'' +
                ", attributeRestrictedName='" + attributeRestrictedName + '\'' +
                ", operator='" + operator + '\'' +
                ", dataType='" + dataType + '\'' +
                ", valueLiteral='" + valueLiteral + '\'' +
                ", valueRepository='" + valueRepository + '\'' +
                ", valueLinkRelationship='" + valueLinkRelationship + '\'' +
                ", valueSQL='" + valueSQL + '\'' +
                ", valueAttribute='" + valueAttribute + '\'' +
                ", valueRestrictedName='" + valueRestrictedName + '\'' +
                '}';
    }

}
