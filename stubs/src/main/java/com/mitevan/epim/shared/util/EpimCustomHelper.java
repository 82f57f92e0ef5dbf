// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.epim.webservice.SearchCondition;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;
import org.hibernate.Session;

public class EpimCustomHelper {
	public static CustomRepositoryItem createItem(MasterRepositoryObject repository, HashMap idValMap, boolean trigger, Bsession bsession) { throw new UnsupportedOperationException("host stand-in"); }
	public static Bsession getAdminBsession() { throw new UnsupportedOperationException("host stand-in"); }
	public static BcodeSetDetail getCodeSetDetailByCode(String codeSetName, String code, Bsession bsession, Session hibernateSession) { throw new UnsupportedOperationException("host stand-in"); }
	public static HashMap<Long, BformatAttr> getFormatAttrMap(MasterRepositoryObject repository) { throw new UnsupportedOperationException("host stand-in"); }
	public static CodeSetDetail[] getHierarchySegment(Bsession bsession, Session hibernateSession, String taxonomyName, long nodeId) throws RemoteException { throw new UnsupportedOperationException("host stand-in"); }
	public static MasterRepositoryObject getMasterRepositoryObjectByName(String repositoryName, Bsession bsession) { throw new UnsupportedOperationException("host stand-in"); }
	public static Session resetDBSession(Session hibernateSession) { throw new UnsupportedOperationException("host stand-in"); }
	public static CustomRepositoryItemList searchRepositoryItemList(MasterRepositoryObject repository, SearchCondition[] searchConditions, boolean andAll,
			String[] systemProjectionList, Object sortConditions, Bsession bsession) { throw new UnsupportedOperationException("host stand-in"); }
	public static CustomRepositoryItemList searchRepositoryItemList(MasterRepositoryObject repository, SearchCondition[] searchConditions, boolean andAll,
			String[] systemProjectionList, Object sortConditions, Bsession bsession, int start, int end) { throw new UnsupportedOperationException("host stand-in"); }
	public static String systemName(MasterDetailObject repository, String attributeName) { throw new UnsupportedOperationException("host stand-in"); }
	public static boolean updateItemTriggerOption(MasterRepositoryObject repository, long itemId, Hashtable item, boolean trigger, Bsession bsession,
			Session hibernateSession, Connection conn) { throw new UnsupportedOperationException("host stand-in"); }
	public static HashMap validateItem(MasterRepositoryObject repository, Long itemId, Bsession bsession, Session hibernateSession) { throw new UnsupportedOperationException("host stand-in"); }
}
