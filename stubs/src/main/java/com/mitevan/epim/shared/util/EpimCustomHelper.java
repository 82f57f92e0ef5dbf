// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.epim.webservice.SearchCondition;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.hibernate.Session;
import stubs.HostDb;

// Repository items: a B_MASTER_REPOSITORY_ITEM row and a row of the repository's table; attributes by system name "F_" + FORMAT_ATTR_ID.
public class EpimCustomHelper {
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=", "LIKE", "NOT LIKE", "IN", "NOT IN", "IS NULL", "IS NOT NULL");

	public static CustomRepositoryItem createItem(MasterRepositoryObject repository, HashMap idValMap, boolean trigger, Bsession bsession) {
		long itemId = HostDb.saveItem(repository.getMasterRepository().getMasterRepositoryId(), 0, Collections.emptyMap());
		CustomRepositoryItem item = item(repository, itemId, bsession);
		item.updateItemDataByFormatAttrHash(idValMap, trigger);
		return item;
	}

	public static Bsession getAdminBsession() { return new Bsession(HostDb.config("admin.login", "system")); }

	public static BcodeSetDetail getCodeSetDetailByCode(String codeSetName, String code, Bsession bsession, Session hibernateSession) {
		List<Map<String, Object>> rows = HostDb.rows("epim", "select d.CODE, d.DESCRIPTION from B_CODE_SET_DETAIL d join B_CODE_SET s on s.CODE_SET_ID = d.CODE_SET_ID"
				+ " where s.NAME = ? and d.CODE = ?", codeSetName, code);
		return rows.isEmpty() ? null : new BcodeSetDetail((String) rows.get(0).get("code"), (String) rows.get(0).get("description"));
	}

	public static HashMap<Long, BformatAttr> getFormatAttrMap(MasterRepositoryObject repository) {
		HashMap<Long, BformatAttr> map = new HashMap<Long, BformatAttr>();
		for (Object mapping : repository.getBrepositoryFmtAttrMappingHash().values()) {
			BformatAttr attr = ((BrepositoryFmtAttrMapping) mapping).getBformatAttr();
			map.put(attr.getFormatAttrId(), attr);
		}
		return map;
	}

	// The nodes right below node nodeId (a CODE_SET_DETAIL_ID; 0 = the top nodes) of the taxonomy (code set).
	public static CodeSetDetail[] getHierarchySegment(Bsession bsession, Session hibernateSession, String taxonomyName, long nodeId) throws RemoteException {
		List<CodeSetDetail> nodes = new ArrayList<CodeSetDetail>();
		for (Map<String, Object> row : HostDb.rows("epim", "select d.* from B_CODE_SET_DETAIL d join B_CODE_SET s on s.CODE_SET_ID = d.CODE_SET_ID where s.NAME = ?"
				+ " and coalesce(d.PARENT_CODE, '') = coalesce((select CODE from B_CODE_SET_DETAIL where CODE_SET_DETAIL_ID = ?), '') order by d.SEQUENCE_NUM, d.CODE",
				taxonomyName, nodeId)) {
			CodeSetDetail node = new CodeSetDetail();
			node.setCode((String) row.get("code"));
			node.setDescription((String) row.get("description"));
			node.setParentCode((String) row.get("parent_code"));
			node.setSequenceNum(row.get("sequence_num") == null ? 0 : ((Number) row.get("sequence_num")).longValue());
			node.setNavElementInd(row.get("navigation_element_ind") == null ? 0 : ((Number) row.get("navigation_element_ind")).longValue());
			nodes.add(node);
		}
		return nodes.toArray(new CodeSetDetail[0]);
	}

	public static MasterRepositoryObject getMasterRepositoryObjectByName(String repositoryName, Bsession bsession) {
		return MasterDetailObject.read("mr.NAME = ?", repositoryName);
	}

	public static Session resetDBSession(Session hibernateSession) {
		if (hibernateSession != null && hibernateSession.isOpen()) hibernateSession.close();
		return DataAccessHelper.openSession();
	}

	public static CustomRepositoryItemList searchRepositoryItemList(MasterRepositoryObject repository, SearchCondition[] searchConditions, boolean andAll,
			String[] systemProjectionList, Object sortConditions, Bsession bsession) {
		return search(repository, searchConditions, andAll, systemProjectionList, bsession, "");
	}

	// Items start to end (0-based, inclusive) of the search.
	public static CustomRepositoryItemList searchRepositoryItemList(MasterRepositoryObject repository, SearchCondition[] searchConditions, boolean andAll,
			String[] systemProjectionList, Object sortConditions, Bsession bsession, int start, int end) {
		return search(repository, searchConditions, andAll, systemProjectionList, bsession, " offset " + start + " limit " + Math.max(end - start + 1, 0));
	}

	public static String systemName(MasterRepositoryObject repository, String attributeName) {
		for (BformatAttr attr : getFormatAttrMap(repository).values()) {
			if (attr.getName().equals(attributeName)) return "F_" + attr.getFormatAttrId();
		}
		return attributeName;
	}

