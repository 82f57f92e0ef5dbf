/*
 * Tests strings against a sort-group pattern, an ordered list of fields typed Literal, Number,
 * Text or Ignore, and splits each matching string into typed sort fields keyed by each field's
 * sort sequence. parseValues optionally splits a repeating value on a separator and hands each
 * piece to parseValue. parseValue moves one cursor through the string, and each field consumes
 * characters from it, while a peek at the following field's type decides where Text and Ignore
 * stop. A match needs every field to succeed and the cursor to end on the last character. The same
 * group is stored in and deleted from "Automated Sort Group" items through EpimHelper, keyed by
 * attribute id and group name.
 */
package com.mitevan.services.sort;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Mutable bean; the order of the fields list is significant, because parsing, export and save all
 * walk it from first to last.
 */
public class AutomatedSortGroup {
    
    /**
     * Holds AutomatedSortField objects in parse order; position i here is also position i in every
     * pipe-joined column written by save.
     */
    private ArrayList fields = new ArrayList();
    private String groupName = null;
    private String attributeId = null;
    private int sequence = 0;
    /**
     * Starts at -1 and changes only through the protected setter.
     */
    private int actualSortGroup = -1;
    
    private static final EpimHelper epimHelper = EpimHelper.getInstance();
    
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    
    /**
     * Read once when the class loads; when the config key is missing the default "true" applies,
     * so debug tracing is on unless configured otherwise.
     */
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled","true").equalsIgnoreCase("true");
    
    /**
     * Appends at the end, so the order of calls sets the order in which parseValue tries the
     * fields; the new field is returned so the caller can adjust it further.
     */
    public AutomatedSortField addField(String sortSequence, String fieldType, String sortDirection, 
            String fieldValue)
    {
        AutomatedSortField field = new AutomatedSortField();
        
        field.setSortSequence(sortSequence);
        field.setFieldType(fieldType);
        field.setSortDirection(sortDirection);
        field.setFieldValue(fieldValue);
        
        getFields().add(field);
        
        return field;
    }
    
    /**
     * Builds one digit per typed field plus the group name, for example Literal, Ignore, Number,
     * Text in group "G" gives "012G". Ignore fields and null types add nothing, so two groups that
     * differ only in Ignore fields share a key; unknown types are logged and skipped.
     */
    protected String getFieldHashKey() {
        String hashKey = "";
        
        Iterator field = getFields().iterator();
        while (field.hasNext()) {
            AutomatedSortField sortField = (AutomatedSortField)field.next();
            
            String fieldType = sortField.getFieldType();
            
            if (fieldType != null) {
                if (fieldType.equalsIgnoreCase("Literal")) {
                    hashKey = hashKey + "0";
                }
                else if (fieldType.equalsIgnoreCase("Number")) {
                    hashKey = hashKey + "1";
                }
                else if (fieldType.equalsIgnoreCase("Text")) {
                    hashKey = hashKey + "2";
                }
                else if (fieldType.equalsIgnoreCase("Ignore")) {
                    // Do nothing with this because they are not significant in the key
                }
                else {
                    Debug.err.println("Uknown Field Type found: " + fieldType);
                }
            }
        }
        
        // A null group name is appended as the text "null" by string concatenation.
        return hashKey + getGroupName();
    }
    
    /**
     * Returns null when the first piece does not match; later pieces that fail are logged and
     * dropped, so the list can be shorter than the number of pieces.
     */
    public ArrayList<SortValue> parseValues(String value, String repeatSeparator) {
        ArrayList<SortValue> parsedValues = null;
        
        TreeMap<String,SortField> values = new TreeMap<String,SortField>();
        
        int startIndex = 0;
        int endIndex = 0;
        int fieldIndex = 0;
        boolean matchesGroup = true;
        
        
        // First, we must determine if this is a repeating attribute.
        //
        // If it is, then we have to break out each 'value' and process them individually.
        
        String repeatingValues[] = null;
        // The backslash makes a regex metacharacter separator literal, e.g. "|" becomes the regex
        // "\\|" and "A|B" splits into "A" and "B"; String.split also drops trailing empty pieces.
        if (repeatSeparator != null) {
            repeatingValues = value.split( "\\" + repeatSeparator );
            
            if (repeatingValues != null) {
                // The first piece replaces the value, so a repeating value and a plain value go
                // through the same parse below.
                value = repeatingValues[0];
            }
        }
        
        // The first piece decides whether the group matches at all; further pieces are tried only
        // when it does.
        SortValue firstParsedValue = parseValue(value);
        
        if (firstParsedValue != null) {
            parsedValues = new ArrayList<SortValue>();
            parsedValues.add( firstParsedValue );
            
            if ((repeatingValues != null) && (repeatingValues.length > 1)) {
                // Starts at 1 because piece 0 was already parsed above.
                for (int v=1; v < repeatingValues.length; v++) {
                    SortValue additionalParsedValue = parseValue(repeatingValues[v]);
                    if (additionalParsedValue != null) {
                        parsedValues.add(additionalParsedValue);
                    }
                    else {
                        Debug.err.println( "Repeating value=" + repeatingValues[v] + " does not match the group of the first value=" + repeatingValues[0]);
                    }
                }
            }
        }
        
        return parsedValues;
    }
    
