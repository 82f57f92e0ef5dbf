/*
 * Reads configuration when the class is initialised: a debug flag defaulting to true, index level
 * and reference limits, and database connection settings defaulting to notFound. It builds a query
 * pool from those settings. Each construction logs the useEjb flag when debugging is on and
 * replaces the static EpimHelper from EpimHelper.getInstance(useEjb), so all instances share the
 * helper set last.
 */
package com.mitevan.services.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQueryPool;

public class TaxonomyMapping {
  private static EpimHelper epimHelper = null;
  
  // setup the logger instance variable
  protected static final EPIMLogger appLogger = 
                   EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
   
  // set up all the property fields                                       
  protected static final ServicesProperties mouserProperties = ServicesProperties.getInstance();
   
  protected static final boolean debugEnabled = 
                      mouserProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
  /**
   * A non-numeric setting makes parseInt throw during class initialisation, so the class fails to
   * load.
   */
  protected static final int maxLevels = 
                Integer.parseInt(mouserProperties.getConfig("index.maxLevels", "5"));
                  
  protected static final int maxReferences = 
              Integer.parseInt(mouserProperties.getConfig("index.maxReferences", "12"));
  
  protected static String dbDriver = mouserProperties.getConfig("epim.db.driver", "notFound");
  protected static String dbUrl = mouserProperties.getConfig("epim.db.url", "notFound");
  protected static String dbUserName = mouserProperties.getConfig("epim.db.userName", "notFound");
  protected static String dbUserPassword = mouserProperties.getConfig("epim.db.userPassword", "notFound");
  
  private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

  public TaxonomyMapping(boolean useEjb){
    if(debugEnabled) {
      appLogger.severe("TaxonomyMapping: useEjb=" + useEjb);
    }
    epimHelper = EpimHelper.getInstance(useEjb);    
		
  }
  
}
