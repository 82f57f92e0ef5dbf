// Stand-in for the host product's class of this name: only the members the services code uses.
// Plain SQL over the epim database (stubs.HostDb). The host's jobs run at once and leave a finished B_JOB row.
package com.mitevan.epim.webservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import stubs.HostDb;

public class EJBServer {
	private static final String DB = "epim";
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=", "LIKE", "NOT LIKE");

	public Session loginByGID(String userName, String gid, String sourceApplication, boolean arg3, Object arg4) {
		Object userId = HostDb.value(DB, "select USER_ID from B_USER where LOGIN = ?", userName);
		if (userId == null) throw new IllegalArgumentException("Unknown user: " + userName);
		Session session = new Session();
		session.setSessionId(UUID.randomUUID().toString());
		session.setUserId(num(userId));
		return session;
	}

	// The stand-in keeps neither sessions nor caches.
	public void logout(Session session) {}
	public void clearDataCache(Session session, String arg1, int dynAssocId) {
		HostDb.update("epim", "update B_SERVER_PROPERTY set PROPERTY_VALUE = to_char(now(), 'YYYY-MM-DD HH24:MI:SS') where PROPERTY_KEY = 'WebServerDataCacheCleanTimestamp'");
	}

	// ---- repositories and attributes

	public Repository getRepositoryByName(Session session, String repositoryName, boolean arg2) { return repository("NAME = ?", repositoryName); }
	public Repository getRepositoryById(Session session, long repositoryId) { return repository("MASTER_REPOSITORY_ID = ?", repositoryId); }

	private static Repository repository(String where, Object arg) {
		for (Map<String, Object> row : rows("select * from B_MASTER_REPOSITORY where " + where, arg)) {
			Repository r = new Repository();
			r.setRepositoryId(num(row.get("master_repository_id")));
			r.setName(str(row.get("name")));
			r.setDataPoolUserName(str(row.get("tab_name")));
			return r;
		}
		return null;
	}

	public Attribute[] getRepositoryAttributeList(Session session, Repository repository) {
		List<Map<String, Object>> props = rows("select pv.OBJECT_ID, p.PROPERTY_NAME, pv.PROPERTY_VALUE from B_PROPERTY p join B_PROPERTY_VALUE pv on pv.PROPERTY_ID = p.PROPERTY_ID"
				+ " join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = p.OBJECT_ID where p.OBJECT_TYPE = 'Bprofile' and mr.MASTER_REPOSITORY_ID = ?", repository.getRepositoryId());
		List<String> columns = values(rows("select column_name from information_schema.columns where table_name = ?", repository.getName()), "column_name");
		List<Attribute> list = new ArrayList<>();
		for (Map<String, Object> a : attributes(repository.getRepositoryId())) {
			Attribute at = new Attribute();
			at.setName(name(a));
			at.setSystemName("F_" + a.get("format_attr_id"));
			at.setDataType(str(a.get("data_type")));
			at.setRestrictedName(str(a.get("restricted_name")));
			at.setPkeySeqNum(a.get("pkey_seq_num") == null ? null : num(a.get("pkey_seq_num")));
			at.setStaticInd(a.get("static_ind") == null ? null : num(a.get("static_ind")));
			at.setRepeatableIndicator(num(a.get("repeatable_ind")) == 1);
			at.setSeparator(str(a.get("repeat_separator")));
			at.setSnapshotIndicator(columns.contains(name(a)));
			at.setPropertyArray(props.stream().filter(p -> p.get("object_id").equals(a.get("format_attr_id"))).map(p -> {
				Property property = new Property();
				property.setPropertyName(str(p.get("property_name")));
				property.setPropertyValue(str(p.get("property_value")));
				return property;
			}).toArray(Property[]::new));
			list.add(at);
		}
		return list.toArray(new Attribute[0]);
	}

	// ---- items: a row of B_MASTER_REPOSITORY_ITEM and a row of the repository's table