    /**
     * Returns a SortValue whose map holds one entry per Literal, Number and Text field, or null
     * when the value does not fit the pattern. startIndex is the shared cursor: each branch reads
     * from it and moves it past what it used. Keys are sort-sequence strings in a TreeMap, so they
     * order as text ("10" before "2"), and two fields with the same sequence keep only the later
     * entry.
     */
    protected SortValue parseValue(String value) {
        SortValue parsedValue = null;
        
        TreeMap<String,SortField> values = new TreeMap<String,SortField>();
        
        int startIndex = 0;
        int endIndex = 0;
        int fieldIndex = 0;
        boolean matchesGroup = true;
        
        if (debugEnabled) Debug.err.println("Looking for a group match for the value: '" + value + "'");
        // Stops at the first failing field; if every field succeeds the loop ends with fieldIndex
        // equal to the field count.
        for (fieldIndex = 0; (fieldIndex < getFields().size()) && matchesGroup; fieldIndex++) {
            AutomatedSortField sortField = (AutomatedSortField)getFields().get(fieldIndex);
            
            String fieldType = sortField.getFieldType();
            boolean isLiteralNext = false;
            boolean isNumberNext = false;
            boolean isIgnoreNext = false;
            AutomatedSortField nextSortField = null;
            // Peeks at the following field so Ignore, Text and Number know where to stop; a
            // following Text field sets none of the three flags, which sends Ignore and Text to
            // their rest-of-value branches.
            if ((fieldIndex + 1) < getFields().size()) {
                nextSortField = (AutomatedSortField)getFields().get(fieldIndex + 1);
                if (nextSortField.getFieldType().equalsIgnoreCase("Literal")) {
                    isLiteralNext = true;
                }
                else if (nextSortField.getFieldType().equalsIgnoreCase("Number")) {
                    isNumberNext = true;
                }
                else if (nextSortField.getFieldType().equalsIgnoreCase("Ignore")) {
                    isIgnoreNext = true;
                }
            }
            
            if (debugEnabled) Debug.err.println("Checking fieldtype=" + fieldType);
            // A null type is reported below and rejects the group.
            if (fieldType != null) {
                if (fieldType.equalsIgnoreCase("Literal")) {
                    if (debugEnabled) Debug.err.println("Compare value=" + value + " to literal='" + sortField.getFieldValue() + "'");
                    // The literal must start exactly at the cursor and the compare is
                    // case-sensitive. Example: "Size 10" with literal "Size" finds index 0, the
                    // cursor moves to 4, and the whitespace skip at the end of the field brings it
                    // to 5.
                    int index = value.indexOf(sortField.getFieldValue(), startIndex);
                    
                    if (index == startIndex) {
                        if (debugEnabled) Debug.err.println("Field matches beginning of value");
                        // matches, so add it to the fields
                        TextSortField field = new TextSortField();
                        field.setTextValue(sortField.getFieldValue());
                        field.setSortDirection(sortField.getSortDirectionMultiplier());
                        // The literal itself is stored as a text sort field, so constant parts
                        // also take part in the sort.
                        values.put(sortField.getSortSequence(),field);
                        
                        // Remember how many characters were used.
                        startIndex = startIndex + sortField.getFieldValue().length();
                    }
                    else {
                        // does not match, so we don't belong to this sort group
                        if (debugEnabled) Debug.err.println("Field does not match beginning of value - not right group");
                        matchesGroup = false;
                    }
                }
                else if (fieldType.equalsIgnoreCase("Number")) {
                    if (debugEnabled) Debug.err.println("Compare number");
                    // Collects the longest run that forms a number: digits, one '.', one '/',
                    // where '.' and '/' exclude each other, '-' only at the cursor, ',' anywhere
                    // but left out of the buffer, and a space only when a fraction follows it.
                    // "1,234.5" yields "1234.5".
                    StringBuffer sb = new StringBuffer();
                    boolean getNumber = true;
                    int numberIndex = startIndex; 
                    int fractionIndex = value.length();
                    boolean decimalFound = false;
                    boolean fractionFound = false;
                    boolean hasNumerator = false;
                    boolean hasDenominator = false;
                    
                    // A Number field is required, so a cursor already at the end rejects the
                    // group.
                    if (numberIndex >= value.length()) {
                        // no more characters, so can't find a number, which is required
                        matchesGroup = false;
                    }
                    else {
                        // Determine the longest possible number in the field
                        while (getNumber && (numberIndex < value.length())) {
                            char c = value.charAt(numberIndex);
                            if (debugEnabled) Debug.err.println("Process number character: " + c);
                            
                            boolean notNumber = true;
                            // Example "1 1/2": '1' is taken, the space passes because
                            // isNextValueFraction sees "1/2", then '1', '/' and '2' follow, and
                            // the buffer becomes "1 1/2".
                            if (Character.isDigit(c) || 
                                    ((c == '.') && !decimalFound && !fractionFound) ||
                                    ((c == '/') && !fractionFound && !decimalFound) ||
                                    ((c == '-') && (numberIndex == startIndex)) ||
                                    ((c == ',')) ||
                                    ((c == ' ') && isNextValueFraction(value,numberIndex))) {
                                if (debugEnabled) Debug.err.println("Still part of valid number");
                                notNumber = false;
                                if (c == '.') {
                                    decimalFound = true;
                                    sb.append(c);
                                    numberIndex++;
                                }
                                else if (c == '/') {
                                    if (sb.length() > 0) {
                                        hasNumerator = true;
                                        // fractionIndex records where the slash sits in the
                                        // buffer, e.g. 3 for "1 1/"; the completeness test below
                                        // uses it.
                                        fractionIndex = sb.length();
                                        fractionFound = true;
                                        sb.append(c);
                                        numberIndex++;
                                    }
                                    else {
                                        if (isIgnoreNext) {
                                            // Treat the slash as the end of the number
                                            notNumber = true;
                                        }
                                        else {
                                            // This is not a number, and does not match this group, so abort
                                            matchesGroup = false;
                                            getNumber = false;
                                        }
                                    }
                                }
                                else {
                                    // Commas advance the cursor but are not kept, so thousands
                                    // separators vanish from the stored number.
                                    if (c != ',') {
                                        sb.append(c);
                                    }
                                    numberIndex++;
                                }
                            }
                            
                            // The run ends when a character is rejected or the value runs out; the
                            // rejected character is not consumed and is left to the next field.
                            if (notNumber || (numberIndex >= value.length())) {
                                if (sb.length() > 0) {
                                    // True when nothing follows the slash, e.g. buffer "3/" has
                                    // fractionIndex 1 and length 2, so 2 >= 2 marks it incomplete.
                                    if (fractionFound && (fractionIndex + 1 >= sb.length())) {
                                        // Not a complete fraction. If an ignored field follows, keep the
                                        // leading numeric part; otherwise the group does not match.
                                        if (isIgnoreNext) {
                                            // Keeps only the leading digits, '-' and ',' before
                                            // the first other character. Example "12/ A" with
                                            // Ignore next: the buffer is "12/", this loop stops at
                                            // '/', "12" is stored, and the cursor moves two places
                                            // so that the Ignore field then takes "/ A".
                                            int endNumberIndex = -1;
                                            StringBuffer actualSb = new StringBuffer();
                                            
                                            for (int an=0; an < sb.length(); an++) {
                                                char ac = sb.charAt(an);
                                                if (Character.isDigit(ac) || (ac == '-') || (ac == ',')) {
                                                    actualSb.append(ac);
                                                }
                                                else {
                                                    endNumberIndex = an;
                                                    break;
                                                }
                                            }
                                            
                                            if (endNumberIndex >= 0) {
                                                NumberSortField field = new NumberSortField(actualSb.toString());
                                                field.setSortDirection(sortField.getSortDirectionMultiplier());
                                                values.put(sortField.getSortSequence(),field);
                                                
                                                getNumber = false;
                                                
                                                // Moves by the kept length, not by numberIndex, so
                                                // the slash and anything after it stay for the
                                                // Ignore field.
                                                startIndex = startIndex + actualSb.length();
                                            }
                                        }
                                        else {
                                            // This is not a number, and does not match this group, so abort
                                            matchesGroup = false;
                                            getNumber = false;
                                        }
                                    }
                                    else {
                                        NumberSortField field = new NumberSortField(sb.toString());
                                        field.setSortDirection(sortField.getSortDirectionMultiplier());
                                        values.put(sortField.getSortSequence(),field);
                                        
                                        getNumber = false;
                                        
                                        // The whole run is consumed; e.g. "1/2.5" stores "1/2" and
                                        // leaves ".5" for later fields, and the group fails if
                                        // none consumes it.
                                        startIndex = numberIndex;
                                    }
                                }
                                else {
                                    // This is not a number, and does not match this group, so abort
                                    matchesGroup = false;
                                    // An empty buffer means the character at the cursor cannot
                                    // start a number, such as a letter, so the group does not
                                    // match.
                                    getNumber = false;
                                }
                            }
                        }
                    }
                }
                else if (fieldType.equalsIgnoreCase("Ignore")) {
                    if (debugEnabled) Debug.err.println("Field is ignore");
                    StringBuffer sb = new StringBuffer();
                    // Ignore consumes characters without adding any sort entry; it stops where the
                    // following field can start, or at the end of the value.
                    int ignoreIndex = startIndex; 
                    boolean ignoreValue = true;
                    
                    while (ignoreValue && (ignoreIndex < value.length())) {
                        char c = value.charAt(ignoreIndex);
                        
                        if (isLiteralNext) {
                            // The search always starts at startIndex, so each pass gives the same
                            // result; once the literal is found beyond the cursor, ignoring stops
                            // there, and if it is not found the rest of the value is ignored.
                            int literalIndex = value.indexOf(nextSortField.getFieldValue(), startIndex);
                            
                            if (literalIndex > startIndex) {
                                if (debugEnabled) Debug.err.println("Ignore found start of next field (Literal)");
                                // found the literal, so we can stop ignoring now...
                                ignoreIndex = literalIndex;
                                ignoreValue = false;
                            }
                            else {
                                ignoreIndex++;
                            }
                        }
                        else if (isNumberNext) {
                            // By operator precedence this stops at any digit, or at '-' or '.'
                            // directly followed by a digit; "abc -5" stops at the '-' at index 4.
                            if (Character.isDigit(c) || 
                                    ((c == '-') || (c == '.')) && 
                                    ((ignoreIndex + 1) < value.length()) && 
                                    Character.isDigit(value.charAt(ignoreIndex + 1))) {
                                if (debugEnabled) Debug.err.println("Ignore found start of next field (Number)");
                                // found the start of a number, so we can stop ignoring now...
                                ignoreValue = false;
                            }
                            else {
                                ignoreIndex++;
                            }
                        }
                        else {
                            // No literal or number follows, so ignore the rest of the value
                            ignoreIndex++;
                        }
                    }
                    if (debugEnabled) Debug.err.println("Ignored " + (ignoreIndex - startIndex) + " characters.");
                    startIndex = ignoreIndex;
                }
                else if (fieldType.equalsIgnoreCase("Text")) {
                    StringBuffer sb = new StringBuffer();
                    int textIndex = startIndex; 
                    
                    // Text with a Literal next takes everything up to the first occurrence of that
                    // literal after the cursor, trailing spaces included. Example "Red - Large"
                    // with Text, "-", Text: the first text is "Red ", the literal matches at 4,
                    // and the last Text takes "Large".
                    if (isLiteralNext) {
                        int literalIndex = value.indexOf(nextSortField.getFieldValue(), startIndex);
                        
                        // The literal must lie beyond the cursor, so this text is never empty; a
                        // literal at the cursor or one that is absent rejects the group.
                        if (literalIndex > startIndex) {
                            if (debugEnabled) Debug.err.println("Field before literal is text: '" + value.substring(startIndex, literalIndex) + "'");
                            TextSortField field = new TextSortField();
                            field.setTextValue(value.substring(startIndex, literalIndex));
                            field.setSortDirection(sortField.getSortDirectionMultiplier());
                            values.put(sortField.getSortSequence(),field);
                            
                            startIndex = literalIndex;
                        }
                        else {
                            // Could not find the literal after some text, so this group does not match
                            matchesGroup = false;
                        }
                    }
                    else if (isNumberNext) {
                        // Scan for whitespace followed by the start of a number
                        boolean scanValue = true;
                        // Text with a Number next looks for whitespace, then a run starting with
                        // '-', '.' or a digit that ends at whitespace or at the end of the value.
                        // The first such run wins, so "Item 3 of 4" gives text "Item " and leaves
                        // "3 of 4"; a number with no whitespace before it is never found.
                        boolean inWhitespace = false;
                        boolean inNumber = false;
                        boolean numberFound = false;
                        int numberIndex = startIndex;
                        
                        for (int scanIndex = startIndex; (scanIndex < value.length()) && scanValue; scanIndex++) {
                            char c = value.charAt(scanIndex);
                            
                            if (inWhitespace) {
                                if ((c == '-') || (c == '.') || Character.isDigit(c)) {
                                    // whitespace ended and started a number
                                    inWhitespace = false;
                                    inNumber = true;
                                    // numberIndex marks where the text ends and the number begins;
                                    // it is reset to startIndex when the run turns out not to be a
                                    // number.
                                    numberIndex = scanIndex;
                                }
                                else if (Character.isWhitespace(c)) {
                                    // This char was whitespace, so keep processing this state
                                }
                                else {
                                    // Turns out that the whitespace did not have to do with my number
                                    inWhitespace = false;
                                }
                            }
                            else if (inNumber) {
                                if ((c == '.') || (c == ',') || (c == '/') || Character.isDigit(c)) {
                                    // keep processing numbers
                                }
                                else if (Character.isWhitespace(c)) {
                                    // Found my number start
                                    if (debugEnabled) Debug.err.println("Field before number is text: '" + value.substring(startIndex, numberIndex) + "'");
                                    TextSortField field = new TextSortField();
                                    field.setTextValue(value.substring(startIndex, numberIndex));
                                    field.setSortDirection(sortField.getSortDirectionMultiplier());
                                    values.put(sortField.getSortSequence(),field);
                                    
                                    startIndex = numberIndex;
                                    scanValue = false;
                                    numberFound = true;
                                }
                                else {
                                    // That can't be the number, because numbers don't play that way.
                                    // Not in whitespace between text and number, must have been part of the
                                    // text field.
                                    
                                    inNumber = false;
                                    
                                    // reset the numberIndex in case I have to quit now at the end of the scan.
                                    numberIndex = startIndex;
                                }
                            }
                            else {
                                // Not inWhitespace and not inNumber, so if this is whitespace then I start an
                                // attempt to find a valid number
                                if (Character.isWhitespace(value.charAt(scanIndex))) {
                                    // Potential here for number start, start looking for #
                                    inWhitespace = true;
                                }
                            }
                        }
                        
                        // Covers a number that runs to the end, e.g. "Pack of 12" gives text "Pack
                        // of " and the cursor at 8 on "12".
                        if (!numberFound && inNumber) {
                            // The number runs to the end of the value
                            if (debugEnabled) Debug.err.println("Field before number is text: '" + value.substring(startIndex, numberIndex) + "'");
                            TextSortField field = new TextSortField();
                            field.setTextValue(value.substring(startIndex, numberIndex));
                            field.setSortDirection(sortField.getSortDirectionMultiplier());
                            values.put(sortField.getSortSequence(),field);
                            
                            startIndex = numberIndex;
                            numberFound = true;
                        }
                        
                        if (!numberFound) {
                            // Never found the number, can't match this group
                            matchesGroup = false;
                        }
                    }
                    else {
                        // When no literal or number follows, the text takes the rest of the value,
                        // possibly an empty string, so this branch never rejects the group.
                        if (debugEnabled) Debug.err.println("Field is text: '" + value.substring(startIndex) + "'");
                        // No literal or number follows, so the text takes the rest of the value
                        TextSortField field = new TextSortField();
                        field.setTextValue(value.substring(startIndex));
                        field.setSortDirection(sortField.getSortDirectionMultiplier());
                        values.put(sortField.getSortSequence(),field);
                        
                        startIndex = value.length();
                    }
                }
                else {
                    Debug.err.println("Unknown field type=" + fieldType);
                    matchesGroup = false;
                }
                
                // Every successful field is followed by a skip of the whitespace after it, so the
                // next field starts on a non-space character; text stored before a literal or
                // number can still end in spaces.
                while (matchesGroup && (startIndex < value.length()) && Character.isWhitespace(value.charAt(startIndex))) {
                    // This field completed successfully, but we have more characters to process, so lets skip
                    // all the whitespace
                    startIndex++;
                }
            }
            else {
                Debug.err.println("Field Type not defined");
                matchesGroup = false;
            }
        }
            
        if (matchesGroup && (fieldIndex < getFields().size())) {
            // Not all fields processed, and we are not at the end of the field list, but we must be!
            if (debugEnabled) Debug.err.println("More fields in value than group - does not match group");
            matchesGroup = false;
        }
        
        // Characters that no field consumed reject the group even after every field has matched.
        if (startIndex < value.length()) {
            // Not at the end of the value, so nobody processed that value.  Fail.
            if (debugEnabled) Debug.err.println("More characters in value than fields in group - does not match group");
            matchesGroup = false;
        }
        
        if (debugEnabled) Debug.err.println("matchesGroup=" + matchesGroup);
        // Determine the appropriate sort value and return it.
        if (matchesGroup) {
            // Ignore fields left no entry, so the sort value holds only Literal, Number and Text
            // parts.
            parsedValue = new SortValue();
            parsedValue.setSortFields(values);
        }
        
        return parsedValue;
    }
    
