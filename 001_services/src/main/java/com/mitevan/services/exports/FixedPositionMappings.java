/*
 * Loads a comma-delimited mapping file that describes one fixed-width record layout, then uses it
 * to turn a map of named values into one fixed-width line. The constructor reads the header and
 * checks it against MAPPING_FIELDS. It parses each row into parallel arrays indexed by field slot,
 * then checks that the fields sit end to end from column 1; any failure clears isValid.
 * generateLine walks the slots in file order and joins the output of formatField, which resolves
 * the row's value template and pads or truncates it to the row's length. Callers should check
 * isValid() before generating lines, because a failed load leaves the arrays null or only partly
 * filled.
 */
package com.mitevan.services.exports;

import com.mitevan.services.logging.ServicesLogger;
import com.mitevan.services.util.ServicesSubstitution;
import com.mitevan.services.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/*
   Mapping files should be delimited files, one line for each field.  With the following columns:

   Field            Field number
   Description      Simple description of the field (not used internally)
   Type             N (numeric) or A (Alpha)
   Length           Number of character columns used for the field
   Start Pos        Starting column position
   End Pos          Ending column position
   Value            Value or column reference for the field ([SPACE] for a single space)
  */
public class FixedPositionMappings {
    public static final String DELIMITER = ",";
    public static final String DESCRIPTION = "Description";
    public static final String FIELD = "Field";
    public static final String TYPE = "Type";
    public static final String LENGTH = "Length";
    public static final String SPACE = "[SPACE]";

    public static final String START_POS = "Start Pos";
    public static final String END_POS = "End Pos";
    public static final String VALUE = "Value";
    /**
     * Expected header names in their required order. The header check compares them position by
     * position, ignoring case, and each data row must have exactly this many columns.
     */
    public static final String [] MAPPING_FIELDS = {FIELD,DESCRIPTION,TYPE,LENGTH,START_POS,END_POS,VALUE};

    /**
     * Type codes: N pads with leading zeros and A pads with trailing spaces. Any other code gets
     * no padding and is only truncated.
     */
    public static final String TYPE_NUMBER = "N";
    public static final String TYPE_ALPHA = "A";

    /**
     * Starts true and is only ever cleared. A missing file, an empty or mismatched header, an
     * unparsable number or a misaligned start position each set it to false.
     */
    private boolean isValid = true;

    /**
     * Parallel arrays sized to the number of data lines. Only the first numFields slots are
     * filled, because rows with the wrong column count are skipped without taking a slot.
     */
    private int [] fields = null;
    private String [] descriptions = null;
    private String [] types = null;
    private int [] length = null;
    private int [] startPos = null;
    private int [] endPos = null;
    private String [] values = null;
    private int numFields = 0;

    ServicesLogger logger = null;

    /**
     * The whole mapping file is read at construction. A missing file is caught and only marks the
     * instance invalid, which leaves every array null and numFields at 0. No charset is given to
     * the reader, so lines are decoded with the platform default.
     */
    public FixedPositionMappings(String mappingFile, ServicesLogger logger) {
        this.logger = logger;
        BufferedReader br = null;
        File file = new File(mappingFile);

        InputStreamReader isr = null;
        FileInputStream fis = null;
        ArrayList<String> lines = new ArrayList<String>();
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isValid = false;
        }

