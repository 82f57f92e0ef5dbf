package com.mitevan.services.util;

import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.SortCondition;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The <code>PackagePromotionSpecification</code> class provides details on
 * two related repositories required to create a package entry when registering
 * an item and the package grouping.
 * 
 */
public class PackagePromotionSpecification {

	/**
	 * Each instance describes one level of a package: its repository, alias, join clauses and
	 * promotion flags, filled through the setters by getPackagePromotionSpecification.
	 */
	String childRepositoryName = null;
	String parentRepositoryName = null;
	String joinSql = null;
	String parentJoinSql = null;
	/**
	 * This is -1 until set. Specs returned by the factory carry levels 0 to 39.
	 */
	int packageLevel = -1;
	boolean promoteWarnings = false;
	boolean packageDependent = false;
	boolean hasMultipleNodes = false;
	String childRepositoryAlias = null;
	String[] displayAttributes = null;
	String promotionConfiguration = null;
	/**
	 * This maps promotion attribute name to promotion property name. It starts empty and the
	 * factory always replaces it with a non-null map.
	 */
	HashMap promotionProperties = new HashMap(); // Promotion attribute name ==>promotion property name
	boolean updatePackageErrors = false;
	boolean raiseValidationLevel = false;
	String id = null;
	String parentId = null;
	/**
	 * This is resolved after all records are read, and is null when Parent ID is absent or names
	 * no built spec.
	 */
	PackagePromotionSpecification parent = null;