    /**
     * Looks only at the character after index, never at index itself; false at the end of the
     * value.
     */
    private boolean isNextValueWhitespace(String value, int index) {
        boolean isWhitespace = false;
        boolean hasNumerator = false;
        boolean hasDenominator = false;
        
        if (((index+1) < value.length()) && Character.isWhitespace(value.charAt(index+1))) {
            isWhitespace = true;
        }
        
        return isWhitespace;
    }
    
    /**
     * Called with index on a space: skips the whitespace, then needs digits, one '/', and digits.
     * " 3/4" is true, while " 3/", " /4" and " 1/2/3" are false. Scanning stops at the first
     * character that is neither a digit nor a slash, so " 1/2abc" still counts.
     */
    private boolean isNextValueFraction(String value, int index) {
        boolean isFraction = true;
        boolean hasNumerator = false;
        boolean hasDenominator = false;
        
        // Move past whitespace
        while ((index < value.length()) && Character.isWhitespace(value.charAt(index))) {
            // Moving past the whitespace lets a mixed number such as "1   1/2" still be
            // recognised.
            index++;
        }
        
        if (index < value.length()) {
            boolean foundSlash = false;
            
            // Check for matching characters
            while (isFraction && (index < value.length()) && 
                    (Character.isDigit(value.charAt(index)) || (value.charAt(index) == '/'))) {
                // A slash counts only after at least one numerator digit and only once.
                if (value.charAt(index) == '/') {
                    if (foundSlash) {
                        // Found more than one /, not a valid fraction
                        isFraction = false;
                    }
                    else if (!hasNumerator) {
                        // Did not find a numerator, not a valid fraction
                        isFraction = false;
                    }
                    else {
                        foundSlash = true;
                    }
                }
                else if (foundSlash) {
                    hasDenominator = true;
                }
                else {
                    hasNumerator = true;
                }
                
                index++;
            }
            
            // Both sides of the slash need a digit; without this, a slash with no denominator
            // would pass.
            if (!hasNumerator || !hasDenominator) {
                // If we didn't find both a numerator and denominator, then invalid fraction
                isFraction = false;
            }
        }
        else {
            // Nothing follows the whitespace, so not a fraction
            isFraction = false;
        }
        
        return isFraction;
    }
    