	public static boolean updateItemTriggerOption(MasterRepositoryObject repository, long itemId, Hashtable item, boolean trigger, Bsession bsession,
			Session hibernateSession, Connection conn) {
		CustomRepositoryItem cri = item(repository, itemId, bsession);
		if (cri == null) return false;
		cri.updateItemDataByFormatAttrHash(new HashMap(item), trigger);
		return true;
	}

	// System name -> error messages: a key attribute needs a value, a code-set attribute a code of its code set. Sets the item's HAS_ERROR_IND.
	public static HashMap validateItem(MasterRepositoryObject repository, Long itemId, Bsession bsession, Session hibernateSession) {
		CustomRepositoryItem cri = item(repository, itemId, bsession);
		if (cri == null) throw new IllegalArgumentException("Item " + itemId + " not found in " + repository.getMasterRepository().getName());
		HashMap<String, ArrayList<String>> errors = new HashMap<String, ArrayList<String>>();
		for (BformatAttr attr : cri.getFormatAttrHash().values()) {
			String value = cri.getDataByFormatAttrName(attr.getName());
			ArrayList<String> messages = new ArrayList<String>();
			if (attr.getPkeySeqNum() != null && attr.getPkeySeqNum() > 0 && (value == null || value.trim().isEmpty())) messages.add("Primary key value is required");
			if (attr.getCodeSetId() != null && value != null && !value.isEmpty()
					&& HostDb.value("epim", "select 1 from B_CODE_SET_DETAIL where CODE_SET_ID = ? and CODE = ?", attr.getCodeSetId(), value) == null) {
				messages.add("Value '" + value + "' is not in the code set");
			}
			if (!messages.isEmpty()) errors.put("F_" + attr.getFormatAttrId(), messages);
		}
		HostDb.update("epim", "update B_MASTER_REPOSITORY_ITEM set HAS_ERROR_IND = ? where ITEM_ID = ?", errors.isEmpty() ? 0 : 1, itemId);
		return errors;
	}

	private static CustomRepositoryItem item(MasterRepositoryObject repository, long itemId, Bsession bsession) {
		ArrayList items = searchRepositoryItemList(repository, new SearchCondition[] { new SearchCondition("item_id", "=", "" + itemId, "", false) },
				true, null, null, bsession).getItems();
		return items.isEmpty() ? null : (CustomRepositoryItem) items.get(0);
	}

	private static CustomRepositoryItemList search(MasterRepositoryObject repository, SearchCondition[] conditions, boolean andAll, String[] projection,
			Bsession bsession, String range) {
		HashMap<Long, BformatAttr> attrs = getFormatAttrMap(repository);
		StringBuilder where = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (SearchCondition condition : conditions == null ? new SearchCondition[0] : conditions) {
			String op = condition.getOperator().trim().toUpperCase();
			if (!OPERATORS.contains(op)) throw new IllegalArgumentException("Unsupported operator " + op);
			String column = column(attrs, condition.getAttributeName());
			where.append(where.length() == 0 ? " where " : andAll ? " and " : " or ").append(column).append(' ').append(op);
			if (op.endsWith("IN")) {
				String[] values = condition.getValue().split(",");
				where.append(" (").append(String.join(", ", Collections.nCopies(values.length, "?"))).append(')');
				for (String value : values) args.add(value.trim());
			} else if (!op.startsWith("IS")) {
				where.append(" ?");
				args.add(condition.getValue());
			}
		}
		List<String> projected = projection == null ? null : Arrays.asList(projection);
		CustomRepositoryItemList list = new CustomRepositoryItemList();
		for (Map<String, Object> row : HostDb.rows("epim", "select * from " + repository.table() + where + " order by \"InternalRecordId\"" + range, args.toArray())) {
			CustomRepositoryItem item = new CustomRepositoryItem();
			item.setItemId(((Number) row.get("InternalRecordId")).longValue());
			item.setRepositoryId(repository.getMasterRepository().getMasterRepositoryId());
			item.setMasterDetailObject(repository);
			item.setFormatAttrHash(attrs);
			item.setCurSession(bsession);
			for (BformatAttr attr : attrs.values()) {
				String systemName = "F_" + attr.getFormatAttrId();
				if (projected != null && !projected.contains(systemName)) continue;
				Object value = row.get(attr.getName());
				item.getItemMap().put(systemName, new CustomFormatAttrValue(attr.getName(), value == null ? null : value.toString()));
			}
			list.getItems().add(item);
		}
		return list;
	}

	// The table column of a system name ("item_id" or "F_" + FORMAT_ATTR_ID) or attribute name, as text.
	private static String column(HashMap<Long, BformatAttr> attrs, String name) {
		if (name.equalsIgnoreCase("item_id")) return "cast(\"InternalRecordId\" as text)";
		for (BformatAttr attr : attrs.values()) {
			if (name.equals("F_" + attr.getFormatAttrId()) || name.equals(attr.getName())) return '"' + attr.getName().replace("\"", "\"\"") + '"';
		}
		throw new IllegalArgumentException("Unknown attribute " + name);
	}
}
