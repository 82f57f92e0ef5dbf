package com.mitevan.services.calloutbic;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

/**
 * @class InputParameter
 *
 * Defines a Work Input Parameter for a Callout BIC.
 * 
 */
public class InputParameter
{
  /**
   * Description of one input parameter of a callout BIC. Choices come either from a fixed options
   * list or from a code set read from the database.
   */
  private String name = null;
  private String description = null;
  private String[] options = null;
  private String codeSetName = null;
  private String defaultValue = null;
  private boolean isRequired = false;
  private int maxValues = 1;
  private String parameterGroup = null;

  protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

  /**
   * Read once at class load. A missing key yields "notFound", and the pool below is still built
   * from that value.
   */
  protected static String dbDriver       = servicesProperties.getConfig("epim.db.driver",         "notFound");
  protected static String dbUrl          = servicesProperties.getConfig("epim.db.url",            "notFound");
  protected static String dbUserName     = servicesProperties.getConfig("epim.db.userName",       "notFound");
  protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword",   "notFound");

  /**
   * One pool is shared by every InputParameter. Only getSelectionList uses it.
   */
  private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

  /**
   * Constructor.
   *
   * @param name the name of the parameter
   * @param description the description of the parameter
   * @param options the list of option choices
   * @param codeSetName the name of the MiteVan Code Set to display as options
   * @param defaultValue the default value for the parameter
   * @param isRequired the true if the parameter is required; otherwise, false
   * @param maxValues the maximum number of values; use a value > 1 to allow multiple values
   * @param parameterGroup the name of the parameter group; null for default group
   */
  InputParameter(String name, String description, String[] options, String codeSetName,
                 String defaultValue, boolean isRequired, int maxValues, String parameterGroup)
  {
    // Package-private constructor; the setters are protected, so values can change only from this
    // package or from subclasses.
    setName(name);
    setDescription(description);
    setOptions(options);
    setCodeSetName(codeSetName);
    setDefaultValue(defaultValue);
    setRequired(isRequired);
    setMaxValues(maxValues);
    setParameterGroup(parameterGroup);
  }

  /**
   * Get the name of the parameter.
   *
   * @return the parameter name
   */
  public String getName()
  {
    return(name);
  }

  /**
   * Set the name of the parameter.
   *
   * @param name the parameter name
   */
  protected void setName(String name)
  {
    this.name = name;
  }

  /**
   * Get the description of the parameter.
   *
   * @return the parameter description
   */
  public String getDescription()
  {
    return(description);
  }

  /**
   * Set the description of the parameter.
   *
   * @param description the parameter description
   */
  protected void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * Get the list of option choices for the parameter.
   *
   * @return the parameter options, or null if none specified
   */
  public String[] getOptions()
  {
    return(options);
  }

  /**
   * Set the list of option choices for the parameter.
   *
   * @param options the parameter options, or null to specify none
   */
  protected void setOptions(String[] options)
  {
    this.options = options;
  }

  /**
   * Get the name of the MiteVan Code Set to be used for selection choices.
   *
   * @return the name of the Code Set, or null if none specified
   */
  public String getCodeSetName()
  {
    return(codeSetName);
  }

  /**
   * Set the name of the MiteVan Code Set to be used for selection choices.
   *
   * @param codeSetName the name of the Code Set, or null to specify none
   */
  protected void setCodeSetName(String codeSetName)
  {
    this.codeSetName = codeSetName;
  }

  /**
   * Get the default value for the parameter.
   *
   * @return the default value for the parameter
   */
  public String getDefaultValue()
  {
    return(defaultValue);
  }

  /**
   * Set the default value for the parameter,
   *
   * @param defaultValue the default value for the parameter, or null if none specified
   */
  protected void setDefaultValue(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  /**
   * Determine if the parameter is required to process the work item.
   *
   * @return true iff the parameter is required for the work item
   */
  public boolean isRequired()
  {
    return(isRequired);
  }

  /**
   * Set whether or not the input parameter is required for the work item.
   *
   * @param isRequired true iff the parameter is required
   */
  protected void setRequired(boolean isRequired)
  {
    this.isRequired = isRequired;
  }

  /**
   * Get the maximum number of values for the parameter.
   *
   * @return the maximum number of values for the parameter
   */
  public int getMaxValues()
  {
    return(maxValues);
  }

  /**
   * Set the maximum number of values for the parameter.
   *
   * @param maxValues the maximum number of values for the parameter
   */
  protected void setMaxValues(int maxValues)
  {
    this.maxValues = maxValues;
  }

  /**
   * Get the name of the parameter group.
   *
   * @return the parameter group
   */
  public String getParameterGroup()
  {
    return(parameterGroup);
  }

  /**
   * Set the name of the parameter group.
   *
   * @param parameterGroup the parameter group name, or null for no parameter group
   */
  protected void setParameterGroup(String parameterGroup)
  {
    this.parameterGroup = parameterGroup;
  }

  /**
   * Determine if this input parameter has selection choices.
   *
   * @return true if this parameter has selection choices; otherwise, false
   */
  public boolean hasSelectionList()
  {
    boolean hasSelectionList = false;

    // A code set name counts only if it holds a non-space character. Options, when present, win
    // over the code set in getSelectionList.
    if( (options != null && options.length > 0) || (codeSetName != null && codeSetName.trim().length() > 0) )
    {
      hasSelectionList = true;
    }

    return(hasSelectionList);
  }

  /**
   * Get the list of selection choices for this parameter.
   *
   * @return the list of selection choices, or null for no choices
   */
  public String[] getSelectionList()
  {
    String[] selectionList = null;

    // Directly specified selection list
    if( options != null && options.length > 0 )
    {
      // One extra slot holds a leading blank choice: options {"A","B"} become {" ","A","B"}.
      selectionList = new String[options.length + 1];
      int    index  = 0;

      selectionList[index++] = " ";
      for( int i = 0; i < options.length; i++ )
      {
        selectionList[index++] = options[i];
      }
    }
    // Retrieve/Construct selection list from code set
    else if( codeSetName != null && codeSetName.trim().length() > 0 )
    {
      // Borrowed from the pool and handed back after the try block on every path.
      DBQuery dbQuery = dbQueryPool.getQuery();
      // escape single quotes so the code set name stays a literal
      dbQuery.setSql("SELECT csd.code " +
                     "FROM B_CODE_SET_DETAIL csd " +
                     "JOIN B_CODE_SET cs on cs.CODE_SET_ID = csd.CODE_SET_ID " +
                     "WHERE cs.NAME =  '" + codeSetName.replace("'", "''") + "' " +
                     "ORDER BY csd.SEQUENCE_NUM ");

      try
      {
        DBResultSet results = dbQuery.executeQuery();

        // A null result leaves the list null, as if there were no choices.
        if( results != null )
        {
          // Sized from the row count plus the blank entry; this relies on next() returning exactly
          // getRowCount() rows.
          selectionList = new String[results.getRowCount() + 1];
          int    index  = 0;

          selectionList[index++] = " ";
          while( results.next() )
          {
            // Index 0 is the only selected column, csd.code. Codes arrive in SEQUENCE_NUM order.
            selectionList[index++] = results.getString(0);
          }
        }
      }
      catch(Exception e)
      {
        // On failure the method returns whatever was built so far, which may be null or partly
        // filled. The query is closed here and still freed below.
        System.out.println("InputParameter.getSelectionList:  failed to retrieve code set: " + e.getMessage());
        e.printStackTrace();
        dbQuery.close();
      }

      dbQueryPool.freeQuery(dbQuery);
    }

    // Null when there are no options and the code set name is null or blank.
    return(selectionList);
  }
}