    /**
     * Joins each field's export text with single spaces in list order, with no leading or trailing
     * space; an empty list gives "".
     */
    public String toExportString() {
        StringBuffer sb = new StringBuffer();
        
        for (int i=0; i < getFields().size(); i++) {
            AutomatedSortField sortField = (AutomatedSortField)getFields().get(i);
            if (i > 0) sb.append(" ");  
            sb.append(sortField.toExportString());
        }
        
        return sb.toString();
    }
    
    /**
     * Each label is prefixed by indent and separated by tabs; no line breaks are added, and fields
     * get indent plus two tabs.
     */
    public String toString(String indent) {
        StringBuffer sb = new StringBuffer();
        
        sb.append(indent + "Group Name: " + getGroupName());
        sb.append(indent + "\tAttribute Id: " + getAttributeId());
        sb.append(indent + "\tSequence: " + getSequence());
        sb.append(indent + "\tFields: ");
        Iterator field = getFields().iterator();
        while (field.hasNext()) {
            AutomatedSortField sortField = (AutomatedSortField)field.next();
            sb.append(sortField.toString(indent + "\t\t"));
        }
        
        return sb.toString();
    }
    
    @Override
    public String toString() {
        // Gives the same text as toString with an empty indent.
        StringBuffer sb = new StringBuffer();
        
        sb.append("Group Name: " + getGroupName());
        sb.append("\tAttribute Id: " + getAttributeId());
        sb.append("\tSequence: " + getSequence());
        sb.append("\tFields: ");
        Iterator field = getFields().iterator();
        while (field.hasNext()) {
            AutomatedSortField sortField = (AutomatedSortField)field.next();
            sb.append(sortField.toString("\t\t"));
        }
        
        return sb.toString();
    }
    
