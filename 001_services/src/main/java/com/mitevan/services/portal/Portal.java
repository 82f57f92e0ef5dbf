/*
 * Holds the string constants the portal triggers share: attribute names used as keys when reading
 * and updating items, repository names, the values written to the status and review action
 * attributes, attribute property flags, and custom table names. PortalDamCalloutTrigger compares
 * the repository name against DAM_INTERNAL_MODE_DAMMASTER and moves items between the submitted,
 * requires-review and reviewed statuses defined here.
 */
package com.mitevan.services.portal;

public class Portal {
	/**
	 * Attribute names must match the item attribute names exactly, since they are used as keys in
	 * the update maps. PORTAL_REVIEW_ACTION_APPROVED and PORTAL_STATUS_APPROVED are both
	 * "Approved", so comparing strings cannot tell them apart.
	 */
	public static final String //ATTRIBUTE NAMES
					ATTR_INTERNAL_COMMENT = "Internal Comment",
					ATTR_ORIGINAL_FILE_NAME = "Original FileName",
					ATTR_PORTAL_COMMENT = "Portal Comment",
					ATTR_PORTAL_MEMBER = "Portal Member",
					ATTR_PORTAL_REVIEW_ACTION = "Portal Review Action",
					ATTR_PORTAL_REVIEW_DATETIME = "Portal Review Datetime",
					ATTR_PORTAL_REVIEW_ID = "Portal Review Id",
					ATTR_PORTAL_REVIEW_LEVEL = "Portal Review Level",
					ATTR_PORTAL_REVIEW_MESSAGE = "Portal Review Message",
					ATTR_PORTAL_SEND_DATETIME = "Portal Send Datetime",
					ATTR_PORTAL_SEND_ID = "Portal Send Id",
					ATTR_PORTAL_SEND_LEVEL = "Portal Send Level",
					ATTR_PORTAL_SEND_MESSAGE = "Portal Send Message",
					ATTR_PORTAL_STATUS = "Portal Status",
					ATTR_REVIEW_ACTION = "Review Action",
					ATTR_PORTAL_APPROVED_DATETIME = "Portal Approved Datetime",
					ATTR_PORTAL_APPROVED_BY = "Portal Approved By",
					ATTR_PORTAL_REQUIRES_REVIEW_DATETIME = "Portal Requires Review Datetime",
					ATTR_PORTAL_REQUIRES_REVIEW_REQUESTED_BY = "Portal Requires Review Requested By",
					ATTR_PORTAL_REVIEWED_DATETIME = "Portal Reviewed Datetime",
					ATTR_PORTAL_REVIEWED_BY = "Portal Reviewed By",
					ATTR_PORTAL_MODIFIED_DATETIME = "Portal Modified Datetime",
					ATTR_PORTAL_MODIFIED_BY = "Portal Modified By",
					ATTR_PORTAL_PENDING_APPROVAL_DATETIME = "Portal Pending Approval Datetime",
					ATTR_PORTAL_PENDING_APPROVAL_SUBMITTED_BY = "Portal Pending Approval Submitted By",
					ATTR_REPOSITORY_NAME = "Repository Name",

					//REPOSITORY CONSTANTS
					DAM_INTERNAL_MODE_DAMMASTER = "DAMMaster",
					DAM_INTERNAL_MODE_DAMLINK = "DAMLink",
					DAM_INTERNAL_MODE_NEUTRAL = "Neutral",
					
					//PORTAL VALUES
					PORTAL_REVIEW_ACTION_APPROVED = "Approved",
					PORTAL_REVIEW_ACTION_NEEDS_REVIEW = "Needs Review",
					PORTAL_REVIEW_ACTION_REJECTED_RESET_PORTAL = "Rejected - Reset Portal",
					PORTAL_REVIEW_ACTION_REJECTED_REQUEST_UPDATE = "Rejected - Request Update",
					PORTAL_STATUS_APPROVED = "Approved",
					PORTAL_STATUS_MODIFIED = "Modified";

	/**
	 * The DAM trigger sets Submitted - Request Pending on a create or a changed update, and it
	 * treats both submitted statuses as pending when deciding whether to delete a renamed file's
	 * old item.
	 */
	public final static String PORTAL_STATUS_SUBMITTED_REQUEST_PENDING = "Submitted - Request Pending";
	public final static String PORTAL_STATUS_SUBMITTED_REQUEST_IN_PROGRESS = "Submitted - Request in Progress";
	public final static String PORTAL_STATUS_REQUIRES_REVIEW = "Requires Review";
	/**
	 * Written by the DAM trigger when an item in Requires Review is updated without attribute
	 * differences.
	 */
	public final static String PORTAL_STATUS_REVIEWED = "Reviewed";

	
	// ATTRIBUTE CODES
	public final static String //ATTRIBUTE PROPERTIES
					IS_INTERNAL_COMMENT = "IsInternalComment",
					IS_PORTAL_EDITABLE = "IsPortalEditable",
					IS_PORTAL_MEMBER_IDENTIFIER = "IsPortalMemberIdentifier",
					IS_PORTAL_NOTIFY_EMAIL_ADDRESS = "IsPortalNotifyEmailAddress";
					
					// CUSTOM TABLE NAMES
	public final static String 				
					PORTAL_SYNDICATON_PART = "PortalSyndicationPart",
					PORTAL_REVIEW_FEEDBACK = "Portal_Review_Feedback",
					PORTAL_CHANGES = "Portal_Changes";
	
}
