// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CustomReadXlsxFileHeaderRow {
	// First row of the sheet (the first one when sheetName is null) is the header; up to previewRows rows after it are read.
	public void getHeaderRowAndPreviewDataList(String filePath, String sheetName, long previewRows, ArrayList<String> headerRowNameList,
			HashMap<String, Long> columnNameToPosMap, ArrayList<ArrayList<String>> previewDataRowList) throws Exception {
		try (FileInputStream in = new FileInputStream(filePath); Workbook wb = new XSSFWorkbook(in)) {
			Sheet sheet = sheetName == null ? wb.getSheetAt(0) : wb.getSheet(sheetName);
			DataFormatter fmt = new DataFormatter();
			Row header = sheet == null ? null : sheet.getRow(sheet.getFirstRowNum());
			if (header == null) return;
			for (int c = 0; c < header.getLastCellNum(); c++) {
				String name = fmt.formatCellValue(header.getCell(c));
				headerRowNameList.add(name);
				columnNameToPosMap.put(name, (long) c);
			}
			for (int r = header.getRowNum() + 1; r <= sheet.getLastRowNum() && previewDataRowList.size() < previewRows; r++) {
				Row row = sheet.getRow(r);
				ArrayList<String> values = new ArrayList<String>();
				for (int c = 0; c < headerRowNameList.size(); c++) {
					values.add(row == null ? "" : fmt.formatCellValue(row.getCell(c)));
				}
				previewDataRowList.add(values);
			}
		}
	}
}