    public void clearFields() {
        // Replaces the list instead of emptying it, so a list obtained earlier from getFields or
        // passed to setFields keeps its contents.
        fields = new ArrayList();
    }
    
    public boolean save() {
        // Maps column names to text values; the sequence int is written as a string.
        HashMap update = new HashMap();
        boolean savedGroup = false;
        
        update.put("Group Name",getGroupName());
        update.put("SequenceNum","" + getSequence());
        update.put("Attribute ID",getAttributeId());

        StringBuffer fieldTypeSb = new StringBuffer();
        StringBuffer sortSequenceSb = new StringBuffer();
        StringBuffer sortDirectionSb = new StringBuffer();
        StringBuffer fieldValueSb = new StringBuffer();
        
        Iterator field = getFields().iterator();
        while (field.hasNext()) {
            AutomatedSortField sortField = (AutomatedSortField)field.next();

            // The four columns grow together, so position i of each belongs to field i. Example:
            // Literal with sequence "1" and value "Size", then Number with sequence "2" and no
            // value, gives "Literal|Number", "1|2" and "Size|".
            if (fieldTypeSb.length() > 0) {
                fieldTypeSb.append("|");
                sortSequenceSb.append("|");
                sortDirectionSb.append("|");
                fieldValueSb.append("|");
            }
            
            fieldTypeSb.append(sortField.getFieldType());
            
            String value = sortField.getSortSequence();
            // Null parts become empty strings so the positions stay aligned; a null field type is
            // appended by StringBuffer as the text "null".
            if (value == null) value = "";
            sortSequenceSb.append(value);
            
            value = sortField.getSortDirection();
            if (value == null) value = "";
            sortDirectionSb.append(value);
            
            value = sortField.getFieldValue();
            if (value == null) value = "";
            fieldValueSb.append(value);
        }
        update.put("Field Type",fieldTypeSb.toString());
        update.put("Sort Sequence",sortSequenceSb.toString());
        update.put("Sort Direction",sortDirectionSb.toString());
        update.put("Field Value",fieldValueSb.toString());
        
        StringBuffer errors = new StringBuffer();
        
        String projectionList[] = { "itemId" };
        HashMap key = new HashMap();
        key.put("Attribute ID",getAttributeId());
        key.put("Group Name",getGroupName());
        
        if (debugEnabled) Debug.err.println("Saving sort group=" + update + " using key: " + key);
        // Uses attribute id plus group name as the key for the update; true only when the helper
        // reports success, and otherwise its error text is logged.
        if (epimHelper.updateItemByKey("Automated Sort Group",key,update,false,true,errors)) {
            savedGroup = true;
        }
        else {
            Debug.err.println("Failed to create Group for attribute=" + getAttributeId() + " group=" + getGroupName() + ": " + errors);
        }
        
        return savedGroup;
    }
    
