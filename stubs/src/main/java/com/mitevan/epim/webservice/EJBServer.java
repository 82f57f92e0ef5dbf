// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class EJBServer {
	public void addItemsToSavedSet(Session session, SavedSet savedSet, long[] itemIds) { throw new UnsupportedOperationException("host stand-in"); }
	public String addManualLinkRelationshipItems(Session session, Repository repository1, long parentItemId, String linkName, boolean isParent, KeyValuePair[] kvp) { throw new UnsupportedOperationException("host stand-in"); }
	public void clearDataCache(Session session, String arg1, int dynAssocId) { throw new UnsupportedOperationException("host stand-in"); }
	public void createCodeSetDetail(Session session, long codeSetId, CodeSetDetail detail) { throw new UnsupportedOperationException("host stand-in"); }
	public long createItem(Session session, Repository repository, KeyValuePair[] kvp) { throw new UnsupportedOperationException("host stand-in"); }
	public long createSavedSet(Session session, SavedSet savedSet) { throw new UnsupportedOperationException("host stand-in"); }
	public void deleteAllRepositoryData(Session session, Repository repository) { throw new UnsupportedOperationException("host stand-in"); }
	public void deleteCodeSetDetail(Session session, long codeSetId, String code) { throw new UnsupportedOperationException("host stand-in"); }
	public void deleteItem(Session session, Repository repository, long itemId) { throw new UnsupportedOperationException("host stand-in"); }
	public long deleteItems(Session session, Repository arg1, SavedSet ss, SearchCondition[] searchConditions, boolean arg4, boolean triggerOption) { throw new UnsupportedOperationException("host stand-in"); }
	public void deleteSavedSet(Session session, SavedSet savedSet) { throw new UnsupportedOperationException("host stand-in"); }
	public long export(Session session, String parameters) { throw new UnsupportedOperationException("host stand-in"); }
	public long exportRepository(Session session, Repository repository, UserPreference userPreference, SearchCondition[] searchConditions, boolean allConditions, Object arg5, int options) { throw new UnsupportedOperationException("host stand-in"); }
	public long exportRepositoryBySavedSet(Session session, Repository repository, UserPreference userPreference, SearchCondition[] searchConditions, boolean allConditions, Object arg5, int options, long savedSetId) { throw new UnsupportedOperationException("host stand-in"); }
	public CodeSetDetail getCodeSetDetailByCode(Session session, long codeSetId, String code) { throw new UnsupportedOperationException("host stand-in"); }
	public CodeSetDetail[] getCodeSetDetailByName(Session session, String codeSetName) { throw new UnsupportedOperationException("host stand-in"); }
	public CodeSetDetail[] getCodeSetDetailOption(Session session, long codeSetId, boolean arg2) { throw new UnsupportedOperationException("host stand-in"); }
	public CodeSet[] getCodeSetList(Session session) { throw new UnsupportedOperationException("host stand-in"); }
	public Group[] getGroupsByUser(Session session, String userName) { throw new UnsupportedOperationException("host stand-in"); }
	public CodeSetDetail[] getHierarchySegment(Session session, String codeSetName, long nodeId) { throw new UnsupportedOperationException("host stand-in"); }
	public ItemHistory[] getItemHistoryList(Session session, Repository repository, long itemId, Object arg3, Object arg4, long arg5, long arg6) { throw new UnsupportedOperationException("host stand-in"); }
	public long[] getItemIdsBySavedSetName(String savedSetName, long repositoryId, Session session) { throw new UnsupportedOperationException("host stand-in"); }
	public ItemState getItemState(Session session, Repository repository, long id, boolean arg3) { throw new UnsupportedOperationException("host stand-in"); }
	public String getJobStatus(Session session, long jobId) { throw new UnsupportedOperationException("host stand-in"); }
	public Language[] getLanguageList(Session session) { throw new UnsupportedOperationException("host stand-in"); }
	public RepositoryLink[] getParentRepositoryLinkList(Session session, Repository rep) { throw new UnsupportedOperationException("host stand-in"); }
	public PubContext getPubContextByName(Session session, String publicationContextName) { throw new UnsupportedOperationException("host stand-in"); }
	public PubContext[] getPubContextListForRepository(Session session, long repositoryId) { throw new UnsupportedOperationException("host stand-in"); }
	public Attribute[] getRepositoryAttributeList(Session session, Repository repository) { throw new UnsupportedOperationException("host stand-in"); }
	public Repository getRepositoryById(Session session, long repositoryId) { throw new UnsupportedOperationException("host stand-in"); }
	public Repository getRepositoryByName(Session session, String repositoryName, boolean arg2) { throw new UnsupportedOperationException("host stand-in"); }
	public SavedSet getSavedSet(Session session, long id) { throw new UnsupportedOperationException("host stand-in"); }
	public SavedSet[] getSavedSetList(Session session, Repository repository) { throw new UnsupportedOperationException("host stand-in"); }
	public TextSearchConfig[] getTextSearchConfigList(Session session, Repository repository) { throw new UnsupportedOperationException("host stand-in"); }
	public User[] getUserList(Session session) { throw new UnsupportedOperationException("host stand-in"); }
	public UserPreference getUserPreferenceByName(Session session, Repository repository, String userPreferenceName) { throw new UnsupportedOperationException("host stand-in"); }
	public User[] getUsersByGroup(Session session, String groupName) { throw new UnsupportedOperationException("host stand-in"); }
	public RepositoryViewMapping[] getViewMappingList(Session session, Repository repository, boolean arg2) { throw new UnsupportedOperationException("host stand-in"); }
	public long importLink(Session session, Repository parentRep, Repository childRep, String fileName, String fileDelimiter, String fileTextQualifier, int fileStartRow, int fileStopRow, int linkId, String parentCols, String childCols) { throw new UnsupportedOperationException("host stand-in"); }
	public Session loginByGID(String userName, String gid, String sourceApplication, boolean arg3, Object arg4) { throw new UnsupportedOperationException("host stand-in"); }
	public void logout(Session session) { throw new UnsupportedOperationException("host stand-in"); }
	public long promoteToProduction(Session session, String params) { throw new UnsupportedOperationException("host stand-in"); }
	public String publish(Session session, String publishName, String publishInputFQName, String publishSpec, String publishSchedule) { throw new UnsupportedOperationException("host stand-in"); }
	public void removeItemsFromSavedSet(Session session, SavedSet savedSet, long[] itemIds) { throw new UnsupportedOperationException("host stand-in"); }
	public String removeManualLinkRelationshipItems(Session session, Repository repository1, long arg2, String linkName, boolean isParent, KeyValuePair[] kvp) { throw new UnsupportedOperationException("host stand-in"); }
	public String searchItem(Session session, Repository repository, SearchCondition[] searchConditions, SortCondition[] sortConditions, boolean andAll, String[] systemProjectionList, long start, long end) { throw new UnsupportedOperationException("host stand-in"); }
	public String searchItemWithLinkRelationshipPub(Session session, Repository repository, SearchCondition[] searchList, Object arg3, boolean arg4, long arg5, long arg6) { throw new UnsupportedOperationException("host stand-in"); }
	public long snapshotSavedSet(Session session, long repositoryId, String savedSetName) { throw new UnsupportedOperationException("host stand-in"); }
	public long syncIn(Session session, String options) { throw new UnsupportedOperationException("host stand-in"); }
	public void updateCodeSetDetail(Session session, long codeSetId, String code, CodeSetDetail detail) { throw new UnsupportedOperationException("host stand-in"); }
	public void updateItemTriggerOption(Session session, Repository repository, long itemId, KeyValuePair[] kvp, boolean trigger) { throw new UnsupportedOperationException("host stand-in"); }
	public long updateItemsBySavedSet(Session session, Repository repository, SavedSet savedSet, KeyValuePair[] kvp, SearchCondition[] searchConditions, boolean arg5, boolean trigger) { throw new UnsupportedOperationException("host stand-in"); }
	public long updateItemsTriggerOption(Session session, Repository repository, KeyValuePair[] kvp, SearchCondition[] searchConditions, boolean arg4, boolean trigger) { throw new UnsupportedOperationException("host stand-in"); }
	public long validate(Session session, String validateParams) { throw new UnsupportedOperationException("host stand-in"); }
}