	public String searchItem(Session session, Repository repository, SearchCondition[] searchConditions, SortCondition[] sortConditions, boolean andAll, String[] systemProjectionList, long start, long end) {
		List<Map<String, Object>> attrs = attributes(repository.getRepositoryId());
		List<String> projection = systemProjectionList == null ? null : Arrays.asList(systemProjectionList);
		StringBuilder xml = new StringBuilder("<searchResult>");
		List<Map<String, Object>> found = items(repository, searchConditions, sortConditions, andAll, null, start, end);
		// the item's times as the host's search gives them with its itemId
		Map<Object, Map<String, Object>> times = new LinkedHashMap<>();
		for (Map<String, Object> i : rows("select ITEM_ID, cast(CREATION_DATETIME as text) as \"creationDatetime\", cast(ATTR_LAST_UPDATE_DATETIME as text) as \"attrLastUpdateDatetime\""
				+ " from B_MASTER_REPOSITORY_ITEM where cast(ITEM_ID as text) = any(string_to_array(?, ','))", found.stream().map(r -> String.valueOf(id(r))).collect(Collectors.joining(","))))
			times.put(num(i.remove("item_id")), i);
		for (Map<String, Object> row : found) {
			xml.append("<item><itemId>").append(id(row)).append("</itemId>");
			times.getOrDefault(id(row), Map.of()).forEach((k, v) -> { if (v != null) xml.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>'); });
			for (Map<String, Object> a : attrs) {
				String systemName = "F_" + a.get("format_attr_id");
				if (row.get(name(a)) != null && (projection == null || projection.contains(systemName) || projection.contains(name(a))))
					xml.append("<attr name=\"").append(systemName).append("\" value=\"").append(esc(row.get(name(a)))).append("\"/>");
			}
			xml.append("</item>");
		}
		return xml.append("</searchResult>").toString();
	}

	public long createItem(Session session, Repository repository, KeyValuePair[] kvp) {
		long itemId = HostDb.saveItem(repository.getRepositoryId(), 0, Map.of());
		write(repository, itemId, kvp);
		return itemId;
	}

	public void updateItemTriggerOption(Session session, Repository repository, long itemId, KeyValuePair[] kvp, boolean trigger) { write(repository, itemId, kvp); }

	public long updateItemsTriggerOption(Session session, Repository repository, KeyValuePair[] kvp, SearchCondition[] searchConditions, boolean arg4, boolean trigger) {
		return updateItems(repository, kvp, searchConditions, arg4, null);
	}

	public long updateItemsBySavedSet(Session session, Repository repository, SavedSet savedSet, KeyValuePair[] kvp, SearchCondition[] searchConditions, boolean arg5, boolean trigger) {
		return updateItems(repository, kvp, searchConditions, arg5, savedSet);
	}

	private long updateItems(Repository repository, KeyValuePair[] kvp, SearchCondition[] searchConditions, boolean andAll, SavedSet savedSet) {
		return job("update", j -> {
			for (Map<String, Object> row : items(repository, searchConditions, null, andAll, savedSet == null ? null : savedSetId(savedSet, repository), 0, 0)) {
				write(repository, id(row), kvp);
				j.total = ++j.updates;
			}
			j.processed = j.updates;
		});
	}

	public void deleteItem(Session session, Repository repository, long itemId) {
		update("delete from " + q(repository.getName()) + " where \"InternalRecordId\" = ?", itemId);
		update("delete from B_SAVED_SET_ITEM where ITEM_ID = ?", itemId);
		update("delete from B_MASTER_REPOSITORY_ITEM where ITEM_ID = ?", itemId);
	}

	public long deleteItems(Session session, Repository arg1, SavedSet ss, SearchCondition[] searchConditions, boolean arg4, boolean triggerOption) {
		return job("delete", j -> {
			for (Map<String, Object> row : items(arg1, searchConditions, null, arg4, ss == null ? null : savedSetId(ss, arg1), 0, 0)) {
				deleteItem(null, arg1, id(row));
				j.total = ++j.processed;
			}
		});
	}

	public void deleteAllRepositoryData(Session session, Repository repository) {
		update("delete from " + q(repository.getName()));
		update("delete from B_SAVED_SET_ITEM where ITEM_ID in (select ITEM_ID from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID = ?)", repository.getRepositoryId());
		update("delete from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID = ?", repository.getRepositoryId());
	}

	public ItemState getItemState(Session session, Repository repository, long id, boolean arg3) {
		List<Map<String, Object>> attrs = attributes(repository.getRepositoryId());
		Map<Map<String, Object>, String> errors = errors(attrs, item(repository, id));
		StringBuilder log = new StringBuilder("<validationLog>");
		errors.forEach((a, error) -> log.append("<F_").append(a.get("format_attr_id")).append('>').append(esc(error)).append("</F_").append(a.get("format_attr_id")).append('>'));
		update("update B_MASTER_REPOSITORY_ITEM set HAS_ERROR_IND = ? where ITEM_ID = ?", errors.isEmpty() ? 0 : 1, id);
		ItemState state = new ItemState();
		state.setErrorFound(!errors.isEmpty());
		state.setValidationLog(log.append("</validationLog>").toString());
		return state;
	}

	public ItemHistory[] getItemHistoryList(Session session, Repository repository, long itemId, Object arg3, Object arg4, long arg5, long arg6) {
		return rows("select REPOSITORY_ITEM_HISTORY_ID from B_REPOSITORY_ITEM_HISTORY where ITEM_ID = ? order by REPOSITORY_ITEM_HISTORY_ID desc", itemId).stream().map(row -> {
			ItemHistory history = new ItemHistory();
			history.setHistoryId(num(row.get("repository_item_history_id")));
			return history;
		}).toArray(ItemHistory[]::new);
	}

	// ---- saved sets

	public long createSavedSet(Session session, SavedSet savedSet) {
		return num(HostDb.value(DB, "insert into B_SAVED_SET (NAME, MASTER_REPOSITORY_ID, SHARED_IND, USER_ID) values (?, ?, ?, ?) returning SAVED_SET_ID",
				savedSet.getName(), savedSet.getMasterRepositoryId(), savedSet.getSharedInd(), savedSet.getUserId()));
	}

	public SavedSet getSavedSet(Session session, long id) {
		SavedSet[] sets = savedSets("SAVED_SET_ID = ?", id);
		return sets.length == 0 ? null : sets[0];
	}

	public SavedSet[] getSavedSetList(Session session, Repository repository) { return savedSets("MASTER_REPOSITORY_ID = ?", repository.getRepositoryId()); }

	private static SavedSet[] savedSets(String where, Object arg) {
		return rows("select * from B_SAVED_SET where " + where + " order by NAME", arg).stream().map(row -> {
			SavedSet s = new SavedSet();
			s.setSavedSetId(num(row.get("saved_set_id")));
			s.setName(str(row.get("name")));
			s.setMasterRepositoryId(num(row.get("master_repository_id")));
			s.setSharedInd(num(row.get("shared_ind")));
			s.setUserId(row.get("user_id") == null ? null : num(row.get("user_id")));
			return s;
		}).toArray(SavedSet[]::new);
	}

	public void deleteSavedSet(Session session, SavedSet savedSet) {
		update("delete from B_SAVED_SET_ITEM where SAVED_SET_ID = ?", savedSet.getSavedSetId());
		update("delete from B_SAVED_SET where SAVED_SET_ID = ?", savedSet.getSavedSetId());
	}

	public void addItemsToSavedSet(Session session, SavedSet savedSet, long[] itemIds) {
		for (long itemId : itemIds)
			update("insert into B_SAVED_SET_ITEM (SAVED_SET_ID, ITEM_ID) select ?, ? where not exists (select 1 from B_SAVED_SET_ITEM where SAVED_SET_ID = ? and ITEM_ID = ?)",
					savedSet.getSavedSetId(), itemId, savedSet.getSavedSetId(), itemId);
	}

	public void removeItemsFromSavedSet(Session session, SavedSet savedSet, long[] itemIds) {
		for (long itemId : itemIds) update("delete from B_SAVED_SET_ITEM where SAVED_SET_ID = ? and ITEM_ID = ?", savedSet.getSavedSetId(), itemId);
	}

	public long[] getItemIdsBySavedSetName(String savedSetName, long repositoryId, Session session) {
		return rows("select si.ITEM_ID from B_SAVED_SET_ITEM si join B_SAVED_SET s on s.SAVED_SET_ID = si.SAVED_SET_ID where s.NAME = ? and s.MASTER_REPOSITORY_ID = ? order by si.ITEM_ID",
				savedSetName, repositoryId).stream().mapToLong(row -> num(row.get("item_id"))).toArray();
	}

	public long snapshotSavedSet(Session session, long repositoryId, String savedSetName) {
		return job("snapshot", j -> {
			Repository r = getRepositoryById(null, repositoryId);
			for (Map<String, Object> row : items(r, null, null, true, savedSetId(savedSetName, r), 0, 0)) {
				history(r, id(row));
				j.total = ++j.processed;
			}
		});
	}

	// ---- code sets

	public CodeSet[] getCodeSetList(Session session) {
		return rows("select CODE_SET_ID, NAME from B_CODE_SET order by NAME").stream().map(row -> {
			CodeSet c = new CodeSet();
			c.setCodeSetId(num(row.get("code_set_id")));
			c.setName(str(row.get("name")));
			return c;
		}).toArray(CodeSet[]::new);
	}

	public CodeSetDetail[] getCodeSetDetailByName(Session session, String codeSetName) { return details(false, "cs.NAME = ?", codeSetName); }
	public CodeSetDetail[] getCodeSetDetailOption(Session session, long codeSetId, boolean arg2) { return details(true, "d.CODE_SET_ID = ?", codeSetId); }

	public CodeSetDetail getCodeSetDetailByCode(Session session, long codeSetId, String code) {
		CodeSetDetail[] details = details(true, "d.CODE_SET_ID = ? and d.CODE = ?", codeSetId, code);
		return details.length == 0 ? null : details[0];
	}

	// the nodes right below the node (a CODE_SET_DETAIL_ID; another number gives the top nodes)
	public CodeSetDetail[] getHierarchySegment(Session session, String codeSetName, long nodeId) {
		return details(false, "cs.NAME = ? and coalesce(d.PARENT_CODE, '') = coalesce((select n.CODE from B_CODE_SET_DETAIL n where n.CODE_SET_DETAIL_ID = ?), '')", codeSetName, nodeId);
	}

	private static CodeSetDetail[] details(boolean options, String where, Object... args) {
		return rows("select d.* from B_CODE_SET_DETAIL d join B_CODE_SET cs on cs.CODE_SET_ID = d.CODE_SET_ID where " + where + " order by d.SEQUENCE_NUM, d.CODE", args).stream().map(row -> {
			CodeSetDetail d = new CodeSetDetail();
			d.setCode(str(row.get("code")));
			d.setDescription(str(row.get("description")));
			d.setParentCode(str(row.get("parent_code")));
			d.setSequenceNum(num(row.get("sequence_num")));
			d.setNavElementInd(num(row.get("navigation_element_ind")));
			if (options)
				d.setPropertyArray(rows("select p.PROPERTY_NAME, pv.PROPERTY_VALUE from B_PROPERTY p join B_PROPERTY_VALUE pv on pv.PROPERTY_ID = p.PROPERTY_ID and pv.OBJECT_ID = p.OBJECT_ID"
						+ " where p.OBJECT_TYPE = 'BcodeSetDetail' and p.OBJECT_ID = ? order by p.PROPERTY_ID", row.get("code_set_detail_id")).stream()
						.map(p -> new KeyValuePair(str(p.get("property_name")), str(p.get("property_value")))).toArray(KeyValuePair[]::new));
			return d;
		}).toArray(CodeSetDetail[]::new);
	}

	public void createCodeSetDetail(Session session, long codeSetId, CodeSetDetail detail) {
		properties(HostDb.value(DB, "insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE, DESCRIPTION, PARENT_CODE, SEQUENCE_NUM, NAVIGATION_ELEMENT_IND) values (?, ?, ?, ?, ?, ?) returning CODE_SET_DETAIL_ID",
				codeSetId, detail.getCode(), detail.getDescription(), detail.getParentCode(), detail.getSequenceNum(), detail.getNavElementInd()), detail.getPropertyArray());
	}

	public void updateCodeSetDetail(Session session, long codeSetId, String code, CodeSetDetail detail) {
		update("update B_CODE_SET_DETAIL set DESCRIPTION = ?, PARENT_CODE = ?, SEQUENCE_NUM = ?, NAVIGATION_ELEMENT_IND = ? where CODE_SET_ID = ? and CODE = ?",
				detail.getDescription(), detail.getParentCode(), detail.getSequenceNum(), detail.getNavElementInd(), codeSetId, code);
		if (detail.getPropertyArray() != null)
			properties(HostDb.value(DB, "select CODE_SET_DETAIL_ID from B_CODE_SET_DETAIL where CODE_SET_ID = ? and CODE = ?", codeSetId, code), detail.getPropertyArray());
	}

	public void deleteCodeSetDetail(Session session, long codeSetId, String code) {
		properties(HostDb.value(DB, "select CODE_SET_DETAIL_ID from B_CODE_SET_DETAIL where CODE_SET_ID = ? and CODE = ?", codeSetId, code), null);
		update("delete from B_CODE_SET_DETAIL where CODE_SET_ID = ? and CODE = ?", codeSetId, code);
	}

	// replaces the options of a code set detail
	private static void properties(Object detailId, KeyValuePair[] properties) {
		update("delete from B_PROPERTY_VALUE where PROPERTY_ID in (select PROPERTY_ID from B_PROPERTY where OBJECT_TYPE = 'BcodeSetDetail' and OBJECT_ID = ?)", detailId);
		update("delete from B_PROPERTY where OBJECT_TYPE = 'BcodeSetDetail' and OBJECT_ID = ?", detailId);
		for (KeyValuePair p : properties == null ? new KeyValuePair[0] : properties)
			update("with p as (insert into B_PROPERTY (OBJECT_ID, OBJECT_TYPE, PROPERTY_NAME) values (?, 'BcodeSetDetail', ?) returning PROPERTY_ID, OBJECT_ID)"
					+ " insert into B_PROPERTY_VALUE (PROPERTY_ID, OBJECT_ID, PROPERTY_VALUE) select PROPERTY_ID, OBJECT_ID, ? from p", detailId, p.getKey(), p.getValue());
	}

	// ---- users, groups, languages, publication contexts, preferences, views, links

	public User[] getUserList(Session session) { return users("select * from B_USER order by LOGIN"); }

	public User[] getUsersByGroup(Session session, String groupName) {
		return users("select u.* from B_USER u join B_GROUP_USER gu on gu.USER_ID = u.USER_ID join B_GROUP g on g.GROUP_ID = gu.GROUP_ID where g.NAME = ? order by u.LOGIN", groupName);
	}

	private static User[] users(String sql, Object... args) {
		return rows(sql, args).stream().map(row -> {
			User u = new User();
			u.setUserId(num(row.get("user_id")));
			u.setLogin(str(row.get("login")));
			u.setFirstName(str(row.get("first_name")));
			u.setLastName(str(row.get("last_name")));
			return u;
		}).toArray(User[]::new);
	}

	public Group[] getGroupsByUser(Session session, String userName) {
		return rows("select g.NAME from B_GROUP g join B_GROUP_USER gu on gu.GROUP_ID = g.GROUP_ID join B_USER u on u.USER_ID = gu.USER_ID where u.LOGIN = ? order by g.NAME", userName).stream().map(row -> {
			Group g = new Group();
			g.setName(str(row.get("name")));
			return g;
		}).toArray(Group[]::new);
	}

	public Language[] getLanguageList(Session session) {
		return rows("select * from B_LANGUAGE order by SEQUENCE_NUM, EXTENSION").stream().map(row -> {
			Language l = new Language();
			l.setLanguageId(num(row.get("language_id")));
			l.setExtension(str(row.get("extension")));
			l.setName(str(row.get("name")));
			return l;
		}).toArray(Language[]::new);
	}

	public PubContext getPubContextByName(Session session, String publicationContextName) {
		PubContext[] contexts = pubContexts("select PUB_CONTEXT_ID, NAME from B_PUB_CONTEXT where NAME = ?", publicationContextName);
		return contexts.length == 0 ? null : contexts[0];
	}

	// the publication contexts that publish attributes of the repository
	public PubContext[] getPubContextListForRepository(Session session, long repositoryId) {
		return pubContexts("select distinct pc.PUB_CONTEXT_ID, pc.NAME from B_PUB_CONTEXT pc join B_PUB_CONTEXT_MAP_REP pcm on pcm.PUB_CONTEXT_ID = pc.PUB_CONTEXT_ID"
				+ " join B_PUB_XML_ATTR pxa on pxa.PUB_CONTEXT_MAP_REP_ID = pcm.PUB_CONTEXT_MAP_REP_ID join B_FORMAT_ATTR fa on fa.FORMAT_ATTR_ID = pxa.FORMAT_ATTR_ID"
				+ " join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = fa.PROFILE_ID where mr.MASTER_REPOSITORY_ID = ? order by pc.NAME", repositoryId);
	}

	private static PubContext[] pubContexts(String sql, Object arg) {
		return rows(sql, arg).stream().map(row -> {
			PubContext p = new PubContext();
			p.setPubContextId(num(row.get("pub_context_id")));
			p.setName(str(row.get("name")));
			return p;
		}).toArray(PubContext[]::new);
	}

	public UserPreference getUserPreferenceByName(Session session, Repository repository, String userPreferenceName) {
		Object id = HostDb.value(DB, "select USER_PREFERENCE_ID from B_USER_PREFERENCE where MASTER_REPOSITORY_ID = ? and NAME = ?", repository.getRepositoryId(), userPreferenceName);
		if (id == null) return null;
		UserPreference preference = new UserPreference();
		preference.setUserPreferenceId(num(id));
		return preference;
	}

	public TextSearchConfig[] getTextSearchConfigList(Session session, Repository repository) {
		return rows("select NAME from B_TEXT_SEARCH_CONFIG where MASTER_REPOSITORY_ID = ? order by NAME", repository.getRepositoryId()).stream().map(row -> {
			TextSearchConfig t = new TextSearchConfig();
			t.setConfigName(str(row.get("name")));
			return t;
		}).toArray(TextSearchConfig[]::new);
	}

	public RepositoryViewMapping[] getViewMappingList(Session session, Repository repository, boolean arg2) {
		return rows("select VIEW_ID, NAME from B_VIEW_MAPPING where MASTER_REPOSITORY_ID = ? order by NAME", repository.getRepositoryId()).stream().map(row -> {
			RepositoryViewMapping m = new RepositoryViewMapping();
			m.setViewId(num(row.get("view_id")));
			m.setName(str(row.get("name")));
			return m;
		}).toArray(RepositoryViewMapping[]::new);
	}

	public RepositoryLink[] getParentRepositoryLinkList(Session session, Repository rep) {
		return rows("select LINK_RELATIONSHIP_ID, NAME from B_LINK_RELATIONSHIP where PARENT_REPOSITORY_ID = ? order by NAME", rep.getRepositoryId()).stream().map(row -> {
			RepositoryLink l = new RepositoryLink();
			l.setLinkId(num(row.get("link_relationship_id")));
			l.setName(str(row.get("name")));
			return l;
		}).toArray(RepositoryLink[]::new);
	}

	// kvp: the linked item id and its sequence number
	public String addManualLinkRelationshipItems(Session session, Repository repository1, long parentItemId, String linkName, boolean isParent, KeyValuePair[] kvp) {
		int links = 0;
		for (KeyValuePair p : kvp)
			links += update("insert into B_LINK_ITEM (LINK_RELATIONSHIP_ID, PARENT_ITEM_ID, CHILD_ITEM_ID, SEQUENCE_NUM) values (?, ?, ?, ?)", linkId(linkName),
					isParent ? parentItemId : Long.parseLong(p.getKey()), isParent ? Long.parseLong(p.getKey()) : parentItemId, Long.parseLong(p.getValue()));
		return links + " links added";
	}

	public String removeManualLinkRelationshipItems(Session session, Repository repository1, long arg2, String linkName, boolean isParent, KeyValuePair[] kvp) {
		int links = 0;
		for (KeyValuePair p : kvp)
			links += update("delete from B_LINK_ITEM where LINK_RELATIONSHIP_ID = ? and PARENT_ITEM_ID = ? and CHILD_ITEM_ID = ?", linkId(linkName),
					isParent ? arg2 : Long.parseLong(p.getKey()), isParent ? Long.parseLong(p.getKey()) : arg2);
		return links + " links removed";
	}

	private static long linkId(String linkName) {
		Object id = HostDb.value(DB, "select LINK_RELATIONSHIP_ID from B_LINK_RELATIONSHIP where NAME = ?", linkName);
		if (id == null) throw new IllegalArgumentException("Unknown link relationship: " + linkName);
		return num(id);
	}

	// searchList: ITEM_ID IN (the parent items) and LINKED_REPOSITORY_ID IN (the repositories of the linked items)
	public String searchItemWithLinkRelationshipPub(Session session, Repository repository, SearchCondition[] searchList, Object arg3, boolean arg4, long arg5, long arg6) {
		Map<String, String> conditions = Arrays.stream(searchList).collect(Collectors.toMap(c -> c.getAttributeName().toUpperCase(), SearchCondition::getValue));
		StringBuilder xml = new StringBuilder("<searchResult>");
		for (String itemId : conditions.get("ITEM_ID").split(",")) {
			xml.append("<item><itemId>").append(itemId.trim()).append("</itemId><linkRelationshipList><linkRelationship><linkedItemList>");
			for (Map<String, Object> row : rows("select l.CHILD_ITEM_ID from B_LINK_ITEM l join B_MASTER_REPOSITORY_ITEM i on i.ITEM_ID = l.CHILD_ITEM_ID"
					+ " where l.PARENT_ITEM_ID = ? and cast(i.REPOSITORY_ID as text) = any(string_to_array(?, ',')) order by l.SEQUENCE_NUM", Long.parseLong(itemId.trim()), conditions.get("LINKED_REPOSITORY_ID")))
				xml.append("<linkedItem><linkedItemId>").append(row.get("child_item_id")).append("</linkedItemId></linkedItem>");
			xml.append("</linkedItemList></linkRelationship></linkRelationshipList></item>");
		}
		return xml.append("</searchResult>").toString();
	}

	// each line of the file (a header line first) links the parent item whose key is in parentCols to the child item whose key is in childCols
	public long importLink(Session session, Repository parentRep, Repository childRep, String fileName, String fileDelimiter, String fileTextQualifier, int fileStartRow, int fileStopRow, int linkId, String parentCols, String childCols) {
		return job("importLink", j -> {
			List<String> lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
			List<String> header = split(lines.get(0), fileDelimiter.charAt(0));
			for (int i = Math.max(fileStartRow, 2) - 1; i < Math.min(fileStopRow, lines.size()); i++) {
				List<String> values = split(lines.get(i), fileDelimiter.charAt(0));
				j.total++;
				Map<String, Object> parent = byKey(parentRep, parentCols, header, values), child = byKey(childRep, childCols, header, values);
				if (parent == null || child == null) {
					j.log.append("Line ").append(i + 1).append(": item not found\n");
					j.errors++;
					continue;
				}
				update("insert into B_LINK_ITEM (LINK_RELATIONSHIP_ID, PARENT_ITEM_ID, CHILD_ITEM_ID) values (?, ?, ?)", linkId, id(parent), id(child));
				j.inserts = ++j.processed;
			}
		});
	}

	private Map<String, Object> byKey(Repository r, String cols, List<String> header, List<String> values) {
		Map<String, Object> key = new LinkedHashMap<>();
		List<String> columns = Arrays.asList(cols.split(","));
		List<Map<String, Object>> keys = attributes(r.getRepositoryId()).stream().filter(a -> num(a.get("pkey_seq_num")) > 0).collect(Collectors.toList());
		for (int k = 0; k < keys.size() && k < columns.size(); k++) key.put(name(keys.get(k)), values.get(header.indexOf(columns.get(k).trim())));
		return find(r, key);
	}

	// ---- the host's jobs

	public String getJobStatus(Session session, long jobId) {
		List<Map<String, Object>> jobs = rows("select *, NUM_INSERTS + NUM_UPDATES as ITEM_UPDATES from B_JOB where JOB_ID = ?", jobId);
		if (jobs.isEmpty()) throw new IllegalArgumentException("Unknown job: " + jobId);
		String[][] keys = {{"status", "status"}, {"jobDate", "job_date"}, {"logfile", "log_file"}, {"filename", "file_name"}, {"totalItems", "total_items"},
				{"processingCount", "processing_count"}, {"numInserts", "num_inserts"}, {"numUpdates", "num_updates"}, {"numErrors", "num_errors"},
				{"numItemErrors", "num_errors"}, {"numItemUpdates", "item_updates"}};
		StringBuilder xml = new StringBuilder("<jobStatus><StatusMessage>");
		for (String[] k : keys)
			if (jobs.get(0).get(k[1]) != null) xml.append('<').append(k[0]).append('>').append(esc(jobs.get(0).get(k[1]))).append("</").append(k[0]).append('>');
		return xml.append("</StatusMessage></jobStatus>").toString();
	}

	public long exportRepository(Session session, Repository repository, UserPreference userPreference, SearchCondition[] searchConditions, boolean allConditions, Object arg5, int options) {
		return export(repository.getRepositoryId(), searchConditions, allConditions, null, "\t");
	}

	public long exportRepositoryBySavedSet(Session session, Repository repository, UserPreference userPreference, SearchCondition[] searchConditions, boolean allConditions, Object arg5, int options, long savedSetId) {
		return export(repository.getRepositoryId(), searchConditions, allConditions, savedSetId, "\t");
	}

	// parameters: ExportHelper.toXml(); outputFormat 1 is comma-delimited, the others tab-delimited
	public long export(Session session, String parameters) {
		JSONObject o = XML.toJSONObject(parameters, true).getJSONObject("ExportHelper");
		return export(o.getLong("repositoryId"), null, true, o.has("savedSetId") ? o.getLong("savedSetId") : null, o.optString("outputFormat").equals("1") ? "," : "\t");
	}

	private long export(long repositoryId, SearchCondition[] searchConditions, boolean allConditions, Long savedSetId, String delimiter) {
		return job("export", j -> {
			Repository r = getRepositoryById(null, repositoryId);
			List<String> columns = values(attributes(repositoryId), "name");
			writeItems("export.output.path", j, r.getName() + "_" + j.id + (delimiter.equals(",") ? ".csv" : ".txt"), columns, items(r, searchConditions, null, allConditions, savedSetId, 0, 0), delimiter);
		});
	}

	// publishSpec: PublishHelper.toXml() or the services' publicationSpecification; the columns are the publication context's attributes
	public String publish(Session session, String publishName, String publishInputFQName, String publishSpec, String publishSchedule) {
		JSONObject spec = XML.toJSONObject(publishSpec, true);
		long jobId = job("publish", j -> {
			List<Object> context = collect(spec, "pubContextId", new ArrayList<>());
			collect(spec, "publicationContextId", context);
			List<Map<String, Object>> columns = rows("select fa.NAME, mr.MASTER_REPOSITORY_ID from B_PUB_CONTEXT_MAP_REP pcm join B_PUB_XML_ATTR pxa on pxa.PUB_CONTEXT_MAP_REP_ID = pcm.PUB_CONTEXT_MAP_REP_ID"
					+ " join B_FORMAT_ATTR fa on fa.FORMAT_ATTR_ID = pxa.FORMAT_ATTR_ID join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = fa.PROFILE_ID where pcm.PUB_CONTEXT_ID = ? order by pxa.COLUMN_POSITION",
					Long.parseLong(context.get(0).toString()));
			Repository r = getRepositoryById(null, num(columns.get(0).get("master_repository_id")));
			List<Object> sets = collect(spec, "savedSetIdList", new ArrayList<>());
			for (Object s : collect(spec, "savedSet", new ArrayList<>())) sets.add(((JSONObject) s).get("Id"));
			List<Map<String, Object>> items = sets.isEmpty() ? items(r, null, null, true, null, 0, 0) : new ArrayList<>();
			for (Object s : sets) items.addAll(items(r, null, null, true, Long.parseLong(s.toString()), 0, 0));
			writeItems("publish.output.path", j, publishName + "_" + j.id + ".txt", values(columns, "name"), items, "\t");
		});
		return "<publishResponse><job><jobID>" + jobId + "</jobID></job></publishResponse>";
	}

	// options: SyncInHelper.toXml(); the file's header line names the attributes; items are matched on their key attributes
	public long syncIn(Session session, String options) {
		JSONObject o = XML.toJSONObject(options, true).getJSONObject("SyncInHelper");
		return job("syncIn", j -> {
			Repository r = getRepositoryById(null, o.getLong("repositoryId"));
			List<Map<String, Object>> attrs = attributes(r.getRepositoryId());
			List<String> lines = Files.readAllLines(Paths.get(o.getString("filename")), StandardCharsets.UTF_8);
			char delimiter = lines.get(0).indexOf('\t') >= 0 ? '\t' : ',';
			List<String> header = split(lines.get(0), delimiter);
			List<Long> ids = new ArrayList<>();
			for (String line : lines.subList(1, lines.size())) {
				if (line.trim().isEmpty()) continue;
				List<String> values = split(line, delimiter);
				Map<String, Object> item = new LinkedHashMap<>();
				for (int c = 0; c < header.size() && c < values.size(); c++) item.put(header.get(c), values.get(c));
				j.total++;
				try {
					ids.add(upsert(r, attrs, item, j));
					j.processed++;
				} catch (RuntimeException e) {
					j.log.append("Line ").append(j.total + 1).append(": ").append(e.getMessage()).append('\n');
					j.errors++;
				}
			}
			if (Boolean.parseBoolean(o.optString("saveAsSet")) && !o.optString("savedSetName").isEmpty()) {
				SavedSet set = new SavedSet();
				set.setName(o.getString("savedSetName"));
				set.setMasterRepositoryId(r.getRepositoryId());
				Object existing = HostDb.value(DB, "select SAVED_SET_ID from B_SAVED_SET where NAME = ? and MASTER_REPOSITORY_ID = ?", set.getName(), r.getRepositoryId());
				set.setSavedSetId(existing == null ? createSavedSet(null, set) : num(existing));
				addItemsToSavedSet(null, set, ids.stream().mapToLong(Long::longValue).toArray());
			}
		});
	}

	// validateParams: ValidateHelper.toXml(); marks the items' HAS_ERROR_IND and logs each error as the host's validation log does
	public long validate(Session session, String validateParams) {
		JSONObject o = XML.toJSONObject(validateParams, true).getJSONObject("ValidateHelper");
		return job("validation", j -> {
			Repository r = getRepositoryById(null, o.getLong("repositoryId"));
			List<Map<String, Object>> attrs = attributes(r.getRepositoryId());
			for (Map<String, Object> row : items(r, null, null, true, o.has("savedSetId") ? o.getLong("savedSetId") : null, 0, 0)) {
				Map<Map<String, Object>, String> errors = errors(attrs, row);
				if (!errors.isEmpty()) {
					j.log.append("ERROR: ").append(attrs.stream().filter(a -> num(a.get("pkey_seq_num")) > 0).map(a -> name(a) + "[" + str(row.get(name(a))) + "]").collect(Collectors.joining(" "))).append('\n');
					errors.forEach((a, error) -> j.log.append('\t').append(name(a)).append(": ").append(error).append('\n'));
					j.errors++;
				}
				update("update B_MASTER_REPOSITORY_ITEM set HAS_ERROR_IND = ? where ITEM_ID = ?", errors.isEmpty() ? 0 : 1, id(row));
				j.total = ++j.processed;
			}
			j.log.append("VALIDATION SUMMARY INFO: ").append(j.errors).append(" of ").append(j.total).append(" items with errors\n");
		});
	}

	// params: PromotionHelper.toXml(); copies the saved set's items from the configuration's source to its target repository
	public long promoteToProduction(Session session, String params) {
		JSONObject o = XML.toJSONObject(params, true).getJSONObject("PromotionHelper");
		return job("promote", j -> {
			List<Map<String, Object>> config = rows("select * from B_PROMOTE_CONFIG where NAME = ?", o.optString("promoteConfigName"));
			if (config.isEmpty()) throw new IllegalArgumentException("Unknown promotion configuration: " + o.optString("promoteConfigName"));
			Repository from = getRepositoryById(null, num(config.get(0).get("source_repository_id"))), to = getRepositoryById(null, num(config.get(0).get("target_repository_id")));
			List<Map<String, Object>> fromAttrs = attributes(from.getRepositoryId()), toAttrs = attributes(to.getRepositoryId());
			boolean validOnly = !o.optString("validationTypeInd", "0").equals(String.valueOf(PromotionHelper.PROMOTE_ALL));
			for (Map<String, Object> row : items(from, null, null, true, savedSetId(o.optString("savedSetName"), from), 0, 0)) {
				j.total++;
				if (validOnly && !errors(fromAttrs, row).isEmpty()) {
					j.log.append("Item ").append(id(row)).append(" not promoted: it has validation errors\n");
					j.errors++;
					continue;
				}
				upsert(to, toAttrs, row, j);
				j.processed++;
			}
		});
	}

	private static class Job {
		long id;
		String file;
		StringBuilder log = new StringBuilder();
		int total, processed, inserts, updates, errors;
	}

	private interface Work {
		void run(Job j) throws Exception;
	}

	// runs the job at once; its log goes to <type>.log.path (else <type>.output.path, else custom.log.path) of host.properties
	private static long job(String type, Work work) {
		Job j = new Job();
		j.id = num(HostDb.value(DB, "insert into B_JOB (STATUS, JOB_TYPE) values (1, ?) returning JOB_ID", type));
		int status = 2;
		try {
			work.run(j);
		} catch (Exception e) {
			status = 3;
			j.log.append("Job failed: ").append(e).append('\n');
		}
		String log = type + "_" + j.id + ".log";
		write(HostDb.config(type + ".log.path", HostDb.config(type + ".output.path", HostDb.config("custom.log.path", "."))), log,
				j.log + "Processed " + j.processed + " of " + j.total + " items\n");
		update("update B_JOB set STATUS = ?, FILE_NAME = ?, LOG_FILE = ?, TOTAL_ITEMS = ?, PROCESSING_COUNT = ?, NUM_INSERTS = ?, NUM_UPDATES = ?, NUM_ERRORS = ? where JOB_ID = ?",
				status, j.file, log, j.total, j.processed, j.inserts, j.updates, j.errors, j.id);
		return j.id;
	}

	// ---- helpers

	private static List<Map<String, Object>> rows(String sql, Object... args) { return HostDb.rows(DB, sql, args); }
	private static int update(String sql, Object... args) { return HostDb.update(DB, sql, args); }
	private static long num(Object o) { return o == null ? 0 : ((Number) o).longValue(); }
	private static String str(Object o) { return o == null ? null : o.toString(); }
	private static String name(Map<String, Object> attribute) { return str(attribute.get("name")); }
	private static long id(Map<String, Object> item) { return num(item.get("InternalRecordId")); }
	private static String q(String identifier) { return "\"" + identifier.replace("\"", "\"\"") + "\""; }
	private static String esc(Object o) { return o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
	private static List<String> values(List<Map<String, Object>> rows, String column) { return rows.stream().map(r -> str(r.get(column))).collect(Collectors.toList()); }

	private static List<Map<String, Object>> attributes(long repositoryId) {
		return rows("select fa.* from B_FORMAT_ATTR fa join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = fa.PROFILE_ID where mr.MASTER_REPOSITORY_ID = ? order by fa.SEQUENCE_NUM, fa.FORMAT_ATTR_ID", repositoryId);
	}

	// the column of an attribute given by system name (F_<FORMAT_ATTR_ID>) or name
	private static String column(List<Map<String, Object>> attrs, String attribute) { return q(attributeName(attrs, attribute)); }

	private static String attributeName(List<Map<String, Object>> attrs, String attribute) {
		for (Map<String, Object> a : attrs)
			if (attribute.equals("F_" + a.get("format_attr_id")) || attribute.equalsIgnoreCase(name(a))) return name(a);
		throw new IllegalArgumentException("Unknown attribute: " + attribute);
	}

	// in a search itemId and ITEM_ID stand for "InternalRecordId"
	private static String searchColumn(List<Map<String, Object>> attrs, String attribute) {
		return attribute.equalsIgnoreCase("itemId") || attribute.equalsIgnoreCase("ITEM_ID") ? q("InternalRecordId") : column(attrs, attribute);
	}

	// the rows of the repository's table that meet the conditions (and are in the saved set), from start to end (1-based; end 0: all)
	private static List<Map<String, Object>> items(Repository r, SearchCondition[] conditions, SortCondition[] sort, boolean andAll, Long savedSetId, long start, long end) {
		List<Map<String, Object>> attrs = attributes(r.getRepositoryId());
		List<Object> args = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select t.* from " + q(r.getName()) + " t");
		if (savedSetId != null) {
			sql.append(" join B_SAVED_SET_ITEM si on si.ITEM_ID = t.\"InternalRecordId\" and si.SAVED_SET_ID = ?");
			args.add(savedSetId);
		}
		String glue = " where (";
		for (SearchCondition c : conditions == null ? new SearchCondition[0] : conditions) {
			String op = c.getOperator().trim().toUpperCase(), col = "cast(t." + searchColumn(attrs, c.getAttributeName()) + " as text)", arg = "?";
			if (Boolean.TRUE.equals(c.getCaseInsensitiveSearch())) {
				col = "lower(" + col + ")";
				arg = "lower(?)";
			}
			sql.append(glue).append(col);
			glue = andAll ? " and " : " or ";
			if (op.equals("IS NULL") || op.equals("IS NOT NULL")) {
				sql.append(' ').append(op);
			} else if (op.equals("IN") || op.equals("NOT IN")) {
				String[] values = c.getValue().split(",");
				sql.append(' ').append(op).append(" (").append(String.join(", ", Collections.nCopies(values.length, arg))).append(')');
				for (String v : values) args.add(v.trim());
			} else if (OPERATORS.contains(op)) {
				sql.append(' ').append(op).append(' ').append(arg);
				args.add(c.getValue());
			} else {
				throw new IllegalArgumentException("Unknown operator: " + c.getOperator());
			}
		}
		sql.append(glue.startsWith(" where") ? "" : ")").append(" order by ");
		for (SortCondition s : sort == null ? new SortCondition[0] : sort) sql.append("t.").append(searchColumn(attrs, s.getAttributeName())).append(s.isAscending() ? ", " : " desc, ");
		sql.append("t.\"InternalRecordId\"");
		if (end > 0) sql.append(" offset ").append(Math.max(start, 1) - 1).append(" limit ").append(Math.max(end - Math.max(start, 1) + 1, 0));
		return rows(sql.toString(), args.toArray());
	}

	private static Map<String, Object> item(Repository r, long itemId) {
		List<Map<String, Object>> found = items(r, new SearchCondition[] {new SearchCondition("itemId", "=", String.valueOf(itemId), null, false)}, null, true, null, 0, 0);
		if (found.isEmpty()) throw new IllegalArgumentException("Item " + itemId + " not found in " + r.getName());
		return found.get(0);
	}

	// the first item whose attributes have these values (null: no value)
	private static Map<String, Object> find(Repository r, Map<String, Object> values) {
		if (values.isEmpty()) return null;
		List<SearchCondition> conditions = new ArrayList<>();
		values.forEach((a, v) -> conditions.add(new SearchCondition(a, v == null || v.toString().isEmpty() ? "IS NULL" : "=", str(v), null, false)));
		List<Map<String, Object>> found = items(r, conditions.toArray(new SearchCondition[0]), null, true, null, 1, 1);
		return found.isEmpty() ? null : found.get(0);
	}

	// sets the item's attributes (empty values as null), then its key in B_MASTER_REPOSITORY_ITEM, and keeps its values in the item history
	private static void write(Repository r, long itemId, KeyValuePair[] kvp) {
		List<Map<String, Object>> attrs = attributes(r.getRepositoryId());
		Map<String, String> values = new LinkedHashMap<>();
		for (KeyValuePair p : kvp) {
			values.put(attributeName(attrs, p.getKey()), p.getValue() == null || p.getValue().isEmpty() ? null : p.getValue());
		}
		if (HostDb.saveItem(r.getRepositoryId(), itemId, values) == 0)
			throw new IllegalArgumentException("Item " + itemId + " not found in " + r.getName());
		history(r, itemId);
	}

	private static void history(Repository r, long itemId) {
		update("insert into B_REPOSITORY_ITEM_HISTORY (ITEM_ID, ITEM_VALUES) select \"InternalRecordId\", row_to_json(t)::text from " + q(r.getName()) + " t where \"InternalRecordId\" = ?", itemId);
	}

	// writes the values of the attributes the repository has to the item of the same key, or to a new item
	private long upsert(Repository r, List<Map<String, Object>> attrs, Map<String, Object> values, Job j) {
		List<KeyValuePair> kvp = new ArrayList<>();
		Map<String, Object> key = new LinkedHashMap<>();
		for (Map<String, Object> a : attrs) {
			if (!values.containsKey(name(a))) continue;
			kvp.add(new KeyValuePair(name(a), str(values.get(name(a)))));
			if (num(a.get("pkey_seq_num")) > 0) key.put(name(a), values.get(name(a)));
		}
		Map<String, Object> found = find(r, key);
		if (found == null) {
			j.inserts++;
			return createItem(null, r, kvp.toArray(new KeyValuePair[0]));
		}
		write(r, id(found), kvp.toArray(new KeyValuePair[0]));
		j.updates++;
		return id(found);
	}

	// the host's validation: key attributes need data, values of code set attributes must be codes of the code set
	private static Map<Map<String, Object>, String> errors(List<Map<String, Object>> attrs, Map<String, Object> item) {
		Map<Map<String, Object>, String> errors = new LinkedHashMap<>();
		for (Map<String, Object> a : attrs) {
			String value = str(item.get(name(a)));
			if (value == null && num(a.get("pkey_seq_num")) > 0) errors.put(a, "data is required");
			if (value == null || a.get("code_set_id") == null) continue;
			boolean repeatable = num(a.get("repeatable_ind")) == 1 && a.get("repeat_separator") != null;
			for (String code : repeatable ? value.split(Pattern.quote(str(a.get("repeat_separator")))) : new String[] {value})
				if (HostDb.value(DB, "select 1 from B_CODE_SET_DETAIL where CODE_SET_ID = ? and CODE = ?", a.get("code_set_id"), code) == null)
					errors.put(a, "value '" + code + "' not found in code set list");
		}
		return errors;
	}

	private static long savedSetId(SavedSet savedSet, Repository r) { return savedSet.getSavedSetId() > 0 ? savedSet.getSavedSetId() : savedSetId(savedSet.getName(), r); }

	private static long savedSetId(String name, Repository r) {
		Object id = HostDb.value(DB, "select SAVED_SET_ID from B_SAVED_SET where NAME = ? and MASTER_REPOSITORY_ID = ?", name, r.getRepositoryId());
		if (id == null) throw new IllegalArgumentException("Saved set " + name + " not found in " + r.getName());
		return num(id);
	}

	// the values of the keys anywhere in the JSON (the elements of an array one by one)
	private static List<Object> collect(Object json, String key, List<Object> values) {
		if (json instanceof JSONArray) for (Object o : (JSONArray) json) collect(o, key, values);
		if (!(json instanceof JSONObject)) return values;
		for (String k : ((JSONObject) json).keySet()) {
			Object v = ((JSONObject) json).get(k);
			if (k.equals(key) && v instanceof JSONArray) ((JSONArray) v).forEach(values::add);
			else if (k.equals(key)) values.add(v);
			else collect(v, key, values);
		}
		return values;
	}

	// a delimited file with a header line; values holding the delimiter, quotes or line breaks are quoted
	private static void writeItems(String folderKey, Job j, String fileName, List<String> columns, List<Map<String, Object>> items, String delimiter) {
		StringBuilder out = new StringBuilder(String.join(delimiter, columns)).append('\n');
		for (Map<String, Object> item : items) {
			StringJoiner line = new StringJoiner(delimiter);
			for (String c : columns) {
				String v = item.get(c) == null ? "" : item.get(c).toString();
				line.add(v.contains(delimiter) || v.contains("\"") || v.contains("\n") ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
			}
			out.append(line).append('\n');
		}
		j.total = j.processed = items.size();
		j.file = fileName;
		write(HostDb.config(folderKey, "."), fileName, out.toString());
	}

	private static List<String> split(String line, char delimiter) {
		List<String> values = new ArrayList<>();
		StringBuilder v = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') v.append(line.charAt(i++));
			else if (c == '"') quoted = !quoted;
			else if (c == delimiter && !quoted) {
				values.add(v.toString());
				v.setLength(0);
			} else v.append(c);
		}
		values.add(v.toString());
		return values;
	}

	private static void write(String folder, String fileName, String text) {
		try {
			Files.createDirectories(Paths.get(folder));
			Files.write(Paths.get(folder, fileName), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