    public boolean delete() {
        boolean deletedGroup = false;
        StringBuffer errors = new StringBuffer();
        
        String projectionList[] = { "itemId" };
        HashMap key = new HashMap();
        key.put("Attribute ID",getAttributeId());
        key.put("Group Name",getGroupName());
        
        // Fetches only the itemId column for the item with this attribute id and group name.
        Hashtable item = epimHelper.getItemByKey("Automated Sort Group",key,projectionList);
        
        if (item != null) {
            long id = 0;
            String idStr = (String)item.get("itemId");
            try {
                // A missing or unparseable id leaves id at 0, and the check below then skips the
                // delete and returns false.
                id = Long.parseLong(idStr);
            }
            catch (Exception e) {
                Debug.err.println("Failed to parse internal id=" + idStr);
            }
            
            // Only a positive internal id is passed to deleteItem.
            if (id > 0) {
                if (epimHelper.deleteItem("Automated Sort Group",id, errors)) {
                    deletedGroup = true;
                }
                else {
                    Debug.err.println("Failed to delete Group for attribute=" + getAttributeId() + " group=" + getGroupName() + ": " + errors);
                }
            }
        }
        else {
            Debug.err.println("Failed to delete Sort Attribute for node=" + getAttributeId() + " group=" + getGroupName() + ": record not found");
        }
        
        return deletedGroup;
    }
    
