/*
 * Evaluates a named set of change-notification transformation rules against one item being saved,
 * and turns the rules that match into attribute changes. On the first call for a name, the
 * registry rows are read in rule-sequence and condition-sequence order.
 * processResultSetAndBuildObjectModel, createRule and createCondition assemble them into rules,
 * condition groups and conditions. processChangeNotificationTransformations then evaluates each
 * rule's groups and conditions left to right, taking values from itemChanges, the item, literals
 * or SQL. It applies each matched rule's target value either to itemChanges or to other records it
 * gathers for update, creation or deletion.
 */
package com.mitevan.services.changenotification;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.services.changenotification.transformation.CNOtherRecordToUpdate;
import com.mitevan.services.changenotification.transformation.CNTransformation;
import com.mitevan.services.changenotification.transformation.CNTransformationCondition;
import com.mitevan.services.changenotification.transformation.CNTransformationConditionGroup;
import com.mitevan.services.changenotification.transformation.CNTransformationRule;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.logging.ServicesEpimLogger;
import com.mitevan.services.util.BsessionEpimHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All members are static, so instances hold no state. The only state that outlives a call is the
 * static transformationsMap; everything else is local to one call of
 * processChangeNotificationTransformations.
 */
public class ChangeNotificationTransformationTrigger extends BaseExternalFunction
{

    // Static
    protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
    protected static final ServicesEpimLogger logger = new ServicesEpimLogger(appLogger);

    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Read once when the class loads. The flag is on only when the configured value equals "true"
     * ignoring case, so "TRUE" enables it while "yes" or a missing key (default "false") does not.
     * Because the field is static final, a changed setting takes effect only after the class is
     * loaded again.
     */
    protected static final boolean debugEnabled = servicesProperties.getConfig("debug.ChangeNotificationEnabled","false").equalsIgnoreCase("true");

    /**
     * Prepended to log lines from every method here, including the model-building helpers, not
     * only from the method it names.
     */
    private static final String classMethodLogPrefix = "ChangeNotificationTransformationTrigger.processChangeTransformation: ";

    /**
     * Given to conditions whose registry row has no CN_Condition_Group, so all ungrouped
     * conditions of one rule land in a single group.
     */
    private static final String DEFAULT_CN_CONDITION_GROUP = "DEFAULT";

    // Transformation instances cache
    private static Map<String, CNTransformation> transformationsMap = new HashMap<>();

    //Data Type
    private static final String CN_CONDITION_DATA_TYPE_TEXT = "Text";
    private static final String CN_CONDITION_DATA_TYPE_NUMBER = "Number";
    /**
     * Data types are matched by exact, case-sensitive string switches. With any other data type
     * nothing is parsed, and typed comparisons find no matching case, so they leave the condition
     * false.
     */
    private static final String CN_CONDITION_DATA_TYPE_DATE = "Date";

    //Conditional Operator
    private static final String CN_CONDITIONAL_OPERATOR_EQUAL = "=";
    /**
     * Operator texts are compared exactly, including case and spacing. For example "not in" or "IS
     * EMPTY" reach the default branch, which only logs and leaves the condition false.
     */
    private static final String CN_CONDITIONAL_OPERATOR_NOT_EQUAL = "<>";
    private static final String CN_CONDITIONAL_OPERATOR_GREATER = ">";
    private static final String CN_CONDITIONAL_OPERATOR_GREATER_EQUAL = ">=";
    private static final String CN_CONDITIONAL_OPERATOR_SMALLER = "<";
    private static final String CN_CONDITIONAL_OPERATOR_SMALLER_EQUAL = "<=";
    private static final String CN_CONDITIONAL_OPERATOR_IS_ONE_OF = "IN";
    private static final String CN_CONDITIONAL_OPERATOR_IS_NOT_ONE_OF = "Not IN";
    private static final String CN_CONDITIONAL_OPERATOR_IS_EMPTY = "Is Empty";
    private static final String CN_CONDITIONAL_OPERATOR_IS_NOT_EMPTY = "Is Not Empty";
    private static final String CN_CONDITIONAL_OPERATOR_LIKE = "Like";
    /**
     * With this operator both value lookups and all type parsing are skipped, and the condition is
     * met unconditionally.
     */
    private static final String CN_CONDITIONAL_OPERATOR_TRUE = "True";

