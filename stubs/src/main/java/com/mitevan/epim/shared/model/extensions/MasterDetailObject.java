// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import stubs.HostDb;

public class MasterDetailObject extends MasterRepositoryObject {
	private HashMap pkNameMap = new HashMap();

	public HashMap getPkNameMap() { return pkNameMap; }
	public void setPkNameMap(HashMap pkNameMap) { this.pkNameMap = pkNameMap; }

	/** The B_MASTER_REPOSITORY row matching where (on alias mr) with its B_FORMAT_ATTR rows, or null. */
	public static MasterDetailObject read(String where, Object arg) {
		List<Map<String, Object>> rows = HostDb.rows("epim", "select mr.MASTER_REPOSITORY_ID, mr.NAME as REPOSITORY_NAME, fa.FORMAT_ATTR_ID, fa.NAME,"
				+ " fa.RESTRICTED_NAME, fa.PKEY_SEQ_NUM, fa.CODE_SET_ID from B_MASTER_REPOSITORY mr left join B_FORMAT_ATTR fa on fa.PROFILE_ID = mr.PROFILE_ID"
				+ " where " + where + " order by fa.SEQUENCE_NUM, fa.FORMAT_ATTR_ID", arg);
		if (rows.isEmpty()) return null;
		MasterDetailObject mdo = new MasterDetailObject();
		BmasterRepository repository = new BmasterRepository();
		repository.setMasterRepositoryId(toLong(rows.get(0).get("master_repository_id")));
		repository.setRepositoryId(repository.getMasterRepositoryId());
		repository.setName((String) rows.get(0).get("repository_name"));
		mdo.setMasterRepository(repository);
		for (Map<String, Object> row : rows) {
			if (row.get("format_attr_id") == null) continue;
			BformatAttr attr = new BformatAttr();
			attr.setFormatAttrId(toLong(row.get("format_attr_id")));
			attr.setName((String) row.get("name"));
			attr.setRestrictedName((String) row.get("restricted_name"));
			attr.setPkeySeqNum(toLong(row.get("pkey_seq_num")));
			attr.setCodeSetId(toLong(row.get("code_set_id")));
			BrepositoryFmtAttrMapping mapping = new BrepositoryFmtAttrMapping();
			mapping.setBformatAttr(attr);
			mapping.setName(attr.getName());
			mdo.getBrepositoryFmtAttrMappingHash().put(attr.getFormatAttrId(), mapping);
			if (attr.getPkeySeqNum() != null && attr.getPkeySeqNum() > 0) mdo.pkNameMap.put(attr.getPkeySeqNum(), attr.getName());
		}
		return mdo;
	}

	static Long toLong(Object value) { return value == null ? null : ((Number) value).longValue(); }
}