	/** Services configuration properties */
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Debug output is on when the property is absent.
	 */
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
	static final String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	static final String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	static final String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	static final String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	/**
	 * The pool is static and shared by all callers. It is built at class load from the epim.db
	 * properties, each falling back to "notFound".
	 */
	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	/**
	 * Returns an array of <code>PackagePromotionSpecification</code> objects
	 * for the specified package.
	 * 
	 * @param packageName
	 *            the name of package promotion specification to retrieve
	 * @param report
	 *            the <code>PrintWriter</code> to write any errors
	 * @return an array of <code>PackagePromotionSpecification</code> objects,
	 *         null if errors
	 */
	public static PackagePromotionSpecification[] getPackagePromotionSpecification(String packageName, PrintWriter report) {

		// Builds one spec per active "Package Promotions" record of the package, in level order,
		// and returns them only if every record passed validation. The constant below is the last
		// argument of the getItems call and the exclusive upper bound for a level number.
		final int MAX_NUM_LEVELS = 40; // Max package levels supported

		EpimHelper epimHelper = EpimHelper.getInstance();
		ArrayList packagePromotionSpecs = new ArrayList();
		HashMap ppsMap = new HashMap();
		String[] projectionList = epimHelper.allAttributesForRepository("Package Promotions");
		SearchCondition[] searchConditions = new SearchCondition[2];
		searchConditions[0] = new SearchCondition("Package Name", "=", packageName, "", new Boolean(true));
		searchConditions[1] = new SearchCondition("Status", "=", "Active", "", new Boolean(true));
		SortCondition[] sortConditions = new SortCondition[1];
		// Records are sorted by ascending level, so a parent level is processed before its
		// children. The first-record, alias and parent-ID checks below depend on this order.
		sortConditions[0] = new SortCondition("Package Level", true);
		Hashtable[] packageItems = epimHelper.getItems("Package Promotions", projectionList, searchConditions, sortConditions, true, 1,
				MAX_NUM_LEVELS);
		int numLevels = 0;
		HashMap childRepoAliases = new HashMap();
		HashMap parentRepoAliases = new HashMap();
		HashMap numChildRepos = new HashMap();
		int repoIndex = 0;
		// This is one flag for the whole package. Once any record fails, it stays false, later
		// records are still checked so their errors are also reported, no further spec is built,
		// and the method returns null.
		boolean validPackagePromotionSpec = true;
		// One pooled query is reused for every link relationship lookup in the loop.
		DBQuery dbQuery = dbQueryPool.getQuery();
		String[] displayAttrs = null;

		if ((packageItems != null) && (packageItems.length > 0)) {
			if (debugEnabled) {
				Debug.err.println("Found " + packageItems.length + " package items.");
			}

			for (int i = 0; i < packageItems.length; i++) {
				String parentRepositoryName = null;
				String childRepositoryName = null;
				String repositoryName = (String) packageItems[i].get("Repository Name");
				String linkRelationshipName = (String) packageItems[i].get("Parent Link Relationship Name");
				String packageLevelStr = (String) packageItems[i].get("Package Level");
				String promoteWarnings = (String) packageItems[i].get("Promote Warnings");
				String packageDependentStr = (String) packageItems[i].get("Package Dependent");
				String displayAttributesStr = (String) packageItems[i].get("Display Attributes");
				String promotionConfigurationName = (String) packageItems[i].get("Promotion Configuration Name");
				String promotionAttributeNames = (String) packageItems[i].get("Promotion Attribute");
				String promotionPropertyNames = (String) packageItems[i].get("Promotion Property");
				String updatePackageErrorStr = (String) packageItems[i].get("Update Package Errors");

				if (updatePackageErrorStr == null) {
					updatePackageErrorStr = "No";
				}

				// Only "Yes", in any case, enables this. Null or any other value means false.
				boolean updatePackageErrors = (updatePackageErrorStr.equalsIgnoreCase("Yes")) ? true : false;
				String raiseValidationLevelStr = (String) packageItems[i].get("Promotion Raise Validation Level");

				if (raiseValidationLevelStr == null) {
					raiseValidationLevelStr = "No";
				}

				boolean raiseValidationLevel = (raiseValidationLevelStr.equalsIgnoreCase("Yes")) ? true : false;
				HashMap promotionProps = new HashMap(); // Promotion Attribute Name ==> Promotor Property Name
				String id = (String) packageItems[i].get("ID");
				String parentId = (String) packageItems[i].get("Parent ID");

				if ((repositoryName == null) || (repositoryName.trim().length() == 0)) {
					report.println("Package Promotion record " + (i + 1) + " missing " + "Repository Name");
					validPackagePromotionSpec = false;
				}
				else {
					// Update the number of times this repository is referenced
					Integer count = (Integer) numChildRepos.get(repositoryName);

					if (count == null) {
						count = new Integer(0);
					}

					count = new Integer(count.intValue() + 1);
					numChildRepos.put(repositoryName, count);
				}

				// Convert the package level string to integer
				int packageLevel = -1;

				// A missing or non-numeric level leaves -1, which the next check reports as
				// invalid.
				try {
					packageLevel = Integer.parseInt(packageLevelStr);
				}
				catch (Exception exc) {
				}

				if (packageLevel < 0) {
					report.println("Package Promotion Spec for Repository " + repositoryName + " has invalid level " + packageLevelStr);
					validPackagePromotionSpec = false;
				}

				// The first level must be 0
				if ((i == 0) && (packageLevel != 0)) {
					report
							.println("Package Promotion Spec for Repository " + repositoryName + " level " + packageLevel
									+ " must either be level 0 or a level 0 specification is missing.");
					validPackagePromotionSpec = false;
				}

				// Levels above 0 require a link relationship to the parent
				if ((packageLevel > 0) && ((linkRelationshipName == null) || (linkRelationshipName.trim().length() == 0))) {
					report.println("Package Promotion Spec for Repository " + repositoryName + " level " + packageLevel + " missing required "
							+ "Parent Link Relationship Name");
					validPackagePromotionSpec = false;
				}

				// Accepted levels are 0 to 39.
				if (packageLevel >= MAX_NUM_LEVELS) {
					report.println("Package Promotion Spec for Repository " + repositoryName + " level " + packageLevel
							+ " exceeds maximum level " + MAX_NUM_LEVELS);
					validPackagePromotionSpec = false;
				}

				if ((promoteWarnings == null) || (promoteWarnings.trim().length() == 0)) {
					promoteWarnings = "No";
				}

				if ((packageDependentStr == null) || (packageDependentStr.trim().length() == 0)) {
					packageDependentStr = "No";
				}

				// The key joins the repository name and the link relationship name, so one
				// repository may appear once per distinct relationship. At level 0 a null
				// relationship name concatenates as the text "null".
				String repositoryAlias = (String) childRepoAliases.get(repositoryName + linkRelationshipName);

				// The list is split on bare commas without trimming, so each name is checked
				// exactly as written.
				if ((displayAttributesStr != null) && (displayAttributesStr.trim().length() > 0) && (validPackagePromotionSpec == true)) {
					displayAttrs = displayAttributesStr.split(",");

					// Make sure the display attributes are valid
					if (displayAttrs != null) {
						for (int attrIndex = 0; attrIndex < displayAttrs.length; attrIndex++) {
							if (epimHelper.isDataAttribute(repositoryName, displayAttrs[attrIndex]) == false) {
								report.println("Repository " + repositoryName + " invalid display attribute: " + displayAttrs[attrIndex]);
								validPackagePromotionSpec = false;
							}
						}
					}
				}
				else {
					// Without a display list, or once the package is already invalid, the primary
					// key attribute names are used in the map's iteration order.
					HashMap primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
					displayAttrs = new String[primaryKey.size()];
					int index = 0;

					for (Iterator keys = primaryKey.keySet().iterator(); keys.hasNext();) {
						displayAttrs[index++] = (String) keys.next();
					}
				}

				if (debugEnabled)
					Debug.err.println("promotionAttributeNames=" + promotionAttributeNames + "  promotionPropertyNames=" + promotionPropertyNames);

				// Attributes and properties pair by position, and the surplus of the longer list
				// is dropped. For example, "A,B,C" with "p,q" gives {A=p, B=q}.
				if ((promotionAttributeNames != null) && (promotionAttributeNames.trim().length() > 0) && (promotionPropertyNames != null)
						&& (promotionPropertyNames.trim().length() > 0)) {
					String attributes[] = promotionAttributeNames.split(",");
					String properties[] = promotionPropertyNames.split(",");

					for (int pairIndex = 0; (pairIndex < attributes.length) && (pairIndex < properties.length); pairIndex++) {
						// Add the pair to the package promotor properties map
						// Promotion Attribute Name ==> Promotor Property Name
						promotionProps.put(attributes[pairIndex], properties[pairIndex]);
					}
				}

				if (debugEnabled)
					Debug.err.println("promotionProps=" + promotionProps);
				if (debugEnabled)
					Debug.err.println("raiseValidationLevel=" + raiseValidationLevel);
				if (debugEnabled)
					Debug.err.println("id=" + id);
				if (debugEnabled)
					Debug.err.println("parentId=" + parentId);

				if (validPackagePromotionSpec) {
					// A repeated repository and relationship pair is rejected rather than given a
					// second alias.
					if (repositoryAlias != null) {
						report.println("Package Promotion Spec for Repository " + repositoryName + " level " + packageLevel + " by "
								+ linkRelationshipName + " has been defined in a previous level.\n");
						validPackagePromotionSpec = false;
					}
					else {
						// Aliases are r0, r1, r2 and so on, in the order accepted records get one.
						repositoryAlias = "r" + repoIndex++;

						// The same repository may be used more than once
						childRepoAliases.put(repositoryName + linkRelationshipName, repositoryAlias);
						// This is keyed by record ID, so a later record finds its parent's alias
						// through its Parent ID.
						parentRepoAliases.put(id, repositoryAlias);
					}

					StringBuffer joinSql = new StringBuffer();
					StringBuffer parentJoinSql = new StringBuffer(); // Join from the leaf repository to the parent

					// Build the basic SQL to join repositories in the package specification
					if (i == 0) {
						// First repository has no referenced repository
						joinSql.append(" FROM " + dbQuery.identifiers(repositoryName) + " " + repositoryAlias);
					}
					else {
						joinSql.append(" LEFT OUTER JOIN " + dbQuery.identifiers(repositoryName) + " " + repositoryAlias + " ON ");

						// Look up the join conditions of the link relationship to the parent repository
						StringBuffer sql = new StringBuffer();

						// This returns one row per join condition of the named relationship. The
						// getString indexes 0 to 3 below follow this select order.
						sql.append("select pmr.NAME as ParentRepository, pfa.NAME as ParentAttribute, cmr.NAME as ChildRepository, cfa.NAME as ChildAttribute");
						sql.append(" from B_LINK_RELATIONSHIP lr");
						sql.append(" join B_MASTER_REPOSITORY pmr on lr.PARENT_REPOSITORY_ID = pmr.MASTER_REPOSITORY_ID");
						sql.append(" join B_LINK_JOIN_CONDITION ljc on lr.LINK_RELATIONSHIP_ID = ljc.LINK_RELATIONSHIP_ID");
						sql.append(" join B_LINK_CHILD_REPOSITORY lcr on lr.LINK_RELATIONSHIP_ID = lcr.LINK_RELATIONSHIP_ID");
						sql.append(" join B_MASTER_REPOSITORY cmr on lcr.CHILD_REPOSITORY_ID = cmr.MASTER_REPOSITORY_ID");
						sql.append(" join B_FORMAT_ATTR pfa on pmr.PROFILE_ID = pfa.PROFILE_ID and ljc.PARENT_FORMAT_ATTR_ID = pfa.FORMAT_ATTR_ID");
						sql.append(" join B_FORMAT_ATTR cfa on cmr.PROFILE_ID = cfa.PROFILE_ID and ljc.CHILD_FORMAT_ATTR_ID = cfa.FORMAT_ATTR_ID");
						// Single quotes in the name are doubled so the name stays inside the
						// string literal.
						sql.append(" where lr.NAME = '" + (linkRelationshipName == null ? null : linkRelationshipName.replace("'", "''")) + "'");

						if (debugEnabled)
							Debug.err.println("Link Relationship SQL=" + sql);

						dbQuery.setSql(sql.toString());

						DBResultSet results = null;

						try {
							results = dbQuery.executeQuery();

							if (results != null) {
								if (debugEnabled)
									Debug.err.println("Found " + results.getRowCount() + " conditions for link relationship.");

								// Write out the join condition for each referenced attribute
								String parentRepo = null;
								boolean addAnd = false;
								// This is set when this repository is on the relationship's parent
								// side, so the link points the other way. Every row's attribute
								// names are then swapped, keeping each attribute with the
								// repository it belongs to.
								boolean swapParentChild = false;

								while (results.next()) {
									String parentRepoName = results.getString(0);
									String parentAttrName = results.getString(1);
									String childRepoName = results.getString(2);
									String childAttrName = results.getString(3);

									if (debugEnabled)
										Debug.err.println("parentRepoName=" + parentRepoName + ", " + "parentAttrName=" + parentAttrName
												+ ", " + "childRepoName=" + childRepoName + ", " + "childAttrName=" + childAttrName + ", "
												+ "repositoryName=" + repositoryName + ", " + "parentId=" + parentId + ", " + "id=" + id + ", "
												+ "parentRepoAliases=" + parentRepoAliases);

									if ((parentRepoName != null) && (parentAttrName != null) && (childRepoName != null)
											&& (childAttrName != null)) {
										// Make sure both parent repository ID and child repository ID have been defined in a previous level
										String pAlias = (String) parentRepoAliases.get(parentId);

										if (pAlias == null) {
											report
													.println("Package Promotion Spec for Repository " + repositoryName + ", Link Relationship "
															+ linkRelationshipName + " references repository " + parentRepoName
															+ " which is not this repository nor defined in a previous level.\n");
											validPackagePromotionSpec = false;
											continue;
										}

										String cAlias = (String) parentRepoAliases.get(id);

										if (cAlias == null) {
											report.println("Package Promotion Spec for Repository " + repositoryName + ", Link Relationship "
													+ linkRelationshipName + " references repository " + childRepoName
													+ " which is not this repository nor defined in a previous level.\n");
											validPackagePromotionSpec = false;
											continue;
										}

										// Parent and child names, and the swap decision, are fixed
										// from the first usable row only. Later rows of the same
										// relationship reuse them.
										if (parentRepositoryName == null) {
											if (childRepoName.equals(repositoryName)) {
												parentRepositoryName = parentRepoName;
												childRepositoryName = childRepoName;
											}
											else {
												parentRepositoryName = childRepoName;
												childRepositoryName = parentRepoName;
												swapParentChild = true;
											}

											// Validate that the parent repository is a leaf node
											Integer count = (Integer) numChildRepos.get(parentRepositoryName);

											if ((count != null) && (count.intValue() > 1)) {
												report.println("Package Promotion Spec for Repository " + repositoryName + ", Link Relationship "
														+ linkRelationshipName + " references repository " + parentRepositoryName
														+ " which has more than one path (i.e., " + parentRepositoryName
														+ " is not a leaf node but must be).\n");
												validPackagePromotionSpec = false;
											}
										}

										// The JOIN header of the reverse clause is written once,
										// before the first condition. Which repository and alias
										// it names depends on whether this repository is the
										// relationship's child side.
										if (parentJoinSql.length() == 0) {
											// Handle case where parent repository references the child repository thereby reversing the order
											// i.e. child repository is referenced in first join, parent repository set in method
											if (childRepoName.equals(repositoryName)) {
												parentJoinSql.append(" LEFT OUTER JOIN " + dbQuery.identifiers(parentRepositoryName) + " "
														+ pAlias + " ON ");
											}
											else {
												parentJoinSql.append(" LEFT OUTER JOIN " + dbQuery.identifiers(childRepositoryName) + " "
														+ cAlias + " ON ");
											}
										}

										// Several condition rows are ANDed in both clauses. For
										// example, two rows give "r0.A=r1.B AND r0.C=r1.D".
										if (addAnd) {
											joinSql.append(" AND ");
											parentJoinSql.append(" AND ");
										}

										addAnd = true;

										// Handle case where parent repository references the child repository thereby reversing the order
										// i.e. child repository is referenced in first join, parent repository set in method
										if (swapParentChild) {
											String tempName = parentAttrName;
											parentAttrName = childAttrName;
											childAttrName = tempName;
										}

										// Need to get and use view names
										parentAttrName = epimHelper.viewNameForAttribute(parentRepositoryName, parentAttrName);
										childAttrName = epimHelper.viewNameForAttribute(childRepositoryName, childAttrName);

										// Add the join terms
										joinSql.append(pAlias + "." + dbQuery.identifiers(parentAttrName) + "=" + cAlias + "."
												+ dbQuery.identifiers(childAttrName));
										parentJoinSql.append(pAlias + "." + dbQuery.identifiers(parentAttrName) + "=" + cAlias + "."
												+ dbQuery.identifiers(childAttrName));
									}
								}
							}
						}
						catch (Exception e) {
							// After a failed lookup the spec is still built with whatever join
							// text was written, but the package is invalid, so the method returns
							// null.
							report.println("Package Promotion Spec for Repository " + repositoryName + ", Link Relationship "
									+ linkRelationshipName + " query to retrieve details failed: " + e.getMessage());
							validPackagePromotionSpec = false;
							dbQuery.close();
						}
					}

					if (debugEnabled)
						Debug.err.println("joinSql=" + joinSql);
					if (debugEnabled)
						Debug.err.println("parentJoinSql=" + parentJoinSql);

					// Build and save the PackagePromotionSpecification object
					PackagePromotionSpecification pps = new PackagePromotionSpecification();

					// This stays null at level 0 and whenever no usable join row was found.
					pps.setParentRepositoryName(parentRepositoryName);
					pps.setChildRepositoryName(repositoryName);
					pps.setChildRepositoryAlias(repositoryAlias);
					pps.setJoinSql(joinSql.toString());
					pps.setParentJoinSql(parentJoinSql.toString());
					pps.setPackageLevel(packageLevel);
					// These two flags compare case-sensitively, so only "Yes" exactly gives true,
					// and a blank value was set to "No" above.
					pps.setPromoteWarnings(promoteWarnings.equals("Yes"));
					pps.setPackageDependent(packageDependentStr.equals("Yes"));
					pps.setDisplayAttributes(displayAttrs);
					pps.setPromotionConfiguration(promotionConfigurationName);
					pps.setPromotionProperties(promotionProps);
					pps.setUpdatePackageErrors(updatePackageErrors);
					pps.setRaiseValidationLevel(raiseValidationLevel);
					pps.setId(id);
					pps.setParentId(parentId);
					packagePromotionSpecs.add(pps);
					// Maps record ID to spec, so the pass below can resolve Parent ID to an
					// object.
					ppsMap.put(id, pps);
				}
			}

			// Build the parent/child relationship while we have a map from ID to object
			Iterator ppi = packagePromotionSpecs.iterator();

			// This runs after the loop so every parent object already exists. A Parent ID naming
			// no built spec leaves parent null.
			while (ppi.hasNext()) {
				PackagePromotionSpecification pps = (PackagePromotionSpecification) ppi.next();

				if (pps.getParentId() != null) {
					pps.setParent((PackagePromotionSpecification) ppsMap.get(pps.getParentId()));
				}
			}
		}
		else {
			// No active record exists for this package name.
			report.println("Package Promotion specification " + packageName + " not found.");
			validPackagePromotionSpec = false;
		}

		PackagePromotionSpecification[] packagePromotionSpecifications = null;

		// The caller gets either every spec or null, never a partial set.
		if (validPackagePromotionSpec) {
			// Convert the array list to an array
			// Mark repositories that are not leaf nodes i.e. more than one node refers to them
			packagePromotionSpecifications = new PackagePromotionSpecification[packagePromotionSpecs.size()];

			for (int i = 0; i < packagePromotionSpecs.size(); i++) {
				packagePromotionSpecifications[i] = (PackagePromotionSpecification) packagePromotionSpecs.get(i);

				// This marks specs whose repository is named by more than one record.
				Integer count = (Integer) numChildRepos.get(packagePromotionSpecifications[i].getChildRepositoryName());

				if ((count != null) && (count.intValue() > 1)) {
					packagePromotionSpecifications[i].setHasMultipleNodes(true);
				}
			}
		}

		// The single shared query goes back to the pool on both the found and not-found paths.
		dbQueryPool.freeQuery(dbQuery);

		return packagePromotionSpecifications;
	}

