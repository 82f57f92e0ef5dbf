/*
 * Checks that the value being validated names a readable file inside a configured directory.
 * validate can first swap the file name's extension, then joins the name to directoryPath. It
 * accepts the value only if the resolved path stays under that directory and File.canRead reports
 * true. Otherwise it appends a file-not-found message giving the path it checked.
 */
package com.mitevan.services.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class FileExistsValidation extends BaseCustomValidationAction
{
	/**
	 * Both keys are looked up in propertyHash under these exact strings; overrideExtension may be
	 * absent or blank, in which case the name is used as given.
	 */
	private static final String DIRECTORY_NAME = "directoryPath";
	private static final String OVERRIDE_EXTENSION = "overrideExtension";
	private static final ServicesProperties mouserProperties = ServicesProperties.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static boolean debugEnabled = mouserProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	public FileExistsValidation(){}
	
	public Collection getPropertyKeyList() throws Exception
	{
		ArrayList propertyList = new ArrayList();
		propertyList.add(DIRECTORY_NAME);
		propertyList.add(OVERRIDE_EXTENSION);
		
		return propertyList;
	}

	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception
	{
		long systemTime = System.currentTimeMillis();
		long elapsedTime = 0;
		boolean valid = true;

		// A null or empty value passes before the configuration is read, so the file attribute can
		// be left unset.
		if (attrValue == null || attrValue.length() == 0)
			return true;
		
		
		if (propertyHash.get(DIRECTORY_NAME).toString().length() < 1)
		{
				errMsg.append("Configuration parameter: " + DIRECTORY_NAME + " is not defined.");
				return false;
		}
		String extension = (String)propertyHash.get(OVERRIDE_EXTENSION);
		File dir = new File(propertyHash.get(DIRECTORY_NAME).toString());
		// The extension replaces everything from the last dot and is appended as given, so it must
		// carry its own dot: "img.png" with ".jpg" becomes "img.jpg", and "img" becomes "img.jpg".
		if (extension != null && extension.trim().length() > 0)
		{
			int index = attrValue.lastIndexOf(".");
			if (index >= 0)
			{
				attrValue = attrValue.substring(0,index) + extension;
			}
			else
			{
				attrValue = attrValue + extension;
			}
		}
		File checkDir = new File(dir + "/" + attrValue);
		if (isWithinDirectory(dir, checkDir) && checkDir.canRead())
		{
			valid = true;
		}
		else
		{
			errMsg.append("File not found: " + checkDir);
			valid = false;
		}
		
		if (debugEnabled)
		{
			elapsedTime = System.currentTimeMillis() - systemTime;
			logger.severe("FileExistsValidation:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" + attrName + " attrValue=" + attrValue);
		}
		
		return valid;
		
	}

	/**
	 * Turns both paths into absolute, normalized form so ".." segments collapse, then compares
	 * them by path elements. "dir/../x" is therefore rejected, and "/data/img2" is not under
	 * "/data/img" even though the strings share a prefix. A path the platform cannot parse counts
	 * as outside.
	 */
	private static boolean isWithinDirectory(File dir, File file)
	{
		try
		{
			Path base = dir.toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}
	
	public static void main (String args[])
	{
		
	}

}
