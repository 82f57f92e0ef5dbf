/*
 * Holds export settings and renders them as a publicationSpecification XML string through getXml.
 * The constructor splits the comma-separated image types, image contexts and saved sets into
 * arrays, and stores the remaining values through the setters. Every string value is passed
 * through escapeXml before it is written. Defaults are toFile "yes", toTable "no" and encoding
 * UTF-16. The encoding default is kept when the passed encoding is blank.
 */
package com.mitevan.services.util;

public class ExportHelper {
	
	private String repositoryName = null;
	private long publicationContextId = 0;
	private String imageName[] = null;
	private String damRoot = null;
	private String contexts[] = null;
	private String createImageZip = null;
	private String[] savedSets = null;
	private long publicationHierarchyId = 0;
	private String pendingValuesAsOfDate = null;
	private String outputNullExtendedValue = null;
	private String toFile = "yes";
	private String toTable = "no";
	private String encoding = "UTF-16";
	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public ExportHelper (String repositoryName, long publicationContextId, String imageTypes, String damRoot, String imageContexts, 
			String createImageZip, String savedSets, long publicationHierarchyId, String pendingValuesAsOfDate, String outputNullExtendedValue, 
			String toFile, String toTable, String exportEncoding) {
		
		setRepositoryName(repositoryName);
		setPublicationContextId(publicationContextId);
		// split does not trim, so "a, b" gives "a" and " b". Trailing empty entries are dropped,
		// so "a,b," gives two names. Null or empty input becomes an empty array, so getXml writes
		// no type elements.
		if (imageTypes != null && imageTypes.length() > 0){
			setImageName(imageTypes.split(","));
		} else {
			setImageName(new String[0]);
		}
		setDamRoot(damRoot);
		if (imageContexts != null && imageContexts.length() > 0) {
			setContexts(imageContexts.split(","));
		} else {
			setContexts(new String[0]);
		}
		setCreateImageZip(createImageZip);
		// Unlike the image arrays, blank saved sets leave the field null. getXml then writes
		// allItemsInd instead of savedSet elements.
		if ( savedSets != null && savedSets.length() > 0) {
			setSavedSets(savedSets.split(","));
		}
		setPublicationHierarchyId(publicationHierarchyId);
		setPendingValuesAsOfDate(pendingValuesAsOfDate);
		setOutputNullExtendedValue(outputNullExtendedValue);
		setToFile(toFile);
		setToTable(toTable);
		if (exportEncoding != null && exportEncoding.trim().length() > 0) {
			setEncoding(exportEncoding);
		}
	}
	
