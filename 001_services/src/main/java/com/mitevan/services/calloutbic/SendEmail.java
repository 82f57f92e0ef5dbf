/*
 * Workflow step that reads sender, recipients, subject, body and an optional attachment path from
 * the input parameters. It hands them all to EmailUtil.saveEmail in one call and reports the
 * outcome through email_send_status and email_send_message rather than through its return value.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.common.EmailUtil;

import java.util.HashMap;

/**
 * Send an e-mail message.
 */
public class SendEmail extends BaseCalloutBic implements CustomCalloutBic {

	private static final String EMAIL_ATTACHMENT = "email_attachment";
	private static final String EMAIL_BODY = "email_body";
	private static final String EMAIL_SEND_MESSAGE = "email_send_message";
	private static final String EMAIL_SEND_STATUS = "email_send_status";
	private static final String EMAIL_SUBJECT = "email_subject";
	private static final String EMAIL_FROM = "email_from";
	private static final String EMAIL_TO = "email_to";
	private static final String EMAIL_CC = "email_cc";
	
	/**
	 * Log channel for both debug lines in processWorkItem.
	 */
	private static final String CHANNEL_SEND_EMAIL_BIC = "Send Email BIC";
	
	@Override
    public String getDescription() {
		return "Send an e-mail message to one or more recipients, " +
				"identified by any combination of e-mail addresses, " + 
				"Enable user logins, or Enable Groups.  " +
				"The e-mail is queued for processing based on the " + 
				"Email Manager settings.";
    }

	@Override
	public void setInputParameters() {
		// From, CC and attachment are registered with the sixth argument false, matching their
		// descriptions as optional; to, subject and body pass true.
		addInputParameter(EMAIL_FROM, "Optional from address.  If empty, global default will be used.",
				null, null, null, false, 1, null);
		addInputParameter(EMAIL_TO, "Comma-delimited list of any combination of e-mail addresses, " + 
				" Enable user logins, or Enable Group names.", null, null, null, true, 1, null);
		addInputParameter(EMAIL_CC, "Comma-delimited list of optional CC e-mail address.  If empty, global default will be used.",
				null, null, null, false, 1, null);
		addInputParameter(EMAIL_SUBJECT, "Subject line for e-mail", null, null, null, true, 1, null);
		addInputParameter(EMAIL_BODY, "Body text for e-mail", null, null, null, true, 1, null);
		addInputParameter(EMAIL_ATTACHMENT, "Fully-qualified path to file to be attached to the e-mail message", 
				null, null, null, false, 1, null);
	}

	@Override
	public void setOutputParameters() {
		addOutputParameter(EMAIL_SEND_STATUS, "Results of e-mail send operation (SUCCESS or FAIL)");
		// Only written when saveEmail returns false, so after a successful send this key has no
		// value.
		addOutputParameter(EMAIL_SEND_MESSAGE, "Detailed error message if email.send.status is FAIL");
	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {
		
		logDebug(CHANNEL_SEND_EMAIL_BIC, "Inside processWorkItem.");

    	// null is the fallback for each parameter and is passed on to saveEmail as it is.
    	String emailFrom = getParameter(inputProperties, EMAIL_FROM, null);
    	String emailTo = getParameter(inputProperties,EMAIL_TO, null);
    	String emailCc = getParameter(inputProperties,EMAIL_CC, null );
    	String emailSubject = getParameter(inputProperties,EMAIL_SUBJECT, null );
    	String emailBody = getParameter(inputProperties,EMAIL_BODY, null );
    	String emailAttachment = getParameter(inputProperties,EMAIL_ATTACHMENT, null );
    	
		logDebug(CHANNEL_SEND_EMAIL_BIC, "emailFrom="+emailFrom+"  emailTo="+emailTo+"  emailCc="+emailCc+
				"  emailSubject="+emailSubject+" emailBody="+emailBody+ " emailAttachment="+emailAttachment);
    	
    	// The boolean result is the only outcome used; SUCCESS or FAIL is written to the status
    	// key from it.
    	if (EmailUtil.saveEmail(emailFrom, emailTo, emailCc, emailSubject, emailBody, emailAttachment)) {
    		outputParameters.put(EMAIL_SEND_STATUS, "SUCCESS");
    	} else {
    		outputParameters.put(EMAIL_SEND_STATUS, "FAIL");
    		outputParameters.put(EMAIL_SEND_MESSAGE, "Failed to send e-mail");
    	}
        // Returns true on both branches, so a failed send does not fail the work item; callers
        // must read email_send_status to learn the result.
        return true;
	}

}