	/**
	 * Returns the child repository name
	 * 
	 * @return the child repository name
	 */
	protected String getChildRepositoryName() {
		return this.childRepositoryName;
	}

	/**
	 * Sets the child repository name
	 * 
	 * @param childRepositoryName
	 *            the child repository name
	 */
	protected void setChildRepositoryName(String childRepositoryName) {
		this.childRepositoryName = childRepositoryName;

		return;
	}

	/**
	 * Returns the SQL join statement
	 * 
	 * @return the SQL join statement
	 */
	protected String getJoinSql() {
		return this.joinSql;
	}

	/**
	 * Returns the SQL join statement to the parent
	 * 
	 * @return the SQL join statement to the parent
	 */
	protected String getParentJoinSql() {
		return this.parentJoinSql;
	}

	/**
	 * Sets the SQL join statement
	 * 
	 * @param joinSql
	 *            the SQL join statement
	 */
	protected void setJoinSql(String joinSql) {
		this.joinSql = joinSql;

		return;
	}

	/**
	 * Sets the SQL join statement to the parent
	 * 
	 * @param joinSql
	 *            the SQL join statement to the parent
	 */
	protected void setParentJoinSql(String joinSql) {
		this.parentJoinSql = joinSql;

		return;
	}

	/**
	 * Returns the package level
	 * 
	 * @return the package level
	 */
	protected int getPackageLevel() {
		return this.packageLevel;
	}

