// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BmasterRepository;
import java.util.HashMap;

public class MasterRepositoryObject {
	private HashMap brepositoryFmtAttrMappingHash = new HashMap();
	private BmasterRepository masterRepository;

	public HashMap getBrepositoryFmtAttrMappingHash() { return brepositoryFmtAttrMappingHash; }
	public void setBrepositoryFmtAttrMappingHash(HashMap brepositoryFmtAttrMappingHash) { this.brepositoryFmtAttrMappingHash = brepositoryFmtAttrMappingHash; }
	public BmasterRepository getMasterRepository() { return masterRepository; }
	public void setMasterRepository(BmasterRepository masterRepository) { this.masterRepository = masterRepository; }

	/** The repository's table (named after it) as an SQL identifier. */
	public String table() { return "\"" + masterRepository.getName().replace("\"", "\"\"") + "\""; }
}