	public String getXml() {

		StringBuffer xml = new StringBuffer();
		
		xml.append("<!--xml version=\"1.0\"-->\n");
		xml.append("<publicationSpecification>\n");
		if (repositoryName != null && repositoryName.trim().length() > 0){
			xml.append("<repository name=\"" + escapeXml(repositoryName) + "\">\n");
			xml.append("</repository>\n" );
		}
		
		// Ids are written only when positive, so the default 0 leaves the element out.
		if (publicationContextId > 0)
		{
			xml.append("<publicationContext publicationContextId=\"" + publicationContextId + "\">\n");
			xml.append("</publicationContext>\n" );
		}
		
		xml.append("<outputEncoding>" + escapeXml(getEncoding()) + "</outputEncoding>\n");
		
		xml.append("<image>\n");
		
		 if (imageName != null) {
			for (int i = 0; i < imageName.length; i++) {
				xml.append("<type name=\"" + escapeXml(imageName[i]) + "\">\n");
				// No separator is added between damRoot and the type name. For example, "/dam/"
				// and "thumb" give "/dam/thumb/". A null damRoot is written as the text "null",
				// because escapeXml returns null and concatenation turns it into "null".
				xml.append("<inputAbsoluteFilePath>" + escapeXml(damRoot) + escapeXml(imageName[i]) + "/</inputAbsoluteFilePath>\n");
				xml.append("<outputRelativeFilePath>" + escapeXml(imageName[i]) + "/</outputRelativeFilePath>\n");
				xml.append("</type>\n");
			}
		}
		
		if (contexts != null) {
			for (int i = 0; i < contexts.length; i++) {
				xml.append("<context name=\"" + escapeXml(contexts[i]) + "\"></context>\n");
			}
		}
		
		if (createImageZip != null) {
			xml.append("<createImageZip>" + escapeXml(createImageZip) + "</createImageZip>\n");
		}
		
		xml.append("</image>\n");

		// Either savedSet elements or allItemsInd is written, never both.
		if (savedSets != null && savedSets.length > 0) {
			for (int i = 0; i < savedSets.length; i++) {
				xml.append("<savedSet Id=\"" + escapeXml(savedSets[i]) + "\"></savedSet>\n");	
			}
		} else {
			xml.append("<allItemsInd>yes</allItemsInd>\n");
		}
		
		if (publicationHierarchyId > 0)
		{
			xml.append("<publicationHierarchy Id=\"" + publicationHierarchyId + "\"></publicationHierarchy>\n");	
		}
		
		if (pendingValuesAsOfDate != null)
		{
			xml.append("<pendingValuesAsOfDate>" + escapeXml(pendingValuesAsOfDate) + "</pendingValuesAsOfDate>\n");
		}
		
		if (outputNullExtendedValue != null)
		{
			xml.append("<outputNullExtendedValue>" + escapeXml(outputNullExtendedValue) + "</outputNullExtendedValue>\n");
		}

		xml.append("<output>\n");
		xml.append("<toFile>" + escapeXml(toFile) + "</toFile>\n");
		xml.append("<toTable>" + escapeXml(toTable) + "</toTable>\n");
		xml.append("</output>\n");
		xml.append("</publicationSpecification>\n");
	
		return xml.toString();
	}
	

	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped again. For
	 * example, "<" becomes "&lt;" rather than "&amp;lt;". Null comes back as null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public long getPublicationContextId() {
		return publicationContextId;
	}

	public void setPublicationContextId(long publicationContextId) {
		this.publicationContextId = publicationContextId;
	}

	public String[] getImageName() {
		return imageName;
	}

	public void setImageName(String imageName[]) {
		this.imageName = imageName;
	}

	public String getDamRoot() {
		return damRoot;
	}

	public void setDamRoot(String damRoot) {
		this.damRoot = damRoot;
	}

	public String[] getContexts() {
		return contexts;
	}

	public void setContexts(String contexts[]) {
		this.contexts = contexts;
	}

	public String getCreateImageZip() {
		return createImageZip;
	}

	public void setCreateImageZip(String createImageZip) {
		this.createImageZip = createImageZip;
	}

	public String[] getSavedSets() {
		return savedSets;
	}

	public void setSavedSets(String[] savedSets) {
		this.savedSets = savedSets;
	}

	public long getPublicationHierarchyId() {
		return publicationHierarchyId;
	}

	public void setPublicationHierarchyId(long publicationHierarchyId) {
		this.publicationHierarchyId = publicationHierarchyId;
	}

	public String getPendingValuesAsOfDate() {
		return pendingValuesAsOfDate;
	}

	public void setPendingValuesAsOfDate(String pendingValuesAsOfDate) {
		this.pendingValuesAsOfDate = pendingValuesAsOfDate;
	}

	public String getOutputNullExtendedValue() {
		return outputNullExtendedValue;
	}

	public void setOutputNullExtendedValue(String outputNullExtendedValue) {
		this.outputNullExtendedValue = outputNullExtendedValue;
	}

	public String getToFile() {
		return toFile;
	}

	public void setToFile(String toFile) {
		this.toFile = toFile;
	}

	public String getToTable() {
		return toTable;
	}

	public void setToTable(String toTable) {
		this.toTable = toTable;
	}
}
