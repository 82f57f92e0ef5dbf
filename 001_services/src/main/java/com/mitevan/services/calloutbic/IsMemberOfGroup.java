package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

import java.util.HashMap;

public class IsMemberOfGroup extends BaseCalloutBic {
  private static final int    MAX_GROUPS              = 10;

  private static final String PARM_IS_MEMBER          = "isMember";
  private static final String PARM_EXCLUSIVE          = "exclusive";


  /**
   * Get the description of this custom callout BIC.
   *
   * @return the description of this callout BIC
   */
  public String getDescription()
  {
    return("Determines if the specified user is a member of one of the listed groups");
  }

  /**
   * Define the input parameters to this custom callout BIC.
   */
  public void setInputParameters()
  {
    addInputParameter("userLogin",
                      "Login ID of the user to be checked.",
                      null,    // options - String[]
                      null,    // code set - String
                      null,    // default value - String
                      true,   // required - boolean
                      1, // max values - int
                      null);
    addInputParameter("group",
                      "Comma-delimited list of groups (or one per parameter)",
                      null,    // options - String[]
                      null,    // code set - String
                      null,    // default value - String
                      true,   // required - boolean
                      MAX_GROUPS, // max values - int
                      null);
    addInputParameter(PARM_EXCLUSIVE,
                      "User must only a member of the specified groups if true",
                      OPTIONS_TRUE_FALSE,    // options - String[]
                      null,    // code set - String
                      "false",    // default value - String
                      true,   // required - boolean
                      1, // max values - int
                      null);
  }

  /**
   * Define the output parameters from this custom callout BIC.
   */
  public void setOutputParameters()
  {
    addOutputParameter(PARM_IS_MEMBER, "User is a member of the groups if true");
  }

  /**
   * Implement the BIC logic for this callout point.
   */
  public boolean processWorkItem(Work work,
                                 HashMap<String, String> inputProperties,
                                 HashMap<String, String> outputParameters,
                                 StringBuffer errors)
  {
    return(false);
  }
}