        if (isr != null) {
            br = new BufferedReader(isr);
            String headerLine = null;
            try {
                headerLine = br.readLine();
            } catch (Exception e) {
                logger.logError("Failed to read header line: " + e.getMessage());
                e.printStackTrace();
            }
            if (headerLine != null) {
                String [] mappingColumns = StringUtils.parseCsvString(headerLine,DELIMITER);
                // A header with the wrong column count stops before any rows are read, so
                // numFields stays 0.
                if (mappingColumns.length != MAPPING_FIELDS.length) {
                    logger.logError("File has " + mappingColumns.length + " but expected " + MAPPING_FIELDS.length);
                    isValid= false;
                } else {
                    for (int c = 0; c < mappingColumns.length; c++) {
                        // Every mismatched column is logged, not just the first, and then the rows
                        // are skipped.
                        if (!mappingColumns[c].equalsIgnoreCase(MAPPING_FIELDS[c])) {
                            logger.logError("Column " + c + " File has: " + mappingColumns[c] + " but expected "
                            + MAPPING_FIELDS[c]);
                            isValid = false;
                        }
                    }
                }

                if (isValid) {
                    String line = null;
                    try {
                        // All remaining lines are buffered first so the arrays can be sized
                        // exactly. A read error keeps whatever lines were read before it.
                        while ((line = br.readLine()) != null) {
                            lines.add(line);
                        }
                    } catch (Exception e) {
                        logger.logError("Unexpected error reading file.");
                        e.printStackTrace();
                    }
                    logger.logDebug("Found " + lines.size() + " entries in mapping file.");

                    fields = new int[lines.size()];
                    descriptions = new String[lines.size()];
                    types = new String[lines.size()];
                    length = new int[lines.size()];
                    startPos = new int[lines.size()];
                    endPos = new int[lines.size()];
                    values = new String[lines.size()];
                    for (int i = 0; i < lines.size(); i++) {
                        String [] parsedValues = StringUtils.parseCsvString(lines.get(i),DELIMITER);
                        // A null parse result, or a row whose column count differs from
                        // MAPPING_FIELDS, is logged and skipped without invalidating the mapping.
                        if (parsedValues != null) {
                            if (parsedValues.length == MAPPING_FIELDS.length) {
                                int col = 0;
                                // Each numeric column is preset to 0, so a parse failure leaves 0
                                // in the slot while still marking the mapping invalid. The row
                                // still takes a slot.
                                fields[numFields] = 0;
                                try {
                                    fields[numFields] = Integer.parseInt(parsedValues[col++]);
                                } catch (Exception e) {
                                    logger.logError("Failed to parse Field");
                                    isValid = false;
                                }
                                descriptions[numFields] = parsedValues[col++];
                                types[numFields] = parsedValues[col++];
                                length[numFields] = 0;
                                try {
                                    length[numFields] = Integer.parseInt(parsedValues[col++]);
                                } catch (Exception e) {
                                    logger.logError("Failed to parse Length");
                                    isValid = false;
                                }

                                startPos[numFields] = 0;
                                try {
                                    startPos[numFields] = Integer.parseInt(parsedValues[col++]);
                                } catch (Exception e) {
                                    logger.logError("Failed to parse Start Pos");
                                    isValid = false;
                                }

                                endPos[numFields] = 0;
                                try {
                                    endPos[numFields] = Integer.parseInt(parsedValues[col++]);
                                } catch (Exception e) {
                                    logger.logError("Failed to parse End Pos");
                                    isValid = false;
                                }

                                values[numFields] = parsedValues[col++];
                                // The marker [SPACE], in any letter case, is replaced by a single
                                // space character.
                                if (values[numFields] != null && values[numFields].equalsIgnoreCase(SPACE))
                                {
                                    values[numFields] = " ";
                                }

                                // numFields, not i, indexes the arrays, so skipped rows leave no
                                // gaps.
                                numFields++;
                            } else {
                                logger.logError("Line has " + parsedValues.length + " columns but expected "
                                        + MAPPING_FIELDS.length + " line=" + lines.get(i));
                            }
                        } else {
                            logger.logError("Empty line in file.");
                        }
                    }
                }

                // Checks that each field starts where the previous one ended. With lengths 3 and
                // 5, the expected starts are 1 and 4. End Pos takes no part in this check, and
                // mismatches are printed to standard output rather than to the logger.
                if (isValid) {
                    // make sure the start positions match up
                    int calculatedPosition = 1;
                    for (int i = 0; i < numFields; i++) {
                        if (startPos[i] != calculatedPosition) {
                            System.out.println("Field misalignment at " + i + ": " + descriptions[i] + " startPos=" + startPos[i]
                                    + " computed=" + calculatedPosition);
                            isValid = false;
                        }
                        calculatedPosition += length[i];
                    }

                }
            } else {
                logger.logError("Header line is empty.");
                isValid = false;
            }
        }
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Concatenates the formatted fields in slot order. N and A pieces come out exactly Length
     * wide, so the line is as wide as the layout. The errors buffer is handed to formatField,
     * which does not write to it.
     */
    public String generateLine(HashMap mappedValues, StringBuffer errors)
    {
        StringBuffer generatedLine = new StringBuffer();
        for (int i = 0; i < numFields; i++)
        {
            generatedLine.append(formatField(i,mappedValues,errors));
        }
        return generatedLine.toString();
    }

    /**
     * Resolves the field's Value template against mappedValues through ServicesSubstitution,
     * tagged with the field number and FIXEDPOS, and then shapes the result by type.
     */
    public String formatField(int fieldNum, HashMap mappedValues, StringBuffer errors) {
        String formattedField = null;
        formattedField = ServicesSubstitution.substituteParameters(mappedValues, "field " + fieldNum, values[fieldNum], logger,"FIXEDPOS");

            if (types[fieldNum].equals(TYPE_NUMBER)) {
                long value = 0L;
                try {
                    // An empty or non-numeric result is logged and formatted as 0, so a length-5 N
                    // field becomes 00000. Likewise, 42 becomes 00042 and -5 becomes -0005.
                    value = Long.parseLong(formattedField);
                } catch (Exception e) {
                    // log error and just eat it - can be empty
                    logger.logError("Failed to parse number: " + descriptions[fieldNum] + "=" + formattedField);
                }
                formattedField = String.format("%0" + length[fieldNum] + "d", value);
            } else if (types[fieldNum].equals(TYPE_ALPHA)) {
                // A fields are left-justified and space-padded, so ab in a length-4 field becomes
                // "ab  ".
                formattedField = String.format("%-" + length[fieldNum] + "s",formattedField);
            }
            // Anything longer than Length is cut from the right and keeps its leading characters.
            // For example, abcdef in a length-4 field becomes abcd, and 123456 in a length-4 N
            // field becomes 1234.
            if (formattedField != null && formattedField.length() > length[fieldNum]) {
                formattedField = formattedField.substring(0, length[fieldNum]);
            }

        return formattedField;
    }
}
