/*
 * Static helpers that read one Apache POI spreadsheet cell as a string, an int or a boolean, each
 * falling back to a default when the cell is null or of another type.
 */
package com.mitevan.services.edi;

import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;

public class WorkSheetHelper {

    /**
     * Returned by getCellValueAsInt for a null or non-numeric cell, so a real cell value of -1
     * cannot be told apart from no value.
     */
    public static final Integer DEFAULT_NON_INT_VALUE = -1;

    public static String getCellValueAsString(Cell cell) {

        String strCellValue = null;

        if (cell != null) {

            // Formula and error cells match no case and leave the result null, unlike a null or
            // blank cell, which gives an empty string.
            switch (cell.getCellType()) {
                case Cell.CELL_TYPE_STRING:
                    strCellValue = cell.toString();
                    break;
                case Cell.CELL_TYPE_BOOLEAN:
                    strCellValue = Boolean.toString(cell.getBooleanCellValue());
                    break;
                case Cell.CELL_TYPE_NUMERIC:
                    if (DateUtil.isCellDateFormatted(cell)) {
                        // Date-formatted numeric cells are written day first, then month, then
                        // four-digit year, separated by slashes.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        strCellValue = dateFormat.format(cell.getDateCellValue());
                    } else {
                        Double value = cell.getNumericCellValue();
                        // Other numbers lose their fraction toward zero, so 12.7 becomes 12 and
                        // -3.9 becomes -3.
                        Long longValue = value.longValue();
                        strCellValue = longValue.toString();
                    }
                    break;
                case Cell.CELL_TYPE_BLANK:
                    strCellValue = "";
                    break;

            }
        } else {
            strCellValue = "";
        }

        return strCellValue;
    }

    public static Integer getCellValueAsInt(Cell cell) {

        Integer intValue = DEFAULT_NON_INT_VALUE;

        if (cell != null) {

            if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                try {
                    Double value = cell.getNumericCellValue();
                    // intValue truncates toward zero the same way, so 4.9 gives 4.
                    intValue = value.intValue();
                } catch (NumberFormatException nfe) {
                    System.out.println("WorkSheetHelper - Invalid number value for: " + cell.getStringCellValue());
                }
            }
        }

        return  intValue;
    }

    public static boolean getCellValueAsBoolean(Cell cell) {

        boolean boolValue = false;

        // Only boolean cells are read; every other type, including text such as TRUE, gives false.
        if (cell != null && cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
            try {
                boolValue = cell.getBooleanCellValue();
            } catch (Exception e) {
                System.out.println("WorkSheetHelper - Invalid boolean value for: " + cell.getStringCellValue());
            }
        }

        return boolValue;
    }
}
