/*
 * Shared base for workflow callout steps that turns a step's input_ activity properties into a
 * parameter map and writes results back to work item properties named by its output_ activity
 * properties. Parameter definitions are built lazily by setInputParameters and setOutputParameters
 * into two lists, which the resolve methods and group builder then walk. Before a property is
 * substituted with work item values, each ^-delimited workflow message reference in it is replaced
 * by message text looked up in the database. File streams and database queries handed out are
 * recorded per instance, so cleanup can close or return them all, while the two query pools are
 * static and shared.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Activity;
import com.mitevan.apps.agents.bic.AsynchBIC;
import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.apps.agents.bic.StringSubstitution;
import com.mitevan.apps.agents.bic.Work;
import com.mitevan.apps.agents.bic.datatype.Structure;
import com.mitevan.apps.util.corba.ClientPropertyHash;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import com.mitevan.util.propertyhash.TypeNotSupported;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses only declare their parameters and do the work; resolving parameters, looking up
 * messages, tracking resources and logging all happen here.
 */
public abstract class BaseCalloutBic implements CustomCalloutBic {
	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Debug output is on only when the setting is exactly the text true; any other value,
	 * including TRUE, leaves it off.
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true");
	
	protected boolean initFlag = false;
	
	protected String[] languageTranslationLanguages = null;
	
	/**
	 * Connection settings are read once at class load, and a missing key becomes the literal text
	 * notFound rather than null.
	 */
	static final String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    static final String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    static final String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    static final String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
 
    /**
     * Built while the class loads and shared by every instance, so each callout borrows from the
     * same pool of connections.
     */
    protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
    
    static final String epxDbDriver = servicesProperties.getConfig("epx.db.driver", "notFound");
    static final String epxDbUrl = servicesProperties.getConfig("epx.db.url", "notFound");
    static final String epxDbUserName = servicesProperties.getConfig("epx.db.userName", "notFound");
    static final String epxDbUserPassword = servicesProperties.getConfig("epx.db.userPassword", "notFound");
    
    protected static DBQueryPool epxDbQueryPool = new DBQueryPool(epxDbDriver, epxDbUrl, epxDbUserName, epxDbUserPassword);
    
    /**
     * Maps each PrintWriter from newOutput to its FileOutputStream, so closeOutput and cleanup can
     * also close the underlying stream.
     */
    private HashMap outputStreams = new HashMap();
    /**
     * Maps each BufferedReader from newInput to its InputStreamReader; closeInput closes both and
     * drops the entry.
     */
    private HashMap inputStreamReaders = new HashMap();
    /**
     * Queries borrowed by this instance from each pool, kept so cleanup can hand back any not yet
     * freed.
     */
    private HashSet dbQueries = new HashSet();
    private HashSet epxDbQueries = new HashSet();
    private SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.dateFormat", "MM/dd/yyyy"));
    
    private PrintWriter report = null;
    
    private EmailUtil emailUtil = EmailUtil.getInstance();
    