	/**
	 * Sets the package level
	 * 
	 * @param packageLevel
	 *            the package level
	 */
	protected void setPackageLevel(int packageLevel) {
		this.packageLevel = packageLevel;

		return;
	}

	/**
	 * Returns if warnings should be promoted
	 * 
	 * @return true if warning should be promoted
	 */
	protected boolean isPromoteWarnings() {
		return this.promoteWarnings;
	}

	/**
	 * Sets if warnings should be promoted
	 * 
	 * @param promoteWarnings
	 *            true if warnings should be promoted
	 */
	protected void setPromoteWarnings(boolean promoteWarnings) {
		this.promoteWarnings = promoteWarnings;

		return;
	}

	/**
	 * Returns the parent repository name
	 * 
	 * @return the parent repository name
	 */
	protected String getParentRepositoryName() {
		return this.parentRepositoryName;
	}

	/**
	 * Sets the parent repository name
	 * 
	 * @param parentRepositoryName
	 *            the parent repository name
	 */
	protected void setParentRepositoryName(String parentRepositoryName) {
		this.parentRepositoryName = parentRepositoryName;

		return;
	}

	/**
	 * Returns the child repository alias
	 * 
	 * @return the child repository alias
	 */
	protected String getChildRepositoryAlias() {
		return this.childRepositoryAlias;
	}

