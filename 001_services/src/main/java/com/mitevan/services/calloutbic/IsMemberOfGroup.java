package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.webservice.Group;
import com.mitevan.services.util.EpimHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class IsMemberOfGroup extends BaseCalloutBic {
  /**
   * Caps how many group values the "group" parameter accepts.
   */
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
    boolean isMember = false;
    // Only the exact string "true" enables exclusive mode; "TRUE" or "yes" do not.
    boolean exclusive = getParameter(inputProperties, PARM_EXCLUSIVE, "false").equals("true");
    ArrayList<String> groups = new ArrayList<String>();
    // Matching ignores case and surrounding spaces. An empty group parameter yields a single ""
    // entry.
    for (String group : getParameter(inputProperties, PARM_GROUP, "").split(","))
      groups.add(group.trim().toLowerCase());

    // a member of one of the groups; if exclusive, of no other group
    Group[] userGroups = EpimHelper.getInstance().getGroupsForUser(getParameter(inputProperties, PARM_USER_LOGIN, null));
    // When the user's groups come back null, isMember stays false.
    if (userGroups != null) {
      for (int i = 0; i < userGroups.length; i++) {
        // Without exclusive, any one listed group makes the user a member. With exclusive, the
        // first unlisted group forces false and ends the scan. For example, a user in {A, X}
        // checked against "a" gets false. A user with no groups is never a member.
        if (groups.contains(userGroups[i].getName().toLowerCase()))
          isMember = true;
        else if (exclusive) {
          isMember = false;
          break;
        }
      }
    }

    // Written as "true" or "false".
    outputParameters.put(PARM_IS_MEMBER, "" + isMember);
    // This always returns true; the answer is carried only in isMember.
    return(true);
  }
}