    protected static final SimpleDateFormat fileTimestampFormat=new SimpleDateFormat(servicesProperties.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));
    
    private ArrayList inputParameterList = new ArrayList();
    private ArrayList outputParameterList = new ArrayList();
    /**
     * Built with '%' and backslash, the same marker and escape that bindQuotedProperties tests for
     * when it finds references to work item properties.
     */
    private StringSubstitution strSub = new com.mitevan.apps.agents.bic.StringSubstitution('%','\\');
    private AsynchBIC asynchBIC = null;
    
    public static final String SYS_SYSTEM_SERVER_NAME = "sys.system.servername";
    public static final String SYS_SERVER_UID = "sys.server.uid";
    public static final String SYS_MAIN_FLOW_NAME = "sys.mainflow.name";
    public static final String SYS_WORKFLOW_NAME = "sys.workflow.name";
    public static final String SYS_ACTIVITY_NAME = "sys.activity.name";
    public static final String SYS_WORK_ITEM_NAME = "sys.workitem.name";
    public static final String SYS_WORK_ITEM_DESCRIPTION = "sys.workitem.description";
    public static final String SYS_WORK_ITEM_DUE_DATE = "sys.workitem.duedate";
    public static final String SYS_WORK_ITEM_INITIATOR = "sys.workitem.initiator";
    public static final String SYS_WORK_ITEM_CREATION_DATE = "sys.workitem.creationdate";
    public static final String SYS_WORK_ITEM_UID = "sys.workitem.uid";
    public static final String SYS_WORK_ITEM_VERSION_UID = "sys.workitem.version.uid";
    public static final String SYS_WORK_ITEM_VERSION_STATUS = "sys.workitem.version.status";
    public static final String SYS_WORK_ITEM_VERSION_ERROR = "sys.workitem.version.error";
    public static final String SYS_WORK_ITEM_EXPIRED = "sys.workitem.expired";
    public static final String SYS_WORK_ITEM_VERSION_PENDING_TAG = "sys.workitem.version.pending.tag";
    public static final String SYS_WORK_ITEM_VERSION_WAIT_DATETIME = "sys.workitem.version.wait.datetime";
    /**
     * Only these names can be read through getSystemProperty; any other name returns null there.
     */
    public static final String[] SYSTEM_PROPERTIES = { 
    	SYS_SYSTEM_SERVER_NAME, SYS_SERVER_UID, SYS_MAIN_FLOW_NAME, SYS_WORKFLOW_NAME, SYS_ACTIVITY_NAME, SYS_WORK_ITEM_NAME, SYS_WORK_ITEM_DESCRIPTION,
    	SYS_WORK_ITEM_DUE_DATE, SYS_WORK_ITEM_INITIATOR, SYS_WORK_ITEM_CREATION_DATE, SYS_WORK_ITEM_UID, SYS_WORK_ITEM_VERSION_UID, SYS_WORK_ITEM_VERSION_STATUS,
    	SYS_WORK_ITEM_VERSION_ERROR, SYS_WORK_ITEM_EXPIRED, SYS_WORK_ITEM_VERSION_PENDING_TAG, SYS_WORK_ITEM_VERSION_WAIT_DATETIME
    };
    
    public static final String CHANNEL_CALLOUT_BIC = "Callout BIC";
    
    public static final HashSet systemProperties = new HashSet();
    
    public static final String[] OPTIONS_TRUE_FALSE = { "true", "false" };
    
    // Input parameter names
    public static final String PARM_ACTIVITY_NAME = "activityName";
    public static final String PARM_ATTR_NAME = "attrName";
    public static final String PARM_ATTR_VALUE = "attrValue";
    public static final String PARM_CODE_SET_CODE = "codeSetCode";
    public static final String PARM_CODE_SET_NAME = "codeSetName";
    public static final String PARM_CODE_SET_PROPERTY = "codeSetProperty";
    public static final String PARM_ERROR_MSG = "errorMsg";
    public static final String PARM_GROUP = "group";
    public static final String PARM_ID = "ID";
    public static final String PARM_INOUT_NAME = "inOutName";
    public static final String PARM_INOUT_VALUE = "inOutValue";
    public static final String PARM_IS_CREATED = "isCreated";
    public static final String PARM_IS_RETRIEVED = "isRetrieved";
    public static final String PARM_IS_VALID = "isValid";
    public static final String PARM_OUTPUT_PROPERTY = "outputProperty";
    public static final String PARM_PK_NAME = "pkName";
    public static final String PARM_PK_VALUE = "pkValue";
    public static final String PARM_PROPERTY_VALUE = "propertyValue";
    public static final String PARM_REPOSITORY_ID = "repositoryId";
    public static final String PARM_REPOSITORY_NAME = "repositoryName";
    public static final String PARM_SAVED_SET_ID = "savedSetId";
    public static final String PARM_SAVED_SET_NAME = "savedSetName";
    public static final String PARM_USER_LOGIN = "userLogin";
    public static final String PARM_WORKFLOW_NAME = "workflowName";
    public static final String PARM_WORK_ITEM_DESCRIPTION = "workItemDescription";
    public static final String PARM_WORK_ITEM_ID = "workItemId";
    public static final String PARM_WORK_ITEM_NAME = "workItemName";
    public static final String PARM_WORK_ITEM_PROPERTY_NAME = "wipName";
    public static final String PARM_WORK_ITEM_PROPERTY_REQUIRED = "wipRequired";
    public static final String PARM_WORK_ITEM_PROPeRTY_VALUE = "wipValue";
    
    /**
     * Text between a pair of these marks is a workflow message ID, and a backslash just before a
     * mark makes it a plain ^.
     */
    protected static final String WORKFLOW_MESSAGE_DELIMITER = "^";
  
    /**
     * Needs a fully qualified class name with a public no-argument constructor; if loading,
     * creating or casting to this type fails, the message goes to errors and null comes back.
     */
    public static BaseCalloutBic getProcessClass(String calloutBicClass, StringBuffer errors) {
		BaseCalloutBic calloutBic = null;
		
		ClassLoader classLoader = BaseCalloutBic.class.getClassLoader();
		try {
			Class aClass = classLoader.loadClass(calloutBicClass);
			calloutBic = (BaseCalloutBic) aClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			errors.append("Failed to load class: " + calloutBicClass + ": " + e.getMessage());
		}
		
		return calloutBic;
	}
    
    public PrintWriter getReport() {
    		return report;
    }
    
    public void setReport(PrintWriter report) {
    		this.report = report;
    }
    
    public void setAsyncBIC(AsynchBIC asynchBIC) {
    		this.asynchBIC = asynchBIC;
    }
    
    public AsynchBIC getAsynchBIC() {
    		return(asynchBIC);
    }
    
    /**
	 * 	Notes:  This method determines if a directory file exists.  
	 * @param fileName		The name of the file to check for.
	 * @return				A value indicating if the file exists or not.
	 */		
	public boolean doesFileExist(String directoryName, String fileName) {
		
		boolean fileExists = false;
		
		// File joins the two parts as parent and child, so a null directoryName checks fileName
		// against the current directory.
		File sourceFile = new File(directoryName, fileName);
 
        return(sourceFile.exists());
	}
    
    public void logDebug(String channel, String message) {
			// Debug lines go to the shared debug stream only while debug.enabled is true;
			// otherwise they are dropped.
			if (debugEnabled) {
				Debug.err.println(channel + ": " + message);
			}
    }
    
    /**
     * When no report writer has been set, the entry survives only as a debug line and is lost if
     * debug is off; every line written to a set writer is flushed at once.
     */
    public void logReport(String message) {
    		if (report != null) {
    			report.println(message);
    			report.flush();
    		} else {
    			this.logDebug(CHANNEL_CALLOUT_BIC, "REPORT ENTRY: " + message);
    		}
    }
    
    public void logError(String message) {
    		Debug.err.println("ERROR: " + message);
    }
    
    /**
     * Messages build up in msgs joined by two spaces, with none before the first one, so the
     * buffer reads as one line.
     */
    public void logError(StringBuffer msgs, String message) {
		Debug.err.println("ERROR: " + message);
		if (msgs.length() > 0) {
			msgs.append("  ");
		}
		msgs.append(message);
    }
    
    /**
     * Always throws after logging, so callers can treat a call to it as the end of their code
     * path.
     */
    public void fatalError(String message) throws BICException {
		
		Debug.err.println("FATAL ERROR: " + message);
		throw new BICException("FATAL ERROR: " + message);
    }
    
    public BufferedReader newInput(String directoryName, String fileName) {
		return (newInput(directoryName, fileName, "UTF-8"));
    }
    
    /**
     * Returns null when the file can't be opened or the charset isn't supported, so callers must
     * check the result before reading.
     */
    public BufferedReader newInput(String directoryName, String fileName, String charSet) {
    		BufferedReader br = null;
		File file = new File(directoryName, fileName);
		InputStreamReader isr = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			try {
				isr = new InputStreamReader(fis, charSet);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (isr != null) {
			br = new BufferedReader(isr);
			// The reader is mapped to its InputStreamReader so closeInput and cleanup can close it
			// too.
			this.inputStreamReaders.put(br, isr);
		}
		
		return(br);
    }
    
    /**
     * Readers that did not come from newInput are only closed; there is nothing mapped to remove
     * for them.
     */
    public void closeInput(BufferedReader br) {
		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		InputStreamReader isr = (InputStreamReader) this.inputStreamReaders.get(br);
		if (isr != null) {
			try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.inputStreamReaders.remove(br);
		}
    }
    
    public PrintWriter newOutput(String directoryName, String fileName) {
		return(newOutput(directoryName, fileName, "UTF-8"));
    }
    
    /**
     * The writer is recorded together with its FileOutputStream, and null comes back when the file
     * can't be created, for example when the directory is missing.
     */
    public PrintWriter newOutput(String directoryName, String fileName, String encoding) {
    		PrintWriter output = null;
		File file = new File(directoryName, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = null;
			try {
				osw = new OutputStreamWriter(fos, encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			output = new PrintWriter(osw);
			this.outputStreams.put(output, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return(output);
    }
    
    /**
     * A borrowed query stays in dbQueries until freeQuery or cleanup gives it back to the shared
     * pool.
     */
    public DBQuery getQuery() {
		DBQuery dbQuery = dbQueryPool.getQuery();
		dbQueries.add(dbQuery);
		
		return(dbQuery);
    }
	    
    /**
     * Hand each query back through this method rather than straight to the pool, or cleanup will
     * free it a second time.
     */
    public void freeQuery(DBQuery dbQuery) {
		dbQueryPool.freeQuery(dbQuery);
		dbQueries.remove(dbQuery);
    }
    
    public DBQuery epxGetQuery() {
		DBQuery dbQuery = epxDbQueryPool.getQuery();
		epxDbQueries.add(dbQuery);
		
		return(dbQuery);
    }
	    
    public void epxFreeQuery(DBQuery dbQuery) {
    	epxDbQueryPool.freeQuery(dbQuery);
    	epxDbQueries.remove(dbQuery);
    }
    
    
    public void cleanup() {
    		
    		// closeInput and closeOutput remove entries from the maps being walked, so the loops
    		// run over copies to avoid a ConcurrentModificationException.
    		HashMap closeInputs = new HashMap();
    		closeInputs.putAll(this.inputStreamReaders);
    		Iterator inputs = closeInputs.keySet().iterator();
    		while (inputs.hasNext()) {
    			BufferedReader br = (BufferedReader)inputs.next();
    			closeInput(br);
    		}
    		
    		HashMap closeOutputs = new HashMap();
    		closeOutputs.putAll(this.outputStreams);
    		Iterator outputs = closeOutputs.keySet().iterator();
    		while (outputs.hasNext()) {
    			PrintWriter output = (PrintWriter)outputs.next();
    			closeOutput(output);
    		}
    		
    		// Queries are given back to their pools, but the tracking sets keep their entries
    		// after this loop.
    		Iterator queries = this.dbQueries.iterator();
		while (queries.hasNext()) {
			DBQuery dbQuery = (DBQuery) queries.next();
			dbQueryPool.freeQuery(dbQuery);
		}
		
		queries = this.epxDbQueries.iterator();
		while (queries.hasNext()) {
			DBQuery dbQuery = (DBQuery) queries.next();
			epxDbQueryPool.freeQuery(dbQuery);
		}
    }
    
    /**
     * The PrintWriter is closed first so buffered text is flushed before the raw FileOutputStream
     * is closed; null is ignored.
     */
    public void closeOutput(PrintWriter output) {  
		if (output != null) {
		    output.close();
		    FileOutputStream fos = (FileOutputStream)this.outputStreams.get(output);
		    if (fos != null) {
		    		try {
		    			fos.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    		this.outputStreams.remove(output);
		    }
		}
    }
    
    /**
     * 	Notes:  This method adds an input parameter object to the list.  
     * @param name				The name associated with the input parameter.
     * @param description		A description of the input parameter.
     * @param options			An array of allowable input parameter values.
     * @param codeSetName		The code set name to use to get the values for the input parameter.
     * @param defaultValue		The default for this input parameter.
     * @param isRequired		A flag indicating if the input parameter is required.
     * @param maxValues			A flag indicating the maximum number of values for the input parameter; defined if a parameter group is defined.
     * @param parameterGroup	A group to be associated with the input parameter.  This allows input parameters to be grouped together for input.
     */
    protected void addInputParameter(String name, String description, String[] options, String codeSetName, String defaultValue, 
    		boolean isRequired, int maxValues, String parameterGroup) {
	    	// Parameters keep the order they are added in, which getInputParameterGroups relies on
	    	// to keep a group's members next to each other.
	    	InputParameter parameter = new InputParameter(name, description, options, codeSetName, defaultValue, isRequired, maxValues, parameterGroup);
		inputParameterList.add(parameter);
    }
    
    protected void addOutputParameter(String name, String description) {
	    	OutputParameter parameter = new OutputParameter(name, description);
		outputParameterList.add(parameter);
    }
    
    /**
     * Fills inputProperties with one value per parameter name and returns false if any property
     * can't be read or resolved, or a required one is blank; every failure is also appended to
     * errors.
     */
    public boolean resolveInputParameters(Work work, HashMap inputProperties, StringBuffer errors) {
	    	boolean resolved = true;
		Activity activity = work.getActivity();
	
		try {
			// Makes sure the subclass has filled inputParameterList before the loop walks it.
			getInputParameters();
			Iterator parameter = inputParameterList.iterator();
			while (parameter.hasNext()) {
				InputParameter inputParm = (InputParameter)parameter.next();
				String propertyName = "input_" + inputParm.getName();
				
				// A grouped parameter with more than one value becomes numbered properties: for
				// name inOutName with maxValues 3 it reads input_inOutName0 to input_inOutName2
				// and stores keys inOutName0 to inOutName2.
				if (inputParm.getParameterGroup() != null && !inputParm.getParameterGroup().equals("") && inputParm.getMaxValues() > 1) {
					String elementPropName = "";
					for (int i = 0; i < inputParm.getMaxValues(); i++) {
						elementPropName = inputParm.getName() + String.valueOf(i);
						String activityElementPropertyValue = null;
						try {
							activityElementPropertyValue = activity.getProperty(
									"input_" + elementPropName);
						} catch (BICException e) {
							errors.append("Failed to retrieve property: " + elementPropName + "  error: " + e.getMessage() + ";  ");
							logError("Failed to retrieve property: " + elementPropName + "  error: " + e.getMessage() + ";  ");
							resolved = false;
						}
						
						// now check for workflow message references
						if (activityElementPropertyValue != null) {
							// Message references are replaced before % substitution, so text
							// pulled from the database can itself refer to work item properties.
							activityElementPropertyValue = resolveWorkflowMessageReferences(activityElementPropertyValue);
						}
						
						String elementPropValue = null;
						if (activityElementPropertyValue != null) {
							try {
								elementPropValue = strSub.parseReplace(activityElementPropertyValue, work);
							} catch (BICException e) {
								errors.append("Failed to resolve property: " + elementPropName + " using value: " +
										activityElementPropertyValue + " error: " + e.getMessage() + ";  ");
								logError("Failed to resolve property: " + elementPropName + " using value: " +
										activityElementPropertyValue + " error: " + e.getMessage() + ";  ");
								resolved = false;
							}
						} 
						
						// Blank or whitespace-only results take the default; numbered group
						// elements are never checked against isRequired.
						if (elementPropValue == null || elementPropValue.trim().length() == 0) {
							elementPropValue = inputParm.getDefaultValue();
						}
						// Every element is stored even when unset, so a key with a null value
						// means the slot had neither a value nor a default.
						inputProperties.put(elementPropName, elementPropValue);
					}
				} else {
					String activityPropertyValue = null;
					try {
						activityPropertyValue = activity.getProperty(propertyName);
					} catch (BICException e) {
						errors.append("Failed to retrieve property: " + propertyName + " error: " + e.getMessage() + ";  ");
						logError("Failed to retrieve property: " + propertyName + " error: " + e.getMessage() + ";  ");
						resolved = false;
					}
					
					// now check for workflow message references
					if (activityPropertyValue != null) {
						// A BICException from a message lookup is not caught here; it leaves the
						// whole loop, so later parameters are never stored.
						activityPropertyValue = resolveWorkflowMessageReferences(activityPropertyValue);
					}
					
					String propertyValue = null;
					if (activityPropertyValue != null) {
						try {
							propertyValue = strSub.parseReplace(activityPropertyValue, work);
						} catch (BICException e) {
							errors.append("Failed to resolve property: " + propertyName + " using value: " +
									propertyValue + " error: " + e.getMessage() + ";  ");
							logError("Failed to resolve property: " + propertyName + " using value: " +
									propertyValue + " error: " + e.getMessage() + ";  ");
							resolved = false;
						}
					}
					
					// The default is used when the value is missing or whitespace only, and the
					// required check below runs only after that.
					if (propertyValue == null || propertyValue.trim().length() == 0) {
						propertyValue = inputParm.getDefaultValue();
					}
					inputProperties.put(inputParm.getName(), propertyValue);
					
					// now check if parameter is required and no value was specified
					if ((propertyValue == null || propertyValue.trim().length() == 0) && inputParm.isRequired()) {
						errors.append("Required input parameter=" + propertyName + ", property=" + activityPropertyValue + " is not defined;  ");
						logError("Required input parameter=" + propertyName + ", property=" + activityPropertyValue + " is not defined;  ");
						resolved = false;
					}
				}
			}
				
		} catch (BICException e) {
			// Reached only from a failed workflow message lookup, which stops the loop midway and
			// leaves inputProperties partly filled.
			errors.append("Failed to resolve the workflow message references: " + e.getMessage() + ";  ");
			logError("Failed to resolve the workflow message references: " + e.getMessage() + ";  ");
			e.printStackTrace();
			resolved = false;
		}
		
		return(resolved);
	}
	
    /**
     * Writes each output value to the work item property whose name comes from the activity's
     * output_<name> property after substitution, then copies any inOutName<i>/inOutValue<i> pairs
     * straight into the work item.
     */
    public boolean resolveOutputParameters(Work work, HashMap outputParameters, StringBuffer errors) {
	    	boolean resolved = true;
		Activity activity = work.getActivity();
		Structure wI = null;
		try {
			wI = work.getWorkItem();
		} catch (BICException e1) {
			errors.append("Failed to retrieve work item.");
			logError("Failed to retrieve work item: " + e1.getMessage());
			e1.printStackTrace();
			resolved = false;
		}
		
		// Without a work item there is nowhere to write, so nothing else runs and false comes
		// back.
		if (resolved) {
			ClientPropertyHash hash = wI.getTable();
			getOutputParameters();
			Iterator parameter = outputParameterList.iterator();
			int parameterNumber = 0;
			while (parameter.hasNext()) {
				OutputParameter outputParm = (OutputParameter)parameter.next();
				if (outputParm != null) {
					String propertyName = outputParm.getName();
					String activityPropertyName = "output_" + propertyName;
					String propertyValue = (String)outputParameters.get(propertyName);
					
					// An output the callout did not set is written as an empty string, so the
					// target property is cleared rather than left unchanged.
					if (propertyValue == null) {
						propertyValue = "";
					}
					
					String activityPropertyValue = null;
					try {
						activityPropertyValue = activity.getProperty(activityPropertyName);
					} catch (BICException e) {
						errors.append("Failed to retrieve property propertyName: " + propertyName + " activityPropertyName: " + 
								activityPropertyName + " error: " + e.getMessage() + ";  ");
						resolved = false;
					}
					
					// set activity property to empty string if it is not defined
					if (activityPropertyValue == null) {
						activityPropertyValue = "";
					}
					
					String actualPropertyName = null;
					try {
						// The output_ property holds a name template, so %...% references let one
						// setting pick the target property for each work item.
						actualPropertyName = strSub.parseReplace(activityPropertyValue, work);
					} catch (BICException e) {
						errors.append("Failed to resolve property: " + activityPropertyName + " using value: " +
								activityPropertyValue + " error: " + e.getMessage() + ";  ");
						resolved = false;
					}
					
					// A blank target name counts as a failure, since the value would have no
					// property to go to.
					if (actualPropertyName != null && actualPropertyName.trim().length() > 0) {
						try {
							hash.putParseKey(actualPropertyName, propertyValue); 
						} catch (TypeNotSupported e) {
							errors.append("Failed to save property: " + propertyName + " actual property: " + actualPropertyName +
									" using value: " + propertyValue + " error: " + e.getMessage() + ";  ");
							resolved = false;
						}
					} else {
						errors.append("Resolved property: " + propertyName + " using value actualPropertyName: " + actualPropertyName  + " is not defined.");
						resolved = false;
					}
				} else {
					errors.append("Failed to retrieve an output parameter: " + parameterNumber + ";  ");
				}
				
				parameterNumber++;
			}
		
			// handle the inOutName/Value parameter set
			getInputParameters();
			Iterator inputParameter = inputParameterList.iterator();
			while (inputParameter.hasNext()) {
				InputParameter inputParm = (InputParameter)inputParameter.next();
				String propertyName = inputParm.getName();
				if (propertyName.equals(PARM_INOUT_NAME)) {
					for (int i = 0; i < inputParm.getMaxValues(); i++) {
						String outputName = PARM_INOUT_NAME + i;
				    	
						// Only slots whose inOutName<i> key is present are written; for inOutName0
						// = colour and inOutValue0 = red, the work item property colour is set to
						// red.
						if(outputParameters.containsKey(outputName)) {
						String actualName = (String)outputParameters.get(outputName);
						String valueName = PARM_INOUT_VALUE + i;
						String actualValue = (String)outputParameters.get(valueName);
						
						try {
							hash.putParseKey(actualName, actualValue);
						} catch(TypeNotSupported e) {
					    	errors.append("Failed to save property: " + actualName + " using value: " + actualValue +
									" error: " + e.getMessage() + ";  ");
					    	resolved = false;
					    }	
						}
					}
				}
			}
	    }	
		
		return(resolved);
	}
	
	/**
	 * Calls setInputParameters while the list is empty, so a subclass that adds no parameters gets
	 * that call again on every access.
	 */
	public ArrayList getInputParameters() {
		
		if (inputParameterList.size() == 0) {
			setInputParameters();
		}
		return(inputParameterList);
	}
	
	/**
	 * Returns lists of parameters, putting consecutive ones with the same group in one list; for
	 * a(g1), b(g1), c(no group), d(g1) it returns [[a,b],[c],[d]].
	 */
	public ArrayList getInputParameterGroups() {
		ArrayList parameterList = getInputParameters();
		String oldGroup = "";
		ArrayList parameterGroupList = new ArrayList();
		ArrayList parmGroupList = null;
		for (int i = 0; i < parameterList.size(); i++) {
			InputParameter parm = (InputParameter)parameterList.get(i);
			
			String group = parm.getParameterGroup();
			// A parameter without a group gets a key of its own based on its name, so it stands
			// alone in its own list.
			if (group == null || group.trim().length() == 0) {
				group = "PARMGROUP_" + parm.getName();
			}
			// Only next-door entries are compared, so members of one group split by another
			// parameter end up in separate lists.
			if (!group.equals(oldGroup)) {
				parmGroupList = new ArrayList();
				parameterGroupList.add(parmGroupList);
				oldGroup = group;
			}
			parmGroupList.add(parm);
		}
		
		return(parameterGroupList);
	}
	
	/**
	 * Same lazy fill as getInputParameters, through setOutputParameters.
	 */
	public ArrayList getOutputParameters() {
		
		if (outputParameterList.size() == 0) {
			setOutputParameters();
		}
		return(outputParameterList);
	}
	
	/**
	 * Only a missing or null entry falls back to defaultValue; an empty string is returned as it
	 * is.
	 */
	public String getParameter(HashMap inputProperties, String parameterName, String defaultValue) {
		String value = (String)inputProperties.get(parameterName);
		if (value == null) {
			value = defaultValue;
		}
		
		return(value);
	}
	
	/**
	 * Returns the SQL query of the activity property input_<name> with a ? for each quoted value that references work item
	 * properties, with or without the braces, and adds its resolved value to values, to be bound as parameters.  Returns sql
	 * (values empty) when the query can't be read or has no such quoted value.
	 */
	protected String bindQuotedProperties(Work work, String name, String sql, ArrayList<String> values) {
		try {
			String template = work.getActivity().getProperty("input_" + name);
			if (template == null) {
				return(sql);
			}
			// Matches each single-quoted SQL literal, with doubled quotes inside it, in the
			// template after message references have been replaced.
			Matcher literal = Pattern.compile("'((?:[^']|'')*)'").matcher(resolveWorkflowMessageReferences(template));
			StringBuffer text = new StringBuffer();
			while (literal.find()) {
				String value = literal.group(1);
				// Removing \% first means a literal counts as a reference only when it holds an
				// unescaped %, so '50\%' is left as it stands.
				if (value.replace("\\%", "").indexOf('%') >= 0) {
					// A literal like '{%x%}' loses its braces and is then treated like '%x%'.
					if (value.startsWith("{") && value.endsWith("}")) value = value.substring(1, value.length() - 1);
					// Doubled quotes are turned back into single ones before substitution, so the
					// bound value holds the text itself and not the SQL escape form.
					values.add(strSub.parseReplace(value.replace("''", "'"), work));
					// The whole quoted literal, quotes included, becomes one placeholder; the
					// value list keeps the order the placeholders appear in.
					literal.appendReplacement(text, "?");
				}
			}
			// Adds the text after the last match; literals that did not match were already carried
			// over by appendReplacement.
			literal.appendTail(text);
			// Once any placeholder exists, the rewritten template is substituted for the remaining
			// unquoted references and returned in place of sql.
			return(values.isEmpty() ? sql : strSub.parseReplace(text.toString(), work));
		} catch (BICException e) {
			logError("Failed to read the SQL query of the activity: " + e.getMessage());
			// The value list is emptied so callers never pair the returned sql with values from a
			// half-finished scan.
			values.clear();
			return(sql);
		}
	}
	
	/**
	 * Returns null for null, blank or unknown names and when the lookup fails; only names listed
	 * in SYSTEM_PROPERTIES are read from the activity.
	 */
	public String getSystemProperty(Work work, String propertyName) {
		
		String systemPropertyValue = null;
		Activity activity = work.getActivity();
		if (propertyName != null && propertyName.trim().length() > 0) {
			
			for (int i = 0; i < SYSTEM_PROPERTIES.length; i++) {
				if (propertyName.equals(SYSTEM_PROPERTIES[i])) {
					try {
						systemPropertyValue = activity.getProperty(propertyName);
					} catch (BICException e) {
						logError("Failed to retrieve system property: " + propertyName + ": " + e.getMessage());
						systemPropertyValue = null;
					}
					break;
				}
			}	
		} 
		
		return(systemPropertyValue);
	}
	
	/**
	 * Walks the text between ^ marks: for A^M1^B it copies A, replaces M1 with its stored message
	 * and then copies B; an unclosed ^ takes the rest of the text as the ID.
	 */
	private String resolveWorkflowMessageReferences(String value) throws BICException {
		
		String newValue = "";
		
		if (value != null) {
			int startIndex = 0;
			int endIndex = -1;
			int lastIndex = 0;
			boolean convertReferences = true;
			
			// now check for Workflow Message Lookup ^ characters
			String reference = null;
			if (value != null) {
				while (convertReferences) {
					startIndex = value.indexOf(WORKFLOW_MESSAGE_DELIMITER, lastIndex);
					if (startIndex >= 0) {
						
						// check if delimiter has escape character
						if (startIndex != lastIndex && value.charAt(startIndex - 1) == '\\') {
							if ((startIndex - 1) > lastIndex) {
								newValue += value.substring(lastIndex, startIndex - 1);
							}
							newValue += "^";
							lastIndex = startIndex + 1;
							if (lastIndex >= value.length()) {
								convertReferences = false;
							}
							continue;
						}
						// Copies the plain text before this mark before any lookup adds message
						// text after it.
						if (lastIndex < startIndex) {
							newValue += value.substring(lastIndex, startIndex);
						}
						reference = null;
						startIndex+=WORKFLOW_MESSAGE_DELIMITER.length();
						if (startIndex < value.length()) {
							endIndex = value.indexOf(WORKFLOW_MESSAGE_DELIMITER, startIndex);
							// With no closing mark the ID runs to the end of the text, and
							// scanning stops after this lookup.
							if (startIndex < endIndex) {
								reference = value.substring(startIndex, endIndex);
								startIndex = endIndex + 1;
							} else {
								reference = value.substring(startIndex);
								startIndex = value.length();
							}

						}
					} else {
						
						if (lastIndex < value.length()) {
							newValue += value.substring(lastIndex);
						}
						convertReferences = false;
						break;
					}
					
					// reference stays null only when ^ is the last character; that case is logged
					// and nothing is added for it.
					if (reference != null) {
						DBQuery dbQuery = this.getQuery();
						// Builds the string join with || for PostgreSQL and + for other databases.
						String concat = dbQuery.getDatabaseType().equals("PostgreSQL") ? "||" : "+";
						// Takes WF_Message when it is not empty, otherwise WF_Message_HTML,
						// wrapped in <html> tags when WF_Message_HTML_Add_Root is Yes; quotes in
						// the ID are doubled to fit the SQL literal.
						dbQuery.setSql("SELECT CASE WHEN " + dbQuery.isNull( dbQuery.identifiers("WF_Message") + ",''" ) + " <> '' THEN "
								+ dbQuery.identifiers("WF_Message") 
								+ " else case when " + dbQuery.isNull(dbQuery.identifiers("WF_Message_HTML_Add_Root") + ", 'No'") + " = 'Yes' THEN '<html>' else '' end " + concat + " " 
									+ dbQuery.identifiers("WF_Message_HTML") 
									+ " " + concat + " case when " + dbQuery.isNull(dbQuery.identifiers("WF_Message_HTML_Add_Root") + ", 'No'") + " = 'Yes' THEN '</html>' else '' end " 
								+ " end "
								+ "FROM " 
								+ dbQuery.identifiers("Workflow_Messages_Production") 
								+ " WHERE " 
								+ dbQuery.identifiers("WF_Message_ID") + "='" + reference.replace("'", "''") + "'");
						try {
							DBResultSet results = dbQuery.executeQuery();
							if (results != null && results.next()) {
								// A missing message is raised as an error and becomes a
								// BICException, so resolving input stops instead of going on with
								// incomplete text.
								newValue += results.getString(0);
							} else {
								logError("Failed to find Workflow Message: " + reference);
								throw new Exception("Failed to find Workflow Message: " + reference);
							}
						} catch (Exception e) {
							logError("Unexpected error looking up Workflow Message reference using SQL=" + dbQuery.getSql());
							e.printStackTrace();
							throw new BICException("Unexpected error looking up Workflow Message reference: " + e.getMessage());
						}
					} else {
						logError("Activity property: " + value + " has an empty Workflow Message lookup reference.");
					}
					// Scanning carries on after the closing mark, or stops once the end of the
					// text is reached.
					lastIndex = startIndex;
					if (lastIndex >= value.length()) {
						convertReferences = false;
					}
				}
			}
		}
		
		return(newValue);
	}

}