	/**
	 * Sets the child repository alias
	 * 
	 * @param childRepositoryAlias
	 *            the child repository alias
	 */
	protected void setChildRepositoryAlias(String childRepositoryAlias) {
		this.childRepositoryAlias = childRepositoryAlias;

		return;
	}

	/**
	 * Returns if the package is dependent
	 * 
	 * @return true if the package is dependent
	 */
	protected boolean isPackageDependent() {
		return packageDependent;
	}

	/**
	 * Sets whether the package is dependent
	 * 
	 * @param packageDependent
	 *            true if package is dependent
	 */
	protected void setPackageDependent(boolean packageDependent) {
		this.packageDependent = packageDependent;

		return;
	}

	/**
	 * Returns the array of display attribute names
	 * 
	 * @return the array of display attribute names
	 */
	protected String[] getDisplayAttributes() {
		return displayAttributes;
	}

	/**
	 * Sets the array of display attributes names
	 * 
	 * @param displayAttributes
	 *            the array of display attribute names
	 */
	protected void setDisplayAttributes(String[] displayAttributes) {
		this.displayAttributes = displayAttributes;

		return;
	}

	/**
	 * Returns the promotion configuration name
	 * 
	 * @return the promotion configuration name
	 */
	protected String getPromotionConfiguration() {
		return promotionConfiguration;
	}