    /**
     * Runs the named transformation for one item and returns the same itemChanges map it was
     * given, with targets for the current repository written into it. Other records are updated,
     * created or deleted through bsessionEpimHelper as a side effect. Most of the remaining maps
     * and sets are only handed on to ChangeNotificationTrigger.resolveReferences. Any exception is
     * caught at the end and logged, and the partly updated itemChanges is still returned. itemData
     * must be non-null, since its last-update login is read first.
     */
    public static Map processChangeNotificationTransformations(String repositoryName, long itemId,
                                                               CustomRepositoryItem itemData, int action, String transformationName,
                                                               BsessionEpimHelper bsessionEpimHelper, HashMap diffMap,
                                                               HashMap fmtAttrNameToRestrictedNameMap, TreeMap validationErrors,
                                                               HashSet logAttributesSet, HashMap<String, String> extensionForSystemName,
                                                               HashMap<String, String> attributeForSystemName,
                                                               HashMap<String, String> systemNameForAttributeWithExtension,
                                                               HashMap itemChanges, HashMap changeDetailOld, HashMap changeDetailNew)
    {

        // Local caches
        Map<String, Map> localSqlCache = new HashMap<>();
        // Keyed by the unresolved SQL text of a condition or target value source. Each entry holds
        // only the first row of that query, as column name to string value. It lives for this one
        // call only.
        Map<String, List<Map<String, String>>> multipleLocalSqlCache = new HashMap<>();
        // Keyed by the id taken from the first column of target SQL rows. Rows with no id share
        // the null key, so their attributes merge into one record that is later created. Several
        // rules reaching the same id also merge into one record, with later values overwriting
        // earlier ones attribute by attribute.
        Map<Long, CNOtherRecordToUpdate> otherRecordsUpdates = new HashMap<>();
        // Holds records chosen for deletion, keyed by positive internal record id only. A record
        // reached by several rules is deleted once.
        Map<Long, CNOtherRecordToUpdate> deleteRecords = new HashMap<>();

        // One timestamp for the whole run. It is passed to every resolveReferences call, so all
        // references in one evaluation see the same time.
        Date date = new Date();
        // changedBy is used only in the debug log.
        String changedBy = itemData.getLastUpdateByLogin();
        if (debugEnabled)
            appLogger.severe(classMethodLogPrefix + "changedBy=" + changedBy);

        if (debugEnabled)
            appLogger.severe(classMethodLogPrefix + "CN Transformation name=" + transformationName);
        if (debugEnabled)
            appLogger.severe(classMethodLogPrefix + "repositoryName=" + repositoryName);

        // Create the Data Model instance
        CNTransformation cnTransformation = null;

        // Check cache and use transformation instance if already exists
        if(transformationsMap.containsKey(transformationName)){

            // A hit reuses the already built rule model and skips the registry query entirely. Its
            // rules carry mutable target value fields, which each met condition overwrites during
            // evaluation.
            cnTransformation = transformationsMap.get(transformationName);

            if (debugEnabled)
                appLogger.severe(classMethodLogPrefix + "CN Transformation in cache for key=" + transformationName);
        }

        // Processing error indicator
        boolean processingErrors = false;

        // Use SimpleDateFormat for date comparison based on configured format
        SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.dateFormat","MM/dd/yyyy"));
        // A new SimpleDateFormat per call keeps this non-thread-safe class from being shared
        // between concurrent runs. Its pattern comes from epim.dateFormat, defaulting to
        // month/day/year. Parsing is lenient by default, so an out-of-range month rolls into the
        // next year instead of failing, and text after a matched date is ignored.
        if (debugEnabled)
            appLogger.severe(classMethodLogPrefix + "SimpleDateFormat=" + dateFormat.toPattern());

        try
        {

            // Process registry records to build data model objects instances
            if(cnTransformation == null) {

                // Initiate Data Model instances
                cnTransformation = new CNTransformation();
                cnTransformation.setName(transformationName);

                // Each query in this method asks the session helper for its own DBQuery. The
                // transformation name is embedded as a quoted SQL literal with every single quote
                // doubled, so a'b becomes a''b.
                DBQuery dbQuery = bsessionEpimHelper.getDBQuery();

                // Escape single quotes for use inside the SQL string literal
                String transformationNameIntoRegistry = transformationName == null ? null : transformationName.replace("'", "''");

                //Retrieve registry table and process for object model building
                dbQuery.setSql("SELECT ctr.*, mri.HAS_ERROR_IND " +
                        "FROM " + dbQuery.identifiers("CN_Transformation_Registry") + " as ctr " +
                        "join B_MASTER_REPOSITORY_ITEM as mri on mri.ITEM_ID = ctr." + dbQuery.identifiers("InternalRecordId") + " " +
                        "WHERE ctr." + dbQuery.identifiers("CN_Transformation_Name") + " = '" + transformationNameIntoRegistry + "' " +
                        "ORDER BY " + dbQuery.identifiers("CN_Transformation_Rule_Sequence") + ", " + dbQuery.identifiers("CN_Condition_Sequence"));

                if (debugEnabled)
                    appLogger.severe(classMethodLogPrefix + "retrieve table sql=" + dbQuery.getSql());
                // The inner join pulls HAS_ERROR_IND from the master item of each registry record,
                // and registry rows without a matching item are dropped. Rules are created in
                // order of first appearance and conditions are appended in row order. The ORDER BY
                // on rule sequence, then condition sequence, therefore fixes both the order in
                // which rules run and the left-to-right order of conditions.
                DBResultSet results = dbQuery.executeQuery();
                // A null result set leaves the model with no rules. The evaluation loop then does
                // nothing and itemChanges comes back unchanged.
                if (results != null) {

                    if (debugEnabled)
                        appLogger.severe(classMethodLogPrefix + "found " + results.getRowCount() + " registry entries.");
                    while(results.next()){

                        // Stops at the first flagged row. Rows read before it stay in the model,
                        // but processingErrors then skips evaluation entirely.
                        processingErrors = processResultSetAndBuildObjectModel(results, cnTransformation);
                        if(processingErrors)
                            break;
                    }
                }
            }

            // Evaluation is reached only when no registry row was flagged. Otherwise nothing is
            // changed and itemChanges is returned as passed.
            if(processingErrors == false){

                if (debugEnabled)
                    appLogger.severe(classMethodLogPrefix + "No processing error found - Start processing ");

                if (debugEnabled)
                    appLogger.severe(classMethodLogPrefix + "Transformation set rules amount =" + cnTransformation.getRules().size());

                // Once a matched exclusive rule has been applied, later exclusive rules are
                // skipped without evaluating their conditions, while non-exclusive rules still
                // run. Example: rules E1, N, E2 in that order, all of whose conditions would
                // match; E1 and N are applied, and E2 is skipped.
                boolean alreadyExclusiveRuleMet = false;
                // Rules run in model order, i.e. registry rule-sequence order. processingErrors is
                // not part of this loop's test, so later rules are still evaluated after a
                // condition error. Only the breaks in target value retrieval leave this loop
                // early.
                for(int i=0; i < cnTransformation.getRules().size(); i++){

                    CNTransformationRule currentRule = cnTransformation.getRules().get(i);
                    if(debugEnabled)
                        appLogger.severe(classMethodLogPrefix + "Processing Rule=" + currentRule.getName());

                    // Holds the result of the most recently evaluated group, and decides whether
                    // the rule's target is applied.
                    boolean ruleResult = false;
                    // Reset for each rule. A failed number or date parse ends this rule's group
                    // loop and is also turned into processingErrors further down.
                    boolean invalidParsing = false;

                    // Consider processing rule condition logic only if rule is not exclusive or if rule is exclusive and no exclusive rule was met before
                    if(!currentRule.isExclusive() || (currentRule.isExclusive() && !alreadyExclusiveRuleMet)){

                        if (debugEnabled)
                            appLogger.severe(classMethodLogPrefix + "Rule=" + currentRule.getName() + " not exclusive or no exclusive rule met yet");


                        // Loop on condition groups, exit if error occurred
                        for(int j=0; j< currentRule.getConditionGroups().size() && !processingErrors && !invalidParsing; j++){

                            // A group's connector is the AND/OR of the first condition added to
                            // it, and it links the group to the previous group's result. The first
                            // group always runs. An AND group after a false result ends the group
                            // loop; an OR group runs only while the result is false; an AND group
                            // runs only while it is true. Groups combine strictly left to right
                            // with no precedence. Example: G1 OR G2 AND G3 with G1 true: G2 is
                            // skipped and G3 runs; if G3 is false the rule is false. Any connector
                            // other than AND or OR makes its group be skipped.
                            CNTransformationConditionGroup group =  currentRule.getConditionGroups().get(j);

                            if (debugEnabled)
                                appLogger.severe(classMethodLogPrefix + "Processing Condition Group=" + group.getGroupName());

                            // Processing loop, avoid processing if no matched previous condition
                            if (j==0 || !group.getGroupAndOr().equals("AND") || ruleResult) {

                                // Processing loop, process condition if previous condition met
                                if (j==0 || (group.getGroupAndOr().equals("OR") && !ruleResult) || (group.getGroupAndOr().equals("AND") && ruleResult)) {

                                    // Initialize result
                                    boolean currentGroupResult = false;

                                    // Loop on conditions and only process if rule result still false or exit if error occurred
                                    for (int k = 0; k < group.getConditionList().size() && !processingErrors; k++) {

                                        // Conditions inside a group combine the same way, left to
                                        // right. The first always runs; an AND after a false
                                        // result ends the group; an AND after true or an OR after
                                        // false is evaluated; an OR after true is skipped.
                                        // Example: A OR B AND C with A false, B true, C false. B
                                        // makes the group true, C is then evaluated, and the group
                                        // ends false.
                                        CNTransformationCondition condition = group.getConditionList().get(k);
                                        String[] conditionValueArray = null;
                                        Double conditionValueNumber = null, expectedValueNumber = null;
                                        Date conditionValueDate = null, expectedValueDate = null;
                                        String expectedValue = null;

                                        // For every operator except "True" the data type is used
                                        // in a switch below, so it must be non-null there. A
                                        // switch on a null String throws NullPointerException,
                                        // which only the outer catch handles, ending the whole
                                        // run.
                                        String conditionalDataType = condition.getDataType();

                                        if (debugEnabled)
                                            appLogger.severe(classMethodLogPrefix + "Will process Condition=" + condition.toString());

                                        // A condition after the first whose connector is AND, when
                                        // the group is already false, goes to the else branch,
                                        // which ends the condition loop.
                                        if (!(k > 0  && !currentGroupResult && condition.getAndOr().equals("AND"))) {

                                            // Skip condition when it cannot change the current group result
                                            if (!(k == 0 || (condition.getAndOr().equals("AND") && currentGroupResult)
                                                    || (condition.getAndOr().equals("OR") && !currentGroupResult)))
                                                continue;

                                            if (debugEnabled)
                                                appLogger.severe(classMethodLogPrefix + "Processing Condition to determine result");

                                            // Stays false unless an operator case sets it, so a
                                            // null or unsupported operator counts as not met.
                                            boolean conditionResult = false;
                                            String conditionValue = null;

                                            // A condition with no operator is logged and counts as
                                            // not met, without setting processingErrors.
                                            if (condition.getOperator() != null) {

                                                String conditionalOperator = condition.getOperator();

                                                // For "True", conditionValue and expectedValue both
                                                // stay null.
                                                if (!conditionalOperator.equals(CN_CONDITIONAL_OPERATOR_TRUE)) {

                                                    // Get condition value
                                                    // if condition source attribute defined and condition source repository not defined or same of current repository
                                                    if (condition.getAttribute() != null && condition.getAttribute().trim().length() > 0 &&
                                                            (condition.getConditionRepository() == null || condition.getConditionRepository().length() == 0 ||
                                                                    condition.getConditionRepository().contentEquals(repositoryName))) {

                                                        // The current item is read when the attribute name
                                                        // is non-blank after trimming and the condition
                                                        // repository is empty or equal to repositoryName. A
                                                        // value pending in itemChanges, including one
                                                        // written by an earlier rule in this run, wins over
                                                        // the stored item value. Pending values must be
                                                        // Strings, because they are cast.
                                                        if (itemChanges.containsKey(condition.getAttribute())) {
                                                            conditionValue = (String) itemChanges.get(condition.getAttribute());
                                                        } else {
                                                            // A lookup failure marks processingErrors and leaves
                                                            // the condition loop. The group loop then stops too,
                                                            // because its test checks processingErrors.
                                                            try {
                                                                // Get item condition attribute value
                                                                conditionValue = itemData.getDataByFormatAttrName(condition.getAttribute());
                                                            } catch (Exception e) {
                                                                processingErrors = true;
                                                                appLogger.severe(classMethodLogPrefix + "Condition value not found in itemData for attribute='" + condition.getAttribute() + "'", e);
                                                                break;
                                                            }
                                                        }
                                                    } else {

                                                        // Define if condition value need to retrieved from link relationship or pre-defined SQL
                                                        Map<String, String> results = null;
                                                        String sql = null;
                                                        if (condition.getLinkRelationship() != null && condition.getLinkRelationship().length() > 0) {

                                                            //@TODO: DEV In Progress - somehow get condition value from link relationship - could be a way to instantiate another item,
                                                            // or could be done with the SQL below if we could pass the condition value repository, linked record name and attribute name
                                                            sql = "SELECT * FROM " + condition.getValueRepository() + " WHERE " + condition.getLinkRelationship();
                                                            appLogger.severe(classMethodLogPrefix + "DEV IN PROGRESS for Condition Link Relationship");

                                                        } else if (condition.getSql() != null) {

                                                            // Check if sql already executed and throw its results in cache
                                                            if (localSqlCache.containsKey(condition.getSql())) {

                                                                // Hits are matched on the unresolved SQL text, so
                                                                // repeated use of the same condition SQL in one run
                                                                // runs the query once, even if itemChanges changed
                                                                // in between. This line is logged whether or not
                                                                // debug is on.
                                                                results = localSqlCache.get(condition.getSql());
                                                                appLogger.severe(classMethodLogPrefix + "SQL was cached - use cached results");

                                                            } else {

                                                                DBQuery dbQuery = bsessionEpimHelper.getDBQuery();

                                                                // Resolve references from its placeholder on sql string, if the case
                                                                if (debugEnabled) {
                                                                    appLogger.severe(classMethodLogPrefix + "ConditionSql before resolveReferences=" + condition.getSql());
                                                                }

                                                                // Placeholders in the SQL text are resolved against
                                                                // the item, its pending changes and the change
                                                                // details. The final flag is true for every SQL text
                                                                // in this file and false for every literal.
                                                                sql = ChangeNotificationTrigger.resolveReferences(condition.getSql(), itemData, bsessionEpimHelper, repositoryName, date, itemChanges,
                                                                        changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap,
                                                                        validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName,
                                                                        systemNameForAttributeWithExtension, true);

                                                                if (debugEnabled) {
                                                                    appLogger.severe(classMethodLogPrefix + "ConditionSql after resolveReferences=" + sql);
                                                                }

                                                                dbQuery.setSql(sql);
                                                                DBResultSet resultSet = dbQuery.executeQuery();
                                                                // Only the first row is kept. An empty result gives
                                                                // an empty map, so the column lookup below yields
                                                                // null rather than an error.
                                                                results = getFirstRowFromDbResultSet(resultSet);
                                                                // Update cache with local sql execution results
                                                                localSqlCache.put(condition.getSql(), results);
                                                            }

                                                        } else {

                                                            // No option defined for condition value
                                                            processingErrors = true;
                                                            // Marks processingErrors without leaving the loop;
                                                            // the lookup below then runs against a null map.
                                                            appLogger.severe(classMethodLogPrefix + "Condition Value not defined by any option");
                                                        }

                                                        try {

                                                            // Takes the column named by the attribute restricted
                                                            // name, matched exactly against the returned column
                                                            // names. A missing column yields null without an
                                                            // exception. An exception arises only when no result
                                                            // map exists, and the catch then sets
                                                            // processingErrors and ends the condition loop.
                                                            conditionValue = results.get(condition.getAttributeRestrictedName());

                                                        } catch (Exception e) {

                                                            processingErrors = true;
                                                            appLogger.severe(classMethodLogPrefix + "Condition Attribute Restricted Name ='" + condition.getAttributeRestrictedName() + "' doesn't exist: " + e.getMessage());
                                                            e.printStackTrace();
                                                            // Break processing
                                                            break;
                                                        }
                                                    }

                                                    if (debugEnabled) {
                                                        appLogger.severe(classMethodLogPrefix + "conditionValue=" + conditionValue);
                                                    }

                                                    //process value expected values wrote after condition operator in document
                                                    // get item expected value if value literal not defined and current repository match condition value repository
                                                    if (condition.getValueLiteral() != null && condition.getValueLiteral().length() > 0) {

                                                        // The literal is itself resolved, so it may embed
                                                        // placeholders for item values. It counts only when
                                                        // non-empty; an empty literal falls through to the
                                                        // repository and SQL options.
                                                        expectedValue = ChangeNotificationTrigger.resolveReferences(condition.getValueLiteral(), itemData, bsessionEpimHelper, repositoryName, date, itemChanges,
                                                                changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap,
                                                                validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName,
                                                                systemNameForAttributeWithExtension, false);

                                                    } else if (condition.getValueRepository() != null && condition.getValueRepository().equals(repositoryName)) {

                                                        // When the value repository is the current one, the
                                                        // expected value is read from valueAttribute the
                                                        // same way as the condition value: the pending
                                                        // change first, then the stored item data.
                                                        if (itemChanges.containsKey(condition.getValueAttribute())) {
                                                            expectedValue = (String) itemChanges.get(condition.getValueAttribute());
                                                        } else {
                                                            try {
                                                                // get item condition value attribute value
                                                                expectedValue = itemData.getDataByFormatAttrName(condition.getValueAttribute());

                                                            } catch (Exception e) {
                                                                processingErrors = true;
                                                                appLogger.severe(classMethodLogPrefix + "Exception for condition attribute from itemData with attribute='" + condition.getAttribute() + "'", e);
                                                                break;
                                                            }
                                                        }
                                                    } else {

                                                        if (debugEnabled) {
                                                            appLogger.severe(classMethodLogPrefix + "ValueLinkRelationship=" + condition.getValueLinkRelationship() +
                                                                    " ConditionValueSql=" + condition.getValueSQL());
                                                        }

                                                        // Define if expected value for condition need to be retrieved from link relationship or pre-defined SQL
                                                        String sql = null;
                                                        Map<String, String> results = null;
                                                        if (condition.getValueLinkRelationship() != null && condition.getValueLinkRelationship().length() > 0) {

                                                            //@TODO: Somehow get condition value from link relationship - could be a way to instantiate another item,
                                                            // or could be done with the SQL below if we could pass the condition value repository, linked record name and attribute name
                                                            sql = "SELECT * FROM " + condition.getValueRepository() + " WHERE " + condition.getValueLinkRelationship();
                                                            appLogger.severe(classMethodLogPrefix + "DEV IN PROGRESS for Condition Value Link Relationship");

                                                        } else if (condition.getValueSQL() != null) {

                                                            // Check if sql already executed and throw its results in cache
                                                            if (localSqlCache.containsKey(sql)) {

                                                                if (debugEnabled) {
                                                                    appLogger.severe(classMethodLogPrefix + "SQL Cached found=" + sql);
                                                                }
                                                                results = localSqlCache.get(sql);

                                                            } else {

                                                                if (debugEnabled) {
                                                                    appLogger.severe(classMethodLogPrefix + "ConditionValueSql before resolveReferences=" + condition.getValueSQL());
                                                                }

                                                                // Resolve references from its placeholder on sql string, if the case
                                                                sql = ChangeNotificationTrigger.resolveReferences(condition.getValueSQL(), itemData, bsessionEpimHelper, repositoryName, date, itemChanges,
                                                                        changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap,
                                                                        validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName,
                                                                        systemNameForAttributeWithExtension, true);

                                                                if (debugEnabled) {
                                                                    appLogger.severe(classMethodLogPrefix + "ConditionValueSql after resolveReferences=" + sql);
                                                                }

                                                                // The resolved expected-value SQL is run, and its
                                                                // first row is stored under the unresolved text in
                                                                // the per-call cache. A later target value source
                                                                // with the same text then reuses that row.
                                                                DBQuery dbQuery = bsessionEpimHelper.getDBQuery();
                                                                dbQuery.setSql(sql);
                                                                DBResultSet resultSet = dbQuery.executeQuery();
                                                                results = getFirstRowFromDbResultSet(resultSet);
                                                                // Update cache with local sql execution results
                                                                localSqlCache.put(condition.getValueSQL(), results);

                                                                if (debugEnabled) {
                                                                    appLogger.severe(classMethodLogPrefix + " New entry for SQL cache=" + sql);
                                                                }
                                                            }
                                                        } else {

                                                            // Only logs. With no result map, the lookup below
                                                            // throws, and its catch sets processingErrors and
                                                            // ends the condition loop.
                                                            appLogger.severe(classMethodLogPrefix + "Condition Expected Value SQL not defined by any option");
                                                        }

                                                        try {

                                                            // Takes the column named by the value restricted
                                                            // name; a column absent from the row gives null.
                                                            expectedValue = results.get(condition.getValueRestrictedName());

                                                        } catch (Exception e) {

                                                            processingErrors = true;
                                                            appLogger.severe(classMethodLogPrefix + "Condition Value Restricted Name ='" + condition.getValueRestrictedName() + "' doesn't exist: " + e.getMessage());
                                                            e.printStackTrace();
                                                            // Break processing for condition sql resulting
                                                            break;
                                                        }
                                                    }

                                                    if (debugEnabled) {
                                                        appLogger.severe(classMethodLogPrefix + " expectedValue=" + expectedValue);
                                                    }

                                                    // Depending on data type, return appropriate variable(s)
                                                    switch (conditionalDataType) {

                                                        // For Text, only the membership operators need
                                                        // preparation. The expected value is split on commas
                                                        // without trimming, so "A, B" gives "A" and " B",
                                                        // and a condition value "B" matches neither.
                                                        case CN_CONDITION_DATA_TYPE_TEXT:

                                                            if (expectedValue != null && conditionalOperator != null && (conditionalOperator.equals(CN_CONDITIONAL_OPERATOR_IS_ONE_OF) ||
                                                                    conditionalOperator.equals(CN_CONDITIONAL_OPERATOR_IS_NOT_ONE_OF))) {

                                                                conditionValueArray = expectedValue.split(",");

                                                            }
                                                            break;

                                                        // For Number, both sides are parsed, and null or
                                                        // empty text counts as 0.0. Double.parseDouble
                                                        // ignores surrounding whitespace and accepts
                                                        // exponents, so "1e3" equals "1000", while "1,5"
                                                        // fails and sets invalidParsing.
                                                        case CN_CONDITION_DATA_TYPE_NUMBER:

                                                            try {
                                                                if (conditionValue != null && conditionValue.length() != 0) {

                                                                    conditionValueNumber = Double.parseDouble(conditionValue);

                                                                } else {

                                                                    // considerer string vide comme equivalente a zero
                                                                    conditionValueNumber = 0.0;

                                                                }

                                                                if (debugEnabled)
                                                                    appLogger.severe(classMethodLogPrefix + "conditionValueNumber=" + conditionValueNumber);
                                                            } catch (Exception e) {

                                                                invalidParsing = true;
                                                                appLogger.severe(classMethodLogPrefix + " Exception parsing '" + condition.getDataType() + "' for conditionValue = '" + conditionValue + "'");
                                                            }

                                                            try {
                                                                if (expectedValue != null && expectedValue.length() != 0) {

                                                                    expectedValueNumber = Double.parseDouble(expectedValue);

                                                                } else {

                                                                    expectedValueNumber = 0.0;

                                                                }

                                                                if (debugEnabled)
                                                                    appLogger.severe(classMethodLogPrefix + "conditionExpectedNumber=" + expectedValueNumber);
                                                            } catch (Exception e) {

                                                                invalidParsing = true;
                                                                appLogger.severe(classMethodLogPrefix + " Exception parsing '" + condition.getDataType() + "' for expectedValue = '" + expectedValue + "'");
                                                            }
                                                            break;

                                                        // For Date, parsing is skipped for the two emptiness
                                                        // operators, so an empty date can still be tested.
                                                        // For every other operator both sides must parse
                                                        // with the configured pattern, and a null or
                                                        // unparsable side sets invalidParsing. So "=" with
                                                        // both dates null never reaches the null-equals-null
                                                        // case; it ends as a processing error.
                                                        case CN_CONDITION_DATA_TYPE_DATE:

                                                            if (!conditionalOperator.equals(CN_CONDITIONAL_OPERATOR_IS_EMPTY)
                                                                    && !conditionalOperator.equals(CN_CONDITIONAL_OPERATOR_IS_NOT_EMPTY)) {

                                                                try {
                                                                    // change the date to actual date
                                                                    conditionValueDate = dateFormat.parse(conditionValue);
                                                                    if (debugEnabled)
                                                                        appLogger.severe(classMethodLogPrefix + "conditionValueDate=" + conditionValueDate);

                                                                } catch (Exception e) {

                                                                    invalidParsing = true;
                                                                    appLogger.severe(classMethodLogPrefix + " Exception parsing '" + condition.getDataType() + "' for conditionValue = '" + conditionValue + "'");
                                                                }
                                                            }

                                                            if (!conditionalOperator.equals(CN_CONDITIONAL_OPERATOR_IS_EMPTY)
                                                                    && !conditionalOperator.equals(CN_CONDITIONAL_OPERATOR_IS_NOT_EMPTY)) {

                                                                try {
                                                                    // change the date to actual date
                                                                    expectedValueDate = dateFormat.parse(expectedValue);
                                                                    if (debugEnabled)
                                                                        appLogger.severe(classMethodLogPrefix + "expectedValueDate=" + expectedValueDate);

                                                                } catch (Exception e) {

                                                                    invalidParsing = true;
                                                                    appLogger.severe(classMethodLogPrefix + " Exception parsing '" + condition.getDataType() + "' for expectedValue = '" + expectedValue + "'");
                                                                }
                                                            }
                                                            break;
                                                    }

                                                    if (debugEnabled)
                                                        appLogger.severe(classMethodLogPrefix + "Condition("
                                                                + conditionalDataType + "): "
                                                                + conditionValue + " "
                                                                + conditionalOperator + " "
                                                                + expectedValue);
                                                }
                                                // A parse failure in this condition becomes
                                                // processingErrors. That stops further conditions
                                                // and groups and, at the end, blocks every write to
                                                // other records.
                                                if (!invalidParsing) {

                                                    // For Text, the ordering cases compare
                                                    // lexicographically by UTF-16 code units, so "10" is
                                                    // smaller than "9". Numeric order needs the Number
                                                    // type.
                                                    switch (conditionalOperator) {

                                                        case CN_CONDITIONAL_OPERATOR_EQUAL:

                                                            // Two nulls are equal, and one null against a value
                                                            // is false. These checks use the raw strings, so for
                                                            // Number an empty string against "0" is met (0.0
                                                            // equals 0.0), but null against "0" is not.
                                                            if (conditionValue == null && expectedValue == null) {

                                                                conditionResult = true;

                                                            } else if (conditionValue != null && expectedValue != null) {

                                                                switch (conditionalDataType) {

                                                                    case CN_CONDITION_DATA_TYPE_TEXT:
                                                                        conditionResult = conditionValue.equals(expectedValue);
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_NUMBER:
                                                                        conditionResult = conditionValueNumber.compareTo(expectedValueNumber) == 0;
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_DATE:
                                                                        conditionResult = conditionValueDate.compareTo(expectedValueDate) == 0;
                                                                        break;
                                                                }
                                                            }
                                                            break;

                                                        // Met when exactly one side is null; two nulls give
                                                        // false.
                                                        case CN_CONDITIONAL_OPERATOR_NOT_EQUAL:

                                                            if ((conditionValue == null && expectedValue != null) || (conditionValue != null && expectedValue == null)) {

                                                                conditionResult = true;

                                                            } else if (conditionValue != null && expectedValue != null) {

                                                                switch (conditionalDataType) {

                                                                    case CN_CONDITION_DATA_TYPE_TEXT:
                                                                        conditionResult = !conditionValue.equals(expectedValue);
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_NUMBER:
                                                                        conditionResult = conditionValueNumber.compareTo(expectedValueNumber) != 0;
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_DATE:
                                                                        conditionResult = conditionValueDate.compareTo(expectedValueDate) != 0;
                                                                        break;
                                                                }
                                                            }
                                                            break;

                                                        // Unlike ">=", "<" and "<=", which all treat two
                                                        // nulls as met, ">" gives false for two nulls. A
                                                        // null on only one side is false for all four.
                                                        case CN_CONDITIONAL_OPERATOR_GREATER:

                                                            if (conditionValue != null && expectedValue != null) {

                                                                switch (conditionalDataType) {

                                                                    case CN_CONDITION_DATA_TYPE_TEXT:
                                                                        conditionResult = conditionValue.compareTo(expectedValue) > 0;
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_NUMBER:
                                                                        conditionResult = conditionValueNumber.compareTo(expectedValueNumber) > 0;
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_DATE:
                                                                        conditionResult = conditionValueDate.compareTo(expectedValueDate) > 0;
                                                                        break;
                                                                }
                                                            }

                                                            break;

                                                        case CN_CONDITIONAL_OPERATOR_GREATER_EQUAL:

                                                            if (conditionValue == null && expectedValue == null) {

                                                                conditionResult = true;

                                                            } else if (conditionValue != null && expectedValue != null) {

                                                                switch (conditionalDataType) {

                                                                    case CN_CONDITION_DATA_TYPE_TEXT:
                                                                        conditionResult = conditionValue.compareTo(expectedValue) >= 0;
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_NUMBER:
                                                                        conditionResult = conditionValueNumber.compareTo(expectedValueNumber) >= 0;
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_DATE:
                                                                        conditionResult = conditionValueDate.compareTo(expectedValueDate) >= 0;
                                                                        break;
                                                                }
                                                            }
                                                            break;

                                                        case CN_CONDITIONAL_OPERATOR_SMALLER:

                                                            if (conditionValue == null && expectedValue == null) {
                                                                conditionResult = true;
                                                            } else if (conditionValue != null && expectedValue != null) {

                                                                switch (conditionalDataType) {

                                                                    case CN_CONDITION_DATA_TYPE_TEXT:
                                                                        conditionResult = conditionValue.compareTo(expectedValue) < 0;
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_NUMBER:
                                                                        conditionResult = conditionValueNumber.compareTo(expectedValueNumber) < 0;
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_DATE:
                                                                        conditionResult = conditionValueDate.compareTo(expectedValueDate) < 0;
                                                                        break;
                                                                }
                                                            }
                                                            break;

                                                        case CN_CONDITIONAL_OPERATOR_SMALLER_EQUAL:

                                                            if (conditionValue == null && expectedValue == null) {

                                                                conditionResult = true;

                                                            } else if (conditionValue != null && expectedValue != null) {

                                                                switch (conditionalDataType) {

                                                                    case CN_CONDITION_DATA_TYPE_TEXT:
                                                                        conditionResult = conditionValue.compareTo(expectedValue) <= 0;
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_NUMBER:
                                                                        conditionResult = conditionValueNumber.compareTo(expectedValueNumber) <= 0;
                                                                        break;

                                                                    case CN_CONDITION_DATA_TYPE_DATE:
                                                                        conditionResult = conditionValueDate.compareTo(expectedValueDate) <= 0;
                                                                        break;
                                                                }
                                                            }
                                                            break;

                                                        // Membership is tested only against the array built
                                                        // in the Text preparation, so IN on a Number or Date
                                                        // condition is never met. Each comma-separated item
                                                        // must match exactly, including case.
                                                        case CN_CONDITIONAL_OPERATOR_IS_ONE_OF:

                                                            if (conditionValueArray != null && conditionValueArray.length > 0 && conditionValue != null) {

                                                                for (String aConditionValueArray : conditionValueArray) {

                                                                    if (conditionValue.equals(aConditionValueArray)) {

                                                                        conditionResult = true;
                                                                        if (debugEnabled)
                                                                            appLogger.severe(classMethodLogPrefix + " Is one of: " + conditionValue + " = " + aConditionValueArray);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            break;

                                                        // Met only when the value is non-null and absent
                                                        // from the list. A null value, or a non-Text type
                                                        // with no array, gives false.
                                                        case CN_CONDITIONAL_OPERATOR_IS_NOT_ONE_OF:

                                                            if (conditionValueArray != null && conditionValueArray.length > 0 && conditionValue != null) {

                                                                boolean valueFound = false;
                                                                for (String aConditionValueArray : conditionValueArray) {

                                                                    if (conditionValue.equals(aConditionValueArray)) {

                                                                        if (debugEnabled)
                                                                            appLogger.severe(classMethodLogPrefix + " Is not of: " + conditionValue + " = " + aConditionValueArray);
                                                                        valueFound = true;
                                                                        break;
                                                                    }
                                                                }

                                                                if (!valueFound)
                                                                    conditionResult = true;
                                                            }
                                                            break;

                                                        case CN_CONDITIONAL_OPERATOR_IS_EMPTY:

                                                            // The text "null" in any case counts as empty, as do
                                                            // null and "".
                                                            conditionResult = "".equals(conditionValue) || conditionValue == null || "null".equalsIgnoreCase(conditionValue);
                                                            break;

                                                        case CN_CONDITIONAL_OPERATOR_IS_NOT_EMPTY:

                                                            // Here the text "null" and whitespace such as " "
                                                            // both count as not empty.
                                                            conditionResult = conditionValue != null && conditionValue.length() > 0;
                                                            break;

                                                        case CN_CONDITIONAL_OPERATOR_LIKE:

                                                            // A plain substring test: "abc" Like "b" is met, %
                                                            // and _ in the expected value are matched literally,
                                                            // and an empty expected value matches any non-null
                                                            // value.
                                                            if (conditionValue != null && expectedValue != null) {

                                                                conditionResult = conditionValue.contains(expectedValue);
                                                            }
                                                            break;

                                                        case CN_CONDITIONAL_OPERATOR_TRUE:

                                                            conditionResult = true;
                                                            break;

                                                        // Logged even with debug off; the condition stays
                                                        // false.
                                                        default:
                                                            appLogger.severe(classMethodLogPrefix + "Unsupported Conditional Operator='" + conditionalOperator + "'");
                                                            break;
                                                    }

                                                } else {

                                                    // Reached only after a failed number or date parse
                                                    // in this condition.
                                                    processingErrors = true;

                                                }
                                            } else {
                                                // ERROR
                                                appLogger.severe(classMethodLogPrefix + "Condition with null match operator ");
                                            }

                                            if (debugEnabled)
                                                appLogger.severe(classMethodLogPrefix + "Condition Result=" + conditionResult);

                                            // The group result is simply the last evaluated
                                            // condition's result, which is what makes evaluation
                                            // strictly left to right.
                                            currentGroupResult = conditionResult;

                                            if (conditionResult) {

                                                // Update rule target value details with matched condition target value details
                                                if (debugEnabled)
                                                    appLogger.severe(classMethodLogPrefix + "Update rule target values with Condition=" + condition);

                                                // Every met condition copies its target value
                                                // settings onto the rule, null fields included, so
                                                // the rule keeps those of the last met condition
                                                // evaluated. ruleResult can be true only when the
                                                // last evaluated condition was met, so the settings
                                                // applied below always come from a condition met in
                                                // this run.
                                                currentRule.setTargetValueLiteral(condition.getTargetValueLiteral());
                                                currentRule.setTargetValueSourceRepository(condition.getTargetValueSourceRepository());
                                                currentRule.setTargetValueSourceAttribute(condition.getTargetValueSourceAttribute());
                                                currentRule.setTargetValueSourceLinkRelationship(condition.getTargetValueSourceLinkRelationship());
                                                currentRule.setTargetValueSourceSql(condition.getTargetValueSourceSql());
                                                currentRule.setTargetValueSourceRestrictedName(condition.getTargetValueSourceRestrictedName());
                                                currentRule.setTargetTrigger(condition.getTargetTrigger());

                                            }
                                        }else {

                                            // An AND after a false result cannot make the group
                                            // true, so the remaining conditions are not evaluated.
                                            if (debugEnabled)
                                                appLogger.severe(classMethodLogPrefix + " No need to process condition, currentGroupResult='" + currentGroupResult + "', condition.getAndOr = '" + condition.getAndOr() );

                                            // Break loop on conditions
                                            break;
                                        }
                                    }
                                /*
                                Group result
                                 */
                                    ruleResult = currentGroupResult;
                                }
                            } else {

                                // An AND group after a false result cannot make the rule true, so
                                // the remaining groups are not evaluated.
                                if (debugEnabled)
                                    appLogger.severe(classMethodLogPrefix + "Processing Condition break - GroupAndOr='" + group.getGroupAndOr() + "' and ruleResult=" + ruleResult );
                                // Exit processing for loop on condition and if met, then update target value details
                                break;
                            }
                        }

                        // The target is applied only when the final group result is true and no
                        // parse failed. The target value sources are tried in a fixed order:
                        // literal, then source attribute, then link relationship, then source SQL;
                        // the first one configured is used.
                        if(ruleResult && !invalidParsing){

                            if (debugEnabled)
                                appLogger.severe(classMethodLogPrefix + " ruleResult=" + ruleResult + " and parsing valid..");

                            // Process data for rule met - update target itemChange or record to create or update
                            String targetValue = null;

                            // Retrieve target value according to specified option for target value retrieving
                            if(isNotNullNorEmpty(currentRule.getTargetValueLiteral())){

                                // A literal target is resolved like a condition literal, so it can
                                // copy item values through placeholders.
                                targetValue = ChangeNotificationTrigger.resolveReferences(currentRule.getTargetValueLiteral(), itemData, bsessionEpimHelper, repositoryName, date, itemChanges,
                                        changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap,
                                        validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName,
                                        systemNameForAttributeWithExtension, false);

                                if (debugEnabled)
                                    appLogger.severe(classMethodLogPrefix + "processRuleResult - target value literal found=" + targetValue);

                            }else if (isNotNullNorEmpty(currentRule.getTargetValueSourceAttribute()) &&
                                    (!isNotNullNorEmpty(currentRule.getTargetValueSourceRepository()) ||
                                    repositoryName.equals(currentRule.getTargetValueSourceRepository()))){

                                // A source attribute is used when the source repository is empty
                                // or equals repositoryName. A pending value in itemChanges wins
                                // over stored item data, so a rule can pass on a value set by an
                                // earlier rule in this run.
                                if(itemChanges.containsKey(currentRule.getTargetValueSourceAttribute())){

                                    targetValue = (String) itemChanges.get(currentRule.getTargetValueSourceAttribute());

                                    if (debugEnabled)
                                        appLogger.severe(classMethodLogPrefix + "processRuleResult - target value from ItemChanges is ='" + targetValue + "'");

                                }else{
                                    try{

                                        // Get item attribute value
                                        targetValue = itemData.getDataByFormatAttrName(currentRule.getTargetValueSourceAttribute());

                                    }catch (Exception e){
                                        // This break leaves the rule loop itself, so no later rule
                                        // runs. Writes to other records are then skipped, while
                                        // itemChanges keeps what earlier rules wrote.
                                        processingErrors = true;
                                        appLogger.severe(classMethodLogPrefix + "Exception getting target value from item data with target source attribute='" + currentRule.getTargetValueSourceAttribute() + "'", e);
                                        // Break processing
                                        break;
                                    }

                                    if (debugEnabled)
                                        appLogger.severe(classMethodLogPrefix + "processRuleResult - target value from ItemData is ='" + targetValue + "'");
                                }

                            }else if(isNotNullNorEmpty(currentRule.getTargetValueSourceLinkRelationship())){

                                if (debugEnabled)
                                    appLogger.severe(classMethodLogPrefix + "DEV IN PROGRESS for target value source link relationship");

                                //@TODO

                            }else if(isNotNullNorEmpty(currentRule.getTargetValueSourceSql())){

                                // Shares localSqlCache with condition SQL under the unresolved
                                // text, so a condition that already ran the same SQL supplies its
                                // row here without another query.
                                Map<String, String> results = localSqlCache.get(currentRule.getTargetValueSourceSql());

                                if(results == null){

                                    if (debugEnabled)
                                        appLogger.severe(classMethodLogPrefix + "TargetValueSourceSql before resolveReferences=" + currentRule.getTargetValueSourceSql());

                                    // Resolve references from its placeholder on sql string, if the case
                                    String sql = ChangeNotificationTrigger.resolveReferences(currentRule.getTargetValueSourceSql(), itemData, bsessionEpimHelper, repositoryName, date, itemChanges,
                                            changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap,
                                            validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName,
                                            systemNameForAttributeWithExtension, true);

                                    if (debugEnabled)
                                        appLogger.severe(classMethodLogPrefix + "TargetValueSourceSql after resolveReferences=" + sql);

                                    DBQuery dbQuery = bsessionEpimHelper.getDBQuery();
                                    dbQuery.setSql(sql);
                                    DBResultSet resultSet = dbQuery.executeQuery();
                                    results = getFirstRowFromDbResultSet(resultSet);

                                    // Update cache with local sql execution results
                                    localSqlCache.put(currentRule.getTargetValueSourceSql(), results);

                                    if (debugEnabled)
                                        appLogger.severe(classMethodLogPrefix + "processRuleResult - sql added to cache ='" + sql + "'");

                                }

                                try {

                                    // A column absent from the row yields a null target value.
                                    targetValue = results.get(currentRule.getTargetValueSourceRestrictedName());

                                    if (debugEnabled)
                                        appLogger.severe(classMethodLogPrefix + "processRuleResult - target value sql is ='" + targetValue + "'");

                                }catch (Exception e) {
                                    processingErrors = true;
                                    appLogger.severe(classMethodLogPrefix + "Target Value Source Restricted Name ='" + currentRule.getTargetValueSourceRestrictedName() + "' doesn't exist");
                                    // Break processing for condition sql resulting
                                    break;
                                }
                            }

                            // "[clear]", in any case, is the way to write a null target value. Any
                            // other text, including "", is kept as it is.
                            if(targetValue != null &&  targetValue.equalsIgnoreCase("[clear]"))
                                targetValue = null;

                            /*
                              Update rule Target
                             */

                            // If target sql is pre-defined
                            if(isNotNullNorEmpty(currentRule.getTargetSql())){

                                // Resolve references from its placeholder on sql string, if the case
                                if (debugEnabled)
                                    appLogger.severe(classMethodLogPrefix + "Rule TargetSql before resolveReferences=" + currentRule.getTargetSql());

                                // Target SQL selects the records this rule writes to. Its resolved
                                // text must select the record id as its first column.
                                String sql = ChangeNotificationTrigger.resolveReferences(currentRule.getTargetSql(), itemData, bsessionEpimHelper, repositoryName, date, itemChanges,
                                        changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap,
                                        validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName,
                                        systemNameForAttributeWithExtension, true);

                                if (debugEnabled)
                                    appLogger.severe(classMethodLogPrefix + "Rule TargetSql after resolveReferences=" + sql);

                                List<Map<String, String>> targetList = null;
                                // Unlike localSqlCache, this cache is keyed by the resolved text,
                                // so rules whose SQL resolves to the same text share one query and
                                // its full row list.
                                targetList = multipleLocalSqlCache.get(sql);

                                if (targetList == null){

                                    DBQuery dbQuery = bsessionEpimHelper.getDBQuery();
                                    dbQuery.setSql(sql);
                                    DBResultSet resultSet = dbQuery.executeQuery();
                                    // All rows are kept, and the first column of each is stored as
                                    // InternalRecordId whatever its name.
                                    targetList = getAllRowsFromResultSet(resultSet);

                                    // Update cache with local sql execution results
                                    multipleLocalSqlCache.put(sql, targetList);

                                    if (debugEnabled)
                                        appLogger.severe(classMethodLogPrefix + "processRuleResult - UPDATE added to sqlMultipleCache");
                                }

                                // Each row names one record. In the non-delete branch a row with
                                // an empty id is routed to record creation.
                                for(Map<String, String> listItem : targetList){

                                    // Update record from InternalRecordId column of targetList
                                    String internalRecordIdStr = listItem.get("InternalRecordId");
                                    Long itemInternalRecordId = null;
                                    // A non-numeric id throws NumberFormatException, which only
                                    // the outer catch handles, ending the run.
                                    if (internalRecordIdStr != null && internalRecordIdStr.trim().length() > 0) {
                                        itemInternalRecordId = Long.parseLong(internalRecordIdStr);
                                    }

                                    // Check if current rule defined to delete targets selected by SQL
                                    if(currentRule.getDeleteTargetFromSql()){

                                        // Deletion needs a positive id; rows without one are
                                        // logged and skipped. The target value and the other
                                        // columns play no part in a delete.
                                        if(itemInternalRecordId != null && itemInternalRecordId > 0){

                                            // Processing the item record identified by Internal Record ID
                                            CNOtherRecordToUpdate record = deleteRecords.get(itemInternalRecordId);

                                            // Processing the item record identified by Internal Record ID but no matching entry in record to update, create and add it to records map
                                            if(record == null) {
                                                // The repository is taken from the rule that first
                                                // reached this id. Later rules targeting the same id
                                                // reuse this entry and its repository.
                                                record = new CNOtherRecordToUpdate(itemInternalRecordId, currentRule.getTargetRepository());
                                                deleteRecords.put(record.getInternalRecordId(), record);
                                            }

                                            // If so, set target trigger
                                            if(currentRule.getTargetTrigger() != null && currentRule.getTargetTrigger().equals("Yes")){

                                                // The trigger flag only ever turns on: once any rule
                                                // asks for exactly "Yes", the record keeps it.
                                                record.setTargetTrigger("Yes");
                                            }
                                        }else{

                                            appLogger.severe(classMethodLogPrefix + "processRuleResult - existing record not identified for delete");
                                        }

                                    }else{

                                        // Processing the item record identified by Internal Record ID
                                        CNOtherRecordToUpdate record = otherRecordsUpdates.get(itemInternalRecordId);

                                        // Processing the item record identified by Internal Record ID but no matching entry in record to update, create and add it to records map
                                        if(record == null) {
                                            // Entries are created the same way for updates. A row
                                            // without an id uses the null key, so every id-less
                                            // row across all rules adds to one new record.
                                            record = new CNOtherRecordToUpdate(itemInternalRecordId, currentRule.getTargetRepository());
                                            otherRecordsUpdates.put(record.getInternalRecordId(), record);
                                        }

                                        // The target value is put first and the remaining columns
                                        // after it. A column named like the target attribute
                                        // therefore overwrites targetValue.
                                        if(currentRule.getTargetAttributeName() != null){
                                            // Set repeated attribute value for all records
                                            record.getAttributes().put(currentRule.getTargetAttributeName(), targetValue);
                                        }

                                        //set values for additional attributes not to be repeated in all records
                                        Iterator<String> attr = listItem.keySet().iterator();
                                        // Every selected column except the id is copied as an
                                        // attribute under its returned column name, so extra
                                        // columns in the target SQL become attribute values.
                                        while (attr.hasNext()) {
                                            String attributeName = attr.next();
                                            if (!attributeName.contentEquals("InternalRecordId")) {
                                                String value = listItem.get(attributeName);

                                                record.getAttributes().put(attributeName, value);
                                            }
                                        }

                                        // If so, set target trigger
                                        if(currentRule.getTargetTrigger() != null && currentRule.getTargetTrigger().equals("Yes")){

                                            record.setTargetTrigger("Yes");
                                        }
                                    }
                                }

                            } else if (currentRule.getTargetRepository().equals(repositoryName)) {

                                // Without target SQL, a rule targeting the current repository
                                // writes straight into itemChanges, which is the map returned to
                                // the caller. targetRepository must be non-null here, because
                                // equals is called on it; a null repository throws and ends the
                                // run through the outer catch.
                                itemChanges.put(currentRule.getTargetAttributeName(), targetValue);
                                if (debugEnabled)
                                    appLogger.severe(classMethodLogPrefix + "processRuleResult - UPDATE " + currentRule.getTargetAttributeName() + "=" + targetValue +
                                            " for targetRepository=" + currentRule.getTargetRepository() + "  repositoryName=" + repositoryName);

                            } else if (isNotNullNorEmpty(currentRule.getTargetLinkRelationship())) {

                                // @TODO: Handle getting external linked record target
                                // @TODO: Set target value in the record to update map
                                // @TODO: Set target trigger if so
                                appLogger.severe(classMethodLogPrefix + "DEV IN PROGRESS for External Record target link relationship");

                            } else {
                                // Error
                                processingErrors = true;
                                // Later rules are still evaluated after this, but writes to other
                                // records are skipped at the end.
                                appLogger.severe(classMethodLogPrefix + "Error caused by no rule target defined");
                            }

                            // set alreadyExclusiveRuleMet if necessary
                            if(currentRule.isExclusive()){

                                // Set only after the rule's target handling, so an exclusive rule
                                // blocks later exclusive rules only once it has actually been
                                // applied.
                                alreadyExclusiveRuleMet = currentRule.isExclusive();

                                if (debugEnabled)
                                    appLogger.severe(classMethodLogPrefix + "processRuleResult - rule exclusive=" + alreadyExclusiveRuleMet);
                            }

                        } else {
                            // No rule met - no update
                            if (debugEnabled)
                                appLogger.severe(classMethodLogPrefix + " No rule met - no update.");
                        }

                    }
                }

                // Gathered writes run only when no error occurred anywhere in the run; changes
                // already in itemChanges are returned either way. Updates and creates run before
                // deletes, so a record in both maps is updated and then deleted.
                if(!processingErrors){

                    // Apply updates to the other records - either new or updated
                    for (Map.Entry<Long, CNOtherRecordToUpdate> entry : otherRecordsUpdates.entrySet()){

                        // Passed to the helper as its trigger option; only an exact "Yes" turns it
                        // on.
                        boolean trigger = false;
                        // Check if records update needs to trigger child records
                        if(entry.getValue().getTargetTrigger() != null && entry.getValue().getTargetTrigger().equals("Yes"))
                            trigger = true;

                        StringBuffer errors = new StringBuffer();
                        // A positive id means the record is updated, unless it is the item being
                        // processed. A null or non-positive id means a new record is created in
                        // the rule's target repository with the gathered attributes. Update and
                        // create outcomes are only logged, and only in debug mode; a failure sets
                        // no error and does not stop later writes.
                        if (entry.getKey() != null && entry.getKey() > 0) {

                            // Handle current item instance id if among records...
                            if(entry.getKey() == itemId){

                                if (debugEnabled) {
                                    appLogger.severe(classMethodLogPrefix + "Update trigger record from SQL results='" + entry.getValue().getAttributes());
                                }

                                // When the target SQL selected the current item itself, its
                                // attributes are merged into the returned itemChanges instead of a
                                // separate update. They overwrite any value already pending for
                                // the same attribute.
                                itemChanges.putAll(entry.getValue().getAttributes());

                            } else {
                                //Update
                                boolean updateResult = bsessionEpimHelper.updateItemTriggerOption(entry.getValue().getRepositoryName(),
                                        entry.getKey(), entry.getValue().getAttributes(), trigger, new StringBuffer());

                                if (debugEnabled) {
                                    appLogger.severe(classMethodLogPrefix + "Updated external record: repository='" +
                                            entry.getValue().getRepositoryName() + "', internalRecordId='" + entry.getKey() +
                                            "' , attributes count=" + entry.getValue().getAttributes().size() +
                                            " updateResult=" + updateResult + ", targetTrigger=" + trigger + ", errors=" + errors);
                                }
                            }

                        }else {
                            // Create
                            if (debugEnabled) {
                                appLogger.severe(classMethodLogPrefix + "Create external record: repository='" +
                                        entry.getValue().getRepositoryName() + "', internalRecordId='" + entry.getKey() +
                                        "' , attributes=" + entry.getValue().getAttributes() +
                                        ", targetTrigger=" + trigger);
                            }

                            // The new id is only logged. createItem is handed the errors buffer,
                            // which is logged with it in debug mode.
                            long newInternalRecordId = bsessionEpimHelper.createItem(entry.getValue().getRepositoryName(),
                                    entry.getValue().getAttributes(), trigger, errors);

                            if (debugEnabled) {
                                appLogger.severe(classMethodLogPrefix + "Create external record: repository='" +
                                        entry.getValue().getRepositoryName() + "', internalRecordId='" + entry.getKey() +
                                        "' , attributes count=" + entry.getValue().getAttributes().size() +
                                        " newInternalRecordId=" + newInternalRecordId + ", targetTrigger=" + trigger +
                                        ", errors=" + errors);
                            }
                        }
                    }

                    // Delete records if any
                    for (Map.Entry<Long, CNOtherRecordToUpdate> entry : deleteRecords.entrySet()){

                        boolean trigger = false;
                        // Check if record delete needs to trigger child records
                        if(entry.getValue().getTargetTrigger() != null && entry.getValue().getTargetTrigger().equals("Yes"))
                            trigger = true;

                        StringBuffer errors = new StringBuffer();
                        // Entries are added to the delete map only for positive ids, so this
                        // condition never skips any of them.
                        if (entry.getKey() != null && entry.getKey() <= 0 ) {

                            continue;
                        }

                        // Delete
                        boolean deleteResult = bsessionEpimHelper.deleteItem(entry.getValue().getRepositoryName(), entry.getKey());
                        // The outcome is only logged, and only in debug mode; a failed delete does
                        // not stop the remaining ones.
                        if(deleteResult){

                            if (debugEnabled) {
                                appLogger.severe(classMethodLogPrefix + "Deleted external record: repository='" +
                                        entry.getValue().getRepositoryName() + "', internalRecordId='" + entry.getKey() +
                                        ", targetTrigger=" + trigger);
                            }

                        } else {

                            if (debugEnabled) {
                                appLogger.severe(classMethodLogPrefix + "Failed to delete external record: repository='" +
                                        entry.getValue().getRepositoryName() + "', internalRecordId='" + entry.getKey() +
                                        ", targetTrigger=" + trigger);
                            }

                        }
                    }
                }

            } else{
                // Logged whether or not debug is on. Nothing is evaluated, and itemChanges comes
                // back unchanged.
                appLogger.severe(classMethodLogPrefix + "Transformation Set contains entries with error indicator and won't be processed");
            }

        }catch (Exception e){
            // Any exception from evaluation, queries or helpers ends here. Changes already put
            // into itemChanges and writes already made to other records stay in place.
            appLogger.severe(classMethodLogPrefix + "Unexpected error: " + e.getMessage());
            appLogger.severe(e);
            e.printStackTrace();
        }

        if (debugEnabled)
            appLogger.severe(" Finished Transformation Trigger with itemChanges=" + itemChanges.size() + " values=" + itemChanges);

        // The same map instance the caller passed in, now holding any target values for the
        // current repository.
        return itemChanges;

    }

    /**
     * Adds one registry row to the model. A row whose HAS_ERROR_IND is positive adds nothing and
     * returns true, so the caller stops reading. Otherwise the row's condition goes into the group
     * of the same name within its rule, and the rule (through createRule) or the group is created
     * when first seen. Rule-level columns are read only from the first row of a rule, and a new
     * group takes its AND/OR from its first condition.
     */
    private static boolean processResultSetAndBuildObjectModel(DBResultSet results, CNTransformation cnTransformation) throws SQLException {

        // The indicator comes from the joined master item. Any positive value blocks the whole
        // transformation, not just this rule.
        int errorIndicator = results.getInteger("HAS_ERROR_IND");
        boolean processingErrors = errorIndicator > 0;

        if(!processingErrors) {

            // Check if rule identified by the processing name ones already exists into Transformation Instance
            String ruleName = results.getString("CN_Transformation_Rule_Name");
            // Rules are matched by exact name with a linear scan. Once any rule exists, the row's
            // rule name must be non-null, because equals is called on it.
            CNTransformationRule existingRule = null;
            for(int i=0; i< cnTransformation.getRules().size(); i++){

                if(ruleName.equals(cnTransformation.getRules().get(i).getName())){

                    existingRule = cnTransformation.getRules().get(i);
                    break;
                }
            }

            // Rule processed one already exists
            if(existingRule != null){

                // Check if condition group identified by the processing name ones already exists into rule processed one
                CNTransformationConditionGroup group = null;

                // The condition is built before the group lookup because its group name, defaulted
                // to "DEFAULT", is the lookup key.
                CNTransformationCondition condition = createCondition(results);

                for(int i=0; i < existingRule.getConditionGroups().size(); i++) {

                    if (condition.getGroup().equals(existingRule.getConditionGroups().get(i).getGroupName())){

                        group = existingRule.getConditionGroups().get(i);
                        break;
                    }
                }

                // Condition processed one already exists, just add condition into rule processed one and set the group logic one
                if(group != null){

                    // Appended in row order, i.e. condition-sequence order, so later rows are
                    // evaluated later. The group's connector is not changed by later conditions.
                    group.getConditionList().add(condition);

                } else{

                    // Must create a new group condition and add new condition into group and add group into rule conditions groups
                    group = new CNTransformationConditionGroup();
                    group.setGroupName(condition.getGroup());
                    // The new group's connector to the previous group is this first condition's
                    // AND/OR, which defaults to "AND".
                    group.setGroupAndOr(condition.getAndOr());
                    group.getConditionList().add(condition);
                    existingRule.getConditionGroups().add(group);
                }

            } else{

                if (debugEnabled)
                    appLogger.severe(classMethodLogPrefix + " Rule='" + ruleName + "' - Not found, will create a new one...");

                // Create a new rule (with default group and condition)
                CNTransformationRule newRule = createRule(results, ruleName);
                // put new rule into the Data Model
                cnTransformation.getRules().add(newRule);
            }
        }

        return processingErrors;
    }

    /**
     * Method to create new rule objects including default group initialization and its condition
     */
    private static CNTransformationRule createRule(DBResultSet results, String ruleName) throws SQLException {

        // Built from the first row seen for this rule name. Target, delete and exclusive columns
        // in later rows of the same rule are ignored.
        CNTransformationRule rule = new CNTransformationRule();

        rule.setTargetRepository(results.getString("CN_Target_Repository"));
        rule.setTargetLinkRelationship(results.getString("CN_Target_Link_Relationship"));
        rule.setTargetSql(results.getString("CN_Target_SQL"));
        // Like the exclusive flag below, this is true only for an exact "Yes"; "yes" or "Y" count
        // as no.
        rule.setDeleteTargetFromSql("Yes".equals(results.getString("CN_Delete_Target_From_SQL")));
        rule.setTargetAttributeName(results.getString("CN_Target_Attribute_Name"));

        rule.setName(ruleName);
        int ruleSequence = results.getInteger("CN_Transformation_Rule_Sequence");
        rule.setSequence(ruleSequence);

        boolean exclusive = "Yes".equals(results.getString("CN_Transformation_Rule_Exclusive"));
        rule.setExclusive(exclusive);

        // Every new rule starts with one group holding the condition of its first row.
        CNTransformationConditionGroup group = new CNTransformationConditionGroup();
        CNTransformationCondition condition = createCondition(results);

        group.setGroupName(condition.getGroup());
        group.getConditionList().add(condition);
        group.setGroupAndOr(condition.getAndOr());

        rule.getConditionGroups().add(group);

        if (debugEnabled)
            appLogger.severe(classMethodLogPrefix + "RULE created= " + rule.toString());

        return rule;
    }

    /**
     * Method to create new rule condition objects initialization and put values
     */
    private static CNTransformationCondition createCondition(DBResultSet results) throws SQLException {

        // Target value columns live on the condition. A met condition copies them to its rule
        // during evaluation, so different conditions of one rule can supply different target
        // values.
        CNTransformationCondition condition = new CNTransformationCondition();

        condition.setTargetValueLiteral(results.getString("CN_Target_Value_Literal"));
        condition.setTargetValueSourceRepository(results.getString("CN_Target_Value_Source_Repository"));
        condition.setTargetValueSourceAttribute(results.getString("CN_Target_Value_Source_Attribute"));
        condition.setTargetValueSourceLinkRelationship(results.getString("CN_Target_Value_Source_Link_Relationship"));
        condition.setTargetValueSourceSql(results.getString("CN_Target_Value_Source_SQL"));
        condition.setTargetValueSourceRestrictedName(results.getString("CN_Target_Value_Source_Restricted_Name"));
        condition.setTargetTrigger(results.getString("CN_Target_Trigger"));

        condition.setSequence(results.getInteger("CN_Condition_Sequence"));

        // A null or empty group name falls back to "DEFAULT".
        String groupName = results.getString("CN_Condition_Group");
        if(groupName != null && groupName.length() > 0){
            condition.setGroup(groupName);
        }else{
            // Using default name
            condition.setGroup(DEFAULT_CN_CONDITION_GROUP);
        }

        // An empty connector defaults to "AND". For example, a second condition left blank
        // requires both conditions to be met.
        String andOr = results.getString("CN_Condition_AND_OR");
        if(andOr != null && andOr.length() > 0){
            condition.setAndOr(andOr);
        }else{
            condition.setAndOr("AND");
        }

        condition.setConditionRepository(results.getString("CN_Condition_Repository"));
        condition.setLinkRelationship(results.getString("CN_Condition_Link_Relationship"));
        condition.setSql(results.getString("CN_Condition_SQL"));
        condition.setAttribute(results.getString("CN_Condition_Attribute"));
        condition.setAttributeRestrictedName(results.getString("CN_Condition_Attribute_Restricted_Name"));
        condition.setOperator(results.getString("CN_Condition_Operator"));
        condition.setDataType(results.getString("CN_Condition_Data_Type"));
        condition.setValueLiteral(results.getString("CN_Condition_Value_Literal"));
        condition.setValueRepository(results.getString("CN_Condition_Value_Repository"));
        condition.setValueLinkRelationship(results.getString("CN_Condition_Value_Link_Relationship"));
        condition.setValueSQL(results.getString("CN_Condition_Value_SQL"));
        condition.setValueAttribute(results.getString("CN_Condition_Value_Attribute"));
        condition.setValueRestrictedName(results.getString("CN_Condition_Value_Restricted_Name"));

        if (debugEnabled)
            appLogger.severe(classMethodLogPrefix + " CONDTION created= " + condition.toString());

        return condition;
    }

    /**
     * Method aimed to get the first row of sql statement executing results
     * @param results - Database table resulting rows
     * @return Map of the first resulting row by column name
     */
    private static Map<String, String> getFirstRowFromDbResultSet (DBResultSet results) throws SQLException {

        // Never returns null: the map is empty when there is no result set or no row.
        Map<String, String>  resultSetMap =  new HashMap<>();
        if (results != null) {

            if(results.next()){

                // Column names map to string values, and a repeated column name keeps the last
                // column's value. Rows after the first are never read.
                for (int i = 0; i < results.getColumnCount(); i++) {

                    resultSetMap.put(results.getColumnName(i), results.getString(i));

                }
            }
        }

        return resultSetMap;
    }

    /**
     * Method aimed to get sql statement executing results rows
     * @param results - Database table resulting rows
     * @return List of resulting rows, the first column of each row stored as InternalRecordId
     */
    private static List<Map<String, String>> getAllRowsFromResultSet (DBResultSet results) throws SQLException {

        // Reads every row. An absent result set gives an empty list, so the target loop does
        // nothing.
        List<Map<String, String>>  rowList =  new ArrayList<>();
        if (results != null) {

            while(results.next()){

                Map<String, String> rowResult = new HashMap<>();
                for (int i = 0; i < results.getColumnCount(); i++) {

                    String columnName = results.getColumnName(i);
                    // Only column 0 is renamed. A later column literally named InternalRecordId
                    // would overwrite the id taken from column 0.
                    if (i == 0)
                        rowResult.put("InternalRecordId", results.getString(i));
                    else
                        rowResult.put(results.getColumnName(i), results.getString(i));
                }
                rowList.add(rowResult);
            }
        }

        return rowList;
    }

    /**
     * Whitespace counts as content here: "  " returns true, unlike the trimmed check applied to
     * condition attributes.
     */
    private static boolean isNotNullNorEmpty (String value){

        return value != null && value.length() > 0;
    }
}