    /**
     * True when both lists have the same length, the types match position by position with a
     * case-sensitive compare (unlike the case-insensitive checks in parseValue), and Literal
     * fields hold equal values. Sequence and direction are not compared, nor the values of other
     * field types. This group's fields need non-null types, and its Literal fields non-null
     * values.
     */
    public boolean fieldsMatchGroup(ArrayList compareFields) {
        boolean fieldsMatch = true;

        getHashForFields(compareFields);
        
        if (debugEnabled) Debug.err.println("comparing myFields=" + getFields() + " to: " + compareFields);
        // A size difference rejects at once, before any field is compared.
        if (getFields().size() == compareFields.size()) {
            for (int i=0; (i < getFields().size()) && fieldsMatch; i++) {
                AutomatedSortField myField = (AutomatedSortField)getFields().get(i);
                AutomatedSortField compareField = (AutomatedSortField)compareFields.get(i);
                
                if (myField.getFieldType().equals(compareField.getFieldType())) {
                    if (myField.getFieldType().equals("Literal")) {
                        // Must compare actual values
                        if (!myField.getFieldValue().equals(compareField.getFieldValue())) {
                            fieldsMatch = false;
                        }
                    }
                }
                else {
                    fieldsMatch = false;
                }
            }
        }
        else {
            fieldsMatch = false;
        }
        
        if (debugEnabled) Debug.err.println("fieldsMatch=" + fieldsMatch);
        
        return fieldsMatch;
    }
    
    
    /**
     * Concatenates "T" + type + "D" + direction + "V" + value for each field, e.g. Literal,
     * direction "A", value "Size" gives "TLiteralDAVSize". A null value becomes empty, while a
     * null type or direction appears as "null"; an empty list gives "".
     */
    public static String getHashForFields(ArrayList fields) {
        String hash = "";
        
        for (int i=0; i < fields.size(); i++) {
            AutomatedSortField field = (AutomatedSortField)fields.get(i);
            
            String value = field.getFieldValue();
            if (value == null) value = "";
            hash = hash + "T" + field.getFieldType() + "D" + field.getSortDirection() + "V" + value;
        }
        
        return hash;
    }
    /**
     * @return Returns the fields.
     */
    public ArrayList getFields() {
        // Returns the live list, so changes made by a caller affect parsing and saving.
        return fields;
    }
    /**
     * @param fields The fields to set.
     */
    public void setFields(ArrayList fields) {
        // Stores the given list itself, which must hold only AutomatedSortField objects or the
        // casts in the other methods throw.
        this.fields = fields;
    }
    /**
     * @return Returns the groupName.
     */
    public String getGroupName() {
        return groupName;
    }
    /**
     * @param groupName The groupName to set.
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    /**
     * @return Returns the attributeId.
     */
    public String getAttributeId() {
        return attributeId;
    }
    /**
     * @param attributeId The attributeId to set.
     */
    public void setAttributeId(String attributeId) {
        this.attributeId = attributeId;
    }
    /**
     * @return Returns the sequence.
     */
    public int getSequence() {
        return sequence;
    }
    /**
     * @param sequence The sequence to set.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
    
    /**
     * Is -1 until setActualSortGroup is called.
     */
    protected int getActualSortGroup() {
        return actualSortGroup;
    }

    protected void setActualSortGroup(int actualSortGroup) {
        this.actualSortGroup = actualSortGroup;
    }
}