	/**
	 * Sets the promotion configuration name
	 * 
	 * @param promotionConfiguration
	 *            the promotion configuration name
	 */
	protected void setPromotionConfiguration(String promotionConfiguration) {
		this.promotionConfiguration = promotionConfiguration;
	}

	/**
	 * Returns the promotion property cross reference hash map where key=Promotion Attribute Name and value = Promotion Property Name
	 * 
	 * @return the promotion property cross reference hash map where key=Promotion Attribute Name and value = Promotion Property Name
	 */
	protected HashMap getPromotionProperties() {
		return promotionProperties;
	}

	/**
	 * Sets the promotion property cross reference hash map where key=Promotion Attribute Name and value = Promotion Property Name
	 * 
	 * @param promotionProperties
	 *            the promotion property cross reference hash map
	 */
	protected void setPromotionProperties(HashMap promotionProperties) {
		this.promotionProperties = promotionProperties;

		return;
	}

	/**
	 * Returns true if package errors string update is enabled
	 * 
	 * @return true if package errors string update is enabled
	 */
	protected boolean isUpdatePackageErrors() {
		return updatePackageErrors;
	}

	/**
	 * Sets if package errors string update is enabled
	 * 
	 * @param updatePackageErrors
	 *            true if package errors string update is enabled
	 */
	protected void setUpdatePackageErrors(boolean updatePackageErrors) {
		this.updatePackageErrors = updatePackageErrors;

		return;
	}

