// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.validation.ItemObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stubs.HostDb;

// Values sit in itemMap under the system name "F_" + formatAttrId (+ "_" + language extension for other languages).
public class CustomRepositoryItem extends ItemObject {
	private Long itemId;
	private Long repositoryId;
	private String lastUpdateByLogin;
	private MasterRepositoryObject masterDetailObject;
	private List<RepositoryItemDiff> preSaveDiffList;
	private HashMap<Long, BformatAttr> formatAttrHash = new HashMap<Long, BformatAttr>();
	private HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();

	public String getDataByFormatAttrName(String attributeName) { return getDataByFormatAttrName(attributeName, null); }

	public String getDataByFormatAttrName(String attributeName, String languageExtension) {
		for (BformatAttr attr : formatAttrHash.values()) {
			if (attr.getName() != null && attr.getName().equals(attributeName)) {
				String key = "F_" + attr.getFormatAttrId() + (languageExtension == null || languageExtension.isEmpty() ? "" : "_" + languageExtension);
				CustomFormatAttrValue value = itemMap.get(key);
				return value == null ? null : value.getValue();
			}
		}
		return null;
	}

	// Saves the changes (attribute name or system name -> value) to the repository's table and B_MASTER_REPOSITORY_ITEM.
	public void updateItemDataByFormatAttrHash(HashMap itemChanges) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Object key : itemChanges.keySet()) {
			for (BformatAttr attr : formatAttrHash.values()) {
				if (!key.equals(attr.getName()) && !key.equals("F_" + attr.getFormatAttrId())) continue;
				String value = itemChanges.get(key) == null ? null : itemChanges.get(key).toString();
				values.put(attr.getName(), value);
				itemMap.put("F_" + attr.getFormatAttrId(), new CustomFormatAttrValue(attr.getName(), value));
			}
		}
		HostDb.saveItem(masterDetailObject.getMasterRepository().getMasterRepositoryId(), itemId, values);
	}

	// The stand-in runs no repository triggers of its own: trigger is not used.
	public void updateItemDataByFormatAttrHash(HashMap itemChanges, boolean trigger) { updateItemDataByFormatAttrHash(itemChanges); }

	public void setCurSession(Bsession curSession) { this.curSession = curSession; }
	public Long getItemId() { return itemId; }
	public void setItemId(Long itemId) { this.itemId = itemId; }
	public Long getRepositoryId() { return repositoryId; }
	public void setRepositoryId(Long repositoryId) { this.repositoryId = repositoryId; }
	public String getLastUpdateByLogin() { return lastUpdateByLogin; }
	public void setLastUpdateByLogin(String lastUpdateByLogin) { this.lastUpdateByLogin = lastUpdateByLogin; }
	public MasterRepositoryObject getMasterDetailObject() { return masterDetailObject; }
	public void setMasterDetailObject(MasterRepositoryObject masterDetailObject) { this.masterDetailObject = masterDetailObject; }
	public List<RepositoryItemDiff> getPreSaveDiffList() { return preSaveDiffList; }
	public void setPreSaveDiffList(List<RepositoryItemDiff> preSaveDiffList) { this.preSaveDiffList = preSaveDiffList; }
	public HashMap<Long, BformatAttr> getFormatAttrHash() { return formatAttrHash; }
	public void setFormatAttrHash(HashMap<Long, BformatAttr> formatAttrHash) { this.formatAttrHash = formatAttrHash; }
	public Map getItemMap() { return itemMap; }
	public void setItemMap(HashMap<String, CustomFormatAttrValue> itemMap) { this.itemMap = itemMap; }
}
