package com.mitevan.services.util;

import bsh.NameSpace;
import bsh.UtilEvalError;
import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.epim.webservice.PublishHelper;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportData
{
    protected static final String directoryName = servicesProperties.getConfig("export.directoryName");
    private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
    private static HashMap<String, String> imageContextSize = null;
    private HashMap<String, String> properties = null;
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true") ? true : false;

    public HashMap<String, String> retrieveWorkItemProperties(NameSpace nameSpace) {
    	String[] variables = nameSpace.getVariableNames();
    	HashMap<String, String> properties = new HashMap<String, String>();
    	for (String variable : variables) {
    	  String value = null;
		try {
			value = (String)nameSpace.getVariable(variable);
		} catch (UtilEvalError e) {
			e.printStackTrace();
		}
			properties.put(variable, value);
			properties.put(variable.replace('_', '.'), value);
    	}
    	return properties;
    }


    

    protected synchronized HashMap<String, String> getImageContextSize() {
        if (imageContextSize == null) {
            imageContextSize = new HashMap<String, String>();
            // get image size from the image context type assignment Code Set
            CodeSetDetail[] codeSetDetail = getEpimHelper().getCodeSetDetail("Image Context Type Assignment");
            if (codeSetDetail != null) {
                for (CodeSetDetail setDetail : codeSetDetail) {
                    imageContextSize.put(setDetail.getCode(), setDetail.getDescription());
                }
            }
        }
        return imageContextSize;
    }

    /**
     * Compresses the given file and every file in the given files directory into a zip file
     * placed next to the source file.
     * @param indexFile name of the file to compress
     * @param directoryName directory holding the file to compress
     * @param zipFileName directory whose files are added to the zip file
     *
     * @return name of the zip file, or null on failure
     */
    protected String compressFiles(String indexFile, String directoryName, String zipFileName) {
        String fileName = null;
        try {
            // create output stream for the zip file
            int suffixPos = indexFile.lastIndexOf(".");
            if (suffixPos > 0) {
                fileName = indexFile.substring(0, suffixPos) + ".zip";
            } else {
                fileName = indexFile + ".zip";
            }
            File archive = new File(directoryName + "/" + fileName);
            FileOutputStream zos = new FileOutputStream(archive);
            ZipOutputStream zipOut = new ZipOutputStream(zos);

            // Add the source file to the zip file stream
            ZipEntry ze = new ZipEntry(indexFile);
            zipOut.putNextEntry(ze);
            FileInputStream fis = new FileInputStream(directoryName + "/" + indexFile);
            int len;
            byte[] buffer = new byte[1000];
            while ((len = fis.read(buffer)) > 0) {
                zipOut.write(buffer, 0, len);
            }
            fis.close();
            zipOut.closeEntry();

            // Get Asset Directory
            File assetDir = new File(zipFileName);

            String assetFile = null;
            if (assetDir.isDirectory()) {
                //iterate over all files in assetDir
                File[] children = assetDir.listFiles();
                if (children != null) {
                    for (File child : children) {
                        assetFile = child.getName();
                        ze = new ZipEntry(assetFile);
                        zipOut.putNextEntry(ze);
                        fis = new FileInputStream(child.getAbsolutePath());
                        buffer = new byte[1000];
                        while ((len = fis.read(buffer)) > 0) {
                            zipOut.write(buffer, 0, len);
                        }
                        fis.close();
                        zipOut.closeEntry();
                    }
                }
            }
            zipOut.finish();
            zipOut.close();
        } catch (Exception e) {
            fileName = null;
            System.out.println("EmailUtil.compressFile:  Unexpected error while compressing file: " + indexFile + " in directory: " + ExportData.directoryName + ": " + e.getMessage());
        }
        return fileName;
    }


    public String createProcessingJob(
            String exportName,
            String fileName, //:< Export File Name
            String managerLogin,
            String exportType,
            String exportPriority,
            HashMap<String, String> additionalAttributes,
            StringBuffer errors) {
        String exportJobNumber = null;
        DBQuery dbQuery = ExportData.dbQueryPool.getQuery();
        HashMap<String, String> update = new HashMap<String, String>();
        update.put("Export Name", exportName);
        update.put("Export File Name", fileName); //:< Export File Name
        update.put("Manager Login", managerLogin);
        update.put("Export Type", exportType);
        update.put("Export Priority", exportPriority);
        update.put("Export Status", "New");
        if (additionalAttributes != null) {
            update.putAll(additionalAttributes);
        }
        long id = getEpimHelper().createItem("Scheduled Export Jobs", update, errors);
        if (id > 0) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Job"));
            sql.append(" FROM " + dbQuery.identifiers("Scheduled Export Jobs") + dbQuery.withNoLock());
            sql.append(" WHERE " + dbQuery.identifiers("InternalRecordId") + " = " + id);
            DBResultSet results;
            try {
                dbQuery.setSql(sql.toString(), true);
                results = dbQuery.executeQuery();
                if (results != null) {
                    if (results.next()) {
                        exportJobNumber = results.getString(0);
                    }
                }
            }
            catch (Exception e) {
                Debug.err.println("Failed to retrieve new export job query: " + sql + ": " + e.getMessage());
                errors.append("Failed to retrieve new export job query: " + sql + ": " + e.getMessage());
                dbQuery.close();
            }
        }
        ExportData.dbQueryPool.freeQuery(dbQuery);
        return exportJobNumber;
    }

    public void setPublishHelperOption(String optionName, String optionValue, Method[] methods, PublishHelper publishHelper, StringBuffer importErrors) {
        if (debugEnabled) {
            Debug.err.println("Processing option=" + optionName + "  value= " + optionValue);
        }

        String methodName = "set" + optionName;
        boolean methodFound = false;
        Method[] ma = methods;
        int len = ma.length;
        for (int i = 0; i < len; ++i) {
            Method m = ma[i];
            if (!m.getName().equalsIgnoreCase(methodName)) {
                continue;
            }
            Class<?>[] argTypes = m.getParameterTypes();
            if (argTypes.length > 0) {
                Object[] args = new Object[1];
                String typeName = argTypes[0].getName();
                if (debugEnabled) {
                    Debug.err.println(" PublishHelper." + m.getName() + " = " + typeName);
                }
                switch (typeName) {
                    case "java.lang.String": {
                        args[0] = optionValue;
                        methodFound = true;
                    }
                    break;
                    case "int": {
                        args[0] = new Integer(optionValue);
                        methodFound = true;
                    }
                    break;
                    case "long": {
                        args[0] = new Long(optionValue);
                        methodFound = true;
                    }
                    break;
                    case "boolean": {
                        args[0] = optionValue.equalsIgnoreCase("TRUE") ? true : false;
                        methodFound = true;
                    }
                    break;
                    default: {
                        methodFound = false;
                        Debug.err.println("Argument of type " + typeName + " for Option " + optionName + " not supported.");
                        importErrors.append("Argument of type " + typeName + " for Option " + optionName + " not supported.");

                    }
                    break;
                }
                if (methodFound) {
                    try {
                        m.invoke(publishHelper, args);
                    }
                    catch (IllegalArgumentException iae) {
                        importErrors.append("PublishHelper option: " + optionName + " argument: " + args[0] + " is invalid;  ");
                    }
                    catch (IllegalAccessException iae) {
                        importErrors.append("PublishHelper option: " + optionName + " access is illegal;  ");
                    }
                    catch (InvocationTargetException iae) {
                        importErrors.append("PublishHelper option: " + optionName + " target is invalid;  ");
                    }
                }
            }
            break;
        }
        if (!methodFound) {
            Debug.err.println("PublishHelper." + methodName + " not found");
            importErrors.append("Default option " + optionName + " not valid;  ");
        }
    }

}