	/**
	 * Returns if the raise active revision validation level in the referenced repositories is enabled
	 * 
	 * @return true if raise active revision validation level is enabled
	 */
	protected boolean isRaiseValidationLevel() {
		return raiseValidationLevel;
	}

	/**
	 * Sets if the raise active revision validation level in the referenced repositories is enabled
	 * 
	 * @param raiseValidationLevel
	 *            true to raise active revision validation level is enabled
	 */
	protected void setRaiseValidationLevel(boolean raiseValidationLevel) {
		this.raiseValidationLevel = raiseValidationLevel;

		return;
	}

	/**
	 * Returns true if the repository is not a leaf node i.e. more than one node refers to it
	 * 
	 * @return true if the repository is not a leaf node i.e. more than one node refers to it
	 */
	protected boolean hasMultipleNodes() {
		return hasMultipleNodes;
	}

	/**
	 * Indicates if the repository is not a leaf node i.e. more than one node refers to it
	 * 
	 * @param hasMultipleNodes
	 *            set to true if the repository is not a leaf node i.e. more than one node refers to it
	 */
	protected void setHasMultipleNodes(boolean hasMultipleNodes) {
		this.hasMultipleNodes = hasMultipleNodes;

		return;
	}

	/**
	 * Returns the item ID
	 * 
	 * @return the item ID
	 */
	protected String getId() {
		return id;
	}

	/**
	 * Sets the item ID
	 * 
	 * @param id
	 *            the item ID
	 */
	protected void setId(String id) {
		this.id = id;

		return;
	}

	/**
	 * Returns the parent item ID
	 * 
	 * @return the parent item ID
	 */
	protected String getParentId() {
		return parentId;
	}

	/**
	 * Sets the parent item ID
	 * 
	 * @param parentId
	 *            the parent item ID
	 */
	protected void setParentId(String parentId) {
		this.parentId = parentId;

		return;
	}

	/**
	 * Returns the parent package promotion specification
	 * 
	 * @return the parent package promotion specification
	 */
	protected PackagePromotionSpecification getParent() {
		return parent;
	}

	/**
	 * Sets the parent package promotion specification
	 * 
	 * @param parent
	 *            the parent package promotion specification
	 */
	protected void setParent(PackagePromotionSpecification parent) {
		this.parent = parent;

		return;
	}

}
