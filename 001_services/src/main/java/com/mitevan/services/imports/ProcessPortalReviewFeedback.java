package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 *  This import processes the feedback file for portal reviews and generates a file for each portal member/username 
 *  combination.  It then e-mails the file to the e-mail address associated with the username for which the 
 *  feedback is intended.  Optionally, e-mails can be sent to additional users for the member and the these
 *  additional e-mail addresses are stored on the member repository in an attribute identified by an attribute that has the property "IsPortalNotifyEmailAddress" set to true.<br/>
 *  <p>
 *  Arguments:<br/>
 *  <ul>
 *      <li>delimiter - the delimiter used in the feedback file.  The default is ','.</li>
 *      <li>memberRepositoryName - the name of the repository containing the details for each member.  The 
 *          attribute that uniquely identifies the member has the property "IsPortalMemberIdentifier" set to true.  
 *          Typically, this attribute is the vendor number.
 *      </li>
 *      <li>fileEncoding - the encoding used by the file.  The default is UTF-16.</li>
 *  </ul>
 *  </p>
 *
 */

public class ProcessPortalReviewFeedback extends BaseCustomProcessFile {
    public static final String DELIMITER = "delimiter";  // The delimiter that separates the columns of data in the file.
    public static final String MEMBER_REPOSITORY_NAME = "memberRepositoryName"; 
    public static final String FILE_ENCODING = "fileEncoding"; 
    

    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    protected static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));
    protected static EpimHelper epimHelper = EpimHelper.getInstance();
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	// Connection information for the repository database
    protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

    private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
    protected static final SimpleDateFormat datetimeFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.compactTimestampFormat", "yyyyMMddHHmmss"));
    
	private static EmailUtil emailUtil = EmailUtil.getInstance();

    /**
  	*  Gets the description of the method.
  	*
  	*  @return a string describing the method.
  	*/
   public String getDescription() {
	   return "Processes the portal review feedback file.  The portal review feedback contains details on requests and/or responses made by internal PIM users.  The feedback messages are separated by portal member and packaged into e-mails.  The e-mails are sent to the recipient identified in the feedback record and optionally to designated addressees for the member (if so configured).";
   }

   /**
    * Define the arguments understood by this method.
    *
    */
   public void defineArguments() {
	   addArgument(DELIMITER, "Delimiter for changes file (default is ',')");
	   addArgument(MEMBER_REPOSITORY_NAME, "Name of the repository containing details for each member. Properties on the repository identify the attribute that identifies the member (e.g., Vendor Number) and the additional e-mail recipients.");
	   addArgument(FILE_ENCODING, "Encoding for file, such as UTF-8, UTF-16 (default), etc.");
   }

   /**
    *
    * Perform the file processing.
    *
    * @returns the name of the file once it has been processed.  Null is returned on error.
    */
   public String processFile(String directoryName, String fileName, HashMap args,
                             HashMap inactiveRecords, TreeMap primaryKey,
                             StringBuffer msgs)  {
   	logDebug("directoryName=" + directoryName + " fileName=" + fileName + " args=" + args + " primaryKey=" + primaryKey);
       DBQuery dbQuery = dbQueryPool.getQuery();
      // Captured before fileName can be replaced by the name of the extracted entry, so a
      // successful run returns the uploaded name, even for a .zip upload.
      String newFileName = fileName;    // Name of the file after it has been processed
      String originalFileName = fileName;    // Name of the file as it is uploaded.
      String uncompressDirectory = directoryName;	// Path to uncompressed file.
      
      EmailUtil emailUtil = EmailUtil.getInstance();


      logReport("Process Portal Review Feedback.");
      logReport("directory = " + directoryName);
      logReport("file = " + fileName);
      logReport("arguments = " + args);

      long lineCount = 0, messageCount = 0, errorCount=0;
      StringBuffer errorRecords = new StringBuffer();

      String line = null;
      

      // Get the arguments for the changes file.
      String delimiter = (String) args.get(DELIMITER);
      if (delimiter == null || delimiter.trim().length() == 0) {
          delimiter = ",";
      }
      logReport("delimiter = " + delimiter);
      String memberRepositoryName = (String) args.get(MEMBER_REPOSITORY_NAME);
      String fileEncoding = (String) args.get(FILE_ENCODING);
      if (fileEncoding == null || fileEncoding.trim().length() == 0) {
    	  fileEncoding = "UTF-16";
      }

      logDebug("memberRepositoryName=" + memberRepositoryName + " delimiter=" + delimiter + " fileEncoding=" + fileEncoding);
      

      boolean validArgs = true;
      if (memberRepositoryName == null || memberRepositoryName.trim().length() == 0) {
          logError(msgs, "Argument " + MEMBER_REPOSITORY_NAME + " not defined.");
          validArgs = false;
      }

      // Without a member repository nothing is read, and null is returned; the query is still
      // freed and the status is still written afterwards.
      if (validArgs) {
          // Find the attributes identifying the member and its notification e-mail addresses.

    	  String[] portalMemberAttributes = epimHelper.getAttributesWithProperty(memberRepositoryName, "IsPortalMemberIdentifier", "true");
    	  // Only the first attribute carrying each property is used. Either one may remain null: a
    	  // null notify attribute just means no extra recipients are added.
    	  String portalMemberAttribute = null;
    	  if (portalMemberAttributes != null && portalMemberAttributes.length > 0) {
    		  portalMemberAttribute = portalMemberAttributes[0];
    	  }
        if (debugEnabled) Debug.err.println("portalMemberAttribute=" + portalMemberAttribute);
        
        
    	  portalMemberAttributes = epimHelper.getAttributesWithProperty(memberRepositoryName, "IsPortalNotifyEmailAddress", "true");
    	  String notifyEmailAddressAttribute = null;
    	  if (portalMemberAttributes != null && portalMemberAttributes.length > 0) {
    		  notifyEmailAddressAttribute = portalMemberAttributes[0];
    	  }
        if (debugEnabled) Debug.err.println("notifyEmailAddressAttribute=" + notifyEmailAddressAttribute);
    	  
    	  if (fileName.endsWith(".zip")) {
    		  // We need to uncompress the file
    		  logReport("Source file is compressed - uncompressing...");
    		  logDebug("Source file is compressed - uncompressing...");
    		  int index = fileName.lastIndexOf('.');
    		  String newName = fileName;
    		  if (index > 0) {
    			  newName = fileName.substring(0,index);
    		  }
    		  // The target directory is the archive name without its extension plus a timestamp.
    		  // For example, feedback.zip in /in extracts to /in/feedback followed by the
    		  // fileTimestampFormat value, so each run extracts into its own directory.
    		  String targetDirectoryName = directoryName + "/" + newName + fileTimestampFormat.format(new Date());
			  uncompressDirectory = emailUtil.uncompressFile(fileName, directoryName, targetDirectoryName);
			  if (uncompressDirectory != null) {
				  // Find the file name
				  File uncompressFile = new File(uncompressDirectory);
				  // Only the first entry listed is processed. File.listFiles gives no ordering, so
				  // the archive is expected to hold a single file.
				  File files[] = uncompressFile.listFiles();
				  if (files != null && files.length > 0) {
					  fileName = files[0].getName();
				  } else {
					  logError(msgs, "Unable to find file in compressed file.");
					  uncompressDirectory = directoryName;
				  }
			  } else {
				  logError(msgs, "Failed to uncompress the file: " + fileName + ".");
				  uncompressDirectory = directoryName;
			  }
    		  
    		  
    	  }
    	  
          // Open the input file.
          BufferedReader br = newInput(uncompressDirectory, fileName, fileEncoding);

          // Read the header line
          if (br != null) {
              String headerLine = null;
              try {
                  headerLine = br.readLine();
              } catch (IOException e1) {
                  logError(msgs, "Failed to read header line from " + fileName + ": " + e1.getMessage() + ".");
              }
              logReport("Header line: " + headerLine);

              String[] header = parseHeader(headerLine, delimiter);
              if (header != null) {
                  logReport("File contains " + header.length + " columns");
                  String id = null;


                  // lastMember and lastUser hold the pair of the report being written. A change in
                  // either one sends that report and starts the next.
                  String lastMember = "";
                  String lastUser = "";
                  String portalMember, portalUser, portalReviewDatetime, portalReviewId, portalReviewLevel, portalReviewMessage;
                  String lastRepositoryName = "";
                  String repositoryName = null;
                  PrintWriter report = null;
                  String lastPortalReviewDatetime = null;  // remember the reivew datetime for the last record we processed.
                  String reportName = null;   // Name of the report
                    	int level;
                    	// For each record in the file:
                    	//   Assume we use the portal member and username to break the file.
                    	//     If the member or username has changed, send the last report and start a new file.
                    	//     For each portal review 
                    	//       Write out the contents of the detailed portal review feedback file
                    	//       Write out the member name, user name, date/time range for the changes.
                    	//       Include the name of the repository
                    	//       For each level, indent x number of times (where x is the level)
                    	//       Write out the review.
                  try {
                	  while ((line = br.readLine()) != null) {
                          lineCount++;
                        HashMap values = parseLine(line, header, delimiter);
                        id = (String) values.get("itemId");
                        portalMember = (String) values.get("Portal Member");
                        if (portalMember == null) {
                        	portalMember = "";
                        }
                        portalUser = (String) values.get("Portal Pending Approval Submitted By");
                        if (portalUser == null) {
                        	portalUser = "";
                        }
                        portalReviewDatetime = (String) values.get("Portal Review Datetime");
                        portalReviewId = (String) values.get("Portal Review Id");
                        portalReviewLevel = (String) values.get("Portal Review Level");
                        repositoryName = (String) values.get("Repository Name");
                        portalReviewMessage = (String) values.get("Portal Review Message");
                        
                        // Records for one member and user must be contiguous in the file. If the
                        // same pair appears again after another pair, it gets a second report and
                        // a second e-mail.
                        if (!portalMember.equals(lastMember) || !portalUser.equals(lastUser)) {
                        	// We've changed member or user, so let's create a new output.
                        	if (report != null) {
                        		sendReport(report, lastPortalReviewDatetime, lastUser, 
                        							notifyEmailAddressAttribute, 
                        							memberRepositoryName, portalMemberAttribute, 
                        							lastMember, directoryName, reportName);
            					messageCount++;
            					// Cleared so the first record of the next report prints its
            					// Repository heading again.
            					lastRepositoryName = "";
            				}
                        	
                        	// Slashes, backslashes and colons in member and user become
                        	// underscores so the values cannot add path segments to the name. For
                        	// example, member A/B and user jdoe give
                        	// PortalReviewFeedback_A_B_jdoe_ followed by a yyyyMMddHHmmss
                        	// timestamp and .txt.
                        	reportName = "PortalReviewFeedback_" + portalMember.replace('/', '_').replace('\\', '_').replace(':', '_') + "_" + portalUser.replace('/', '_').replace('\\', '_').replace(':', '_') + "_" + datetimeFormat.format(new Date()) + ".txt";
                        	report = newOutput(directoryName, reportName);
                        	report.println("Detailed portal review feedback");
                        	report.println("User: " + portalUser);
                        	report.println("Member: " + portalMember);
                        	
                        	// The first record of the group sets the starting time. The ending
                        	// time is written from lastPortalReviewDatetime when the report is
                        	// sent.
                        	report.println("Starting date/time: " + portalReviewDatetime);
                        	lastUser = portalUser;
                        	lastMember = portalMember;
                        }

                		// A missing or non-numeric level falls back to one tab, since
                		// Integer.parseInt throws on null as well as on bad text. Zero or a
                		// negative level prints no tabs.
                		level = 1;
                		try {
                			level = Integer.parseInt(portalReviewLevel);
                		} catch (Exception e) {
                			Debug.err.println("Failed to parse level: " + portalReviewLevel);
                		}
                        if (!repositoryName.equals(lastRepositoryName)) {
                        	report.print("\nRepository: " +  repositoryName + "\n");
                        	lastRepositoryName = repositoryName;
                        }
                		// The indent equals the level, so level 3 prints three tabs before the
                		// message.
                		for (int l = 0; l < level; l++) {
                			report.print("\t");
                		}
                		report.println(portalReviewMessage);
                		
                		// Updated on every record so that, at the next break, it holds the last
                		// datetime of the group being sent.
                		lastPortalReviewDatetime = portalReviewDatetime;	// Save the date for the report.
                        
                    }
                    
                    // Make sure we write out the last report.
                    if (report != null) {
	            		// The loop only sends a report when the pair changes, so the final group
	            		// is sent here.
	            		sendReport(report, lastPortalReviewDatetime, lastUser, 
	        							notifyEmailAddressAttribute, 
	        							memberRepositoryName, portalMemberAttribute, 
	        							lastMember, directoryName, reportName);
    					messageCount++;
                    }
                    	
                      
                  } catch (Exception e) {
                      // Any exception ends the whole file. Reports already e-mailed stay sent, the
                      // one being built is not sent, and null is returned.
                      logError("Error when reading line from file: " + e.getMessage());
                      newFileName = null;
                  }
              } else {
                  logError(msgs, "Header line not found in " + fileName + ".");
                  newFileName = null;
              }
              closeInput(br);
          }
          else {
              logError(msgs, "Unable to read file " + fileName + ".");
              newFileName = null;
          }
      }  else {
          newFileName = null;
      }


      dbQueryPool.freeQuery(dbQuery);

      // Counts are the lines read after the header and the reports handed to sendReport, whether
      // or not their e-mail succeeded.
      updateImportStatus("" + lineCount, "" + messageCount, "" + 0, "" + 0, "" + errorCount,
          "Completed", null);
      return newFileName;
   }
   
   /**
    * Send the report.  The report is closed and attached to an e-mail sent to the designated recipient 
    * and, if configured, to the member's notification addresses.
    * 
    * @param report
    * @param lastPortalReviewDatetime
    * @param lastUser
    * @param notifyEmailAddressAttribute
    * @param memberRepositoryName
    * @param portalMemberAttribute
    * @param lastMember
    * @param directoryName
    * @param reportName
    */
   private void sendReport(PrintWriter report, String lastPortalReviewDatetime, String lastUser,
		   						String notifyEmailAddressAttribute, String memberRepositoryName, 
		   						String portalMemberAttribute, String lastMember, 
		   						String directoryName, String reportName) {
		if (report != null) {
			// Everything written from here on becomes part of the attachment, so it all has to
			// happen before closeOutput.
			report.println("Ending date/time: " + lastPortalReviewDatetime);

			// Lookup the e-mail address for the user - send the e-mail to that address.
			String emailTo = emailUtil.getEmailAddressForLogin(lastUser);
			if (emailTo == null) {
				emailTo = servicesProperties.getConfig("default.email");
				// The note goes into the report itself, so whoever reads the default address can
				// see whose feedback it is.
				report.println("\nEmail not found for " + lastUser + " - using default: " +  emailTo);
			}
			// If the item has an e-mail address, send the notify to that address too.
			String[] projectionList = new String[] {notifyEmailAddressAttribute};
			Hashtable portalMemberItem = epimHelper.getItemByKey(memberRepositoryName, portalMemberAttribute, lastMember, projectionList);
			if (portalMemberItem != null) {
				String emailCC = notifyEmailAddressAttribute == null ? null : (String) portalMemberItem.get(notifyEmailAddressAttribute);
				if (emailCC != null && emailCC.trim().length() > 0) {
					emailTo += "," + emailCC;
				}
			} else {
				// A member that cannot be found still gets its report sent, only without the extra
				// recipients.
				report.println("\nUanble to retrieve record for member " + lastMember + " in " + memberRepositoryName);

			}

			report.println("\nSending report: " + reportName + " to: " + lastUser + " at: " + emailTo);
			// Closed before saveEmail so the attached file is completely written.
			closeOutput(report);
			// Send out the reports.
			if (EmailUtil.saveEmail(emailTo, "Portal Review Feedback", "The attached document contains the detailed feedback on the Portal Reviews submitted by you", directoryName + "/" + reportName)) {
				if (debugEnabled) Debug.err.println("Successfully sent e-mail to " + emailTo + " with attachment: " + directoryName + "/" + reportName);
			} else {
				// A failed e-mail is only logged; the caller goes on with the next group and still
				// counts this report.
				Debug.err.println("Failed to send e-mail to " + emailTo + " with attachment: " + directoryName + "/" + reportName);
			}
		}

   }


}
