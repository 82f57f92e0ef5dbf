/*
 * Wraps a repository REST API and a workflow endpoint behind one shared helper that turns
 * name-based requests into the numeric field keys the REST calls expect. It resolves a repository
 * name to its id and attribute maps. It builds search, create, update and delete requests from
 * those maps, and turns the results back into maps keyed by attribute name. Repository ids,
 * attribute maps and the language list are cached in instance fields, and checkCacheCleaned
 * replaces them whenever the server's cache-clean timestamp changes. Each calling thread sets its
 * session token through getInstance before calling item methods, because every request sends that
 * token as a cookie. Request and lookup failures are appended to the caller's errors buffer, and
 * the method then returns an empty, zero, null or false result.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestApiHelper {
	/**
	 * The one shared instance, created lazily by getInstance; all callers and threads use it, so
	 * the caches and baseURI below are shared by all of them.
	 */
	private static RestApiHelper restApiHelper = null;
	/**
	 * Configuration source read when the class loads; the static fields below take their values
	 * from it once at that time.
	 */
	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();

	/**
	 * Debug tracing to standard output is on only when the configured value is exactly the
	 * lower-case string true; any other value, or a missing key, leaves it off.
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true");
	private String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	
    protected static String dbDriver =       servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl =          servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName =     servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
    /**
     * One connection pool for the whole class, built once from the configured database settings;
     * checkCacheCleaned borrows a query from it and returns the query when done.
     */
    protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	/**
	 * Base address placed before every REST path; getInstance overwrites it on each call, so the
	 * last caller's value applies to all threads.
	 */
	String baseURI = null;

    /**
     * Reference timestamp from configuration, spliced as a literal into both SQL texts of
     * checkCacheCleaned, which measure the server's cache-clean time as seconds after it.
     */
    protected static final String timestamp1970              = servicesProperties.getConfig("epim.timestamp1900", "01/01/1970 00:00:00");

	
	private ThreadLocal<String> ewToken = new ThreadLocal<String>();   // the session token of each calling thread
	/**
	 * Caches keyed by repository name hold the repository id, attribute name to id, id to name,
	 * and field key (F_ plus id) to name. getRepositoryInfo fills them. On a cache clean they are
	 * replaced with new empty maps rather than cleared in place, so a map already handed to a
	 * caller keeps its old contents.
	 */
	private HashMap<String,Long> repoIdMap = new HashMap<String,Long>();
	private HashMap<String,HashMap<String,String>> repoAttrNameMap = new HashMap<String,HashMap<String,String>>();
	private HashMap<String,HashMap<String,String>> repoAttrIdMap = new HashMap<String,HashMap<String,String>>();
	private HashMap<String,HashMap<String,String>> repoAttrSysMap = new HashMap<String,HashMap<String,String>>();
	/**
	 * Extensions of the active, non-default languages; an empty list is read as not yet loaded, so
	 * getLanguages fetches again.
	 */
	private ArrayList<String> languages = new ArrayList<String>();
	
	//
	//  State Field Names
	//
	public static final String SF_ANY =          "SF_ANY";
	/**
	 * These names are accepted as keys in conditions and in projection lists alongside attribute
	 * names, and each one has a row in stateFields below.
	 */
	public static final String SF_CREATED =      "SF_CREATED";
	public static final String SF_DUPLICATE =    "SF_DUPLICATE";
	public static final String SF_ERROR =        "SF_ERROR";
	public static final String SF_ID =           "SF_ID";
	public static final String SF_RECORD_STATE = "SF_RECORD_STATE";
	public static final String SF_UPDATED =      "SF_UPDATED";
	
	//
	//  Search Condition field names
	//
	public static final String SC_KEY =      "key";            // Name of field to search - if a state_field name is used it must be valid and is translated to the field_id
	public static final String SC_OPERATOR = "operator";       // Name of the operator ("="," >="," in", "is True",...) - state fields may have code specific operator
	public static final String SC_VALUE1 =   "value1";         // The value for the search condition
	public static final String SC_VALUE2 =   "value2";         // The second value for the search condition when the operator requires it (e.g. "between")
	
	private static final int    SC_OPERATOR_IDX =     0;       // The operator name
	private static final int    SC_CODE_IDX =         1;       // The search condition code for the REST API call
	private static final int    SC_VALUES_IDX =       2;       // The number of user values required
	private static final int    SC_SPECIAL_OP_IDX =   3;       // A flag to indicate the state field has a special operator - the operator name can only be as defined for the state field - 'Y','N'

	//
	//  operator            code, number of values
	private static final String[][] searchOperators = {
		{"=","10","1"},
	    {"<>","11","1"},
	    {">","12","1"},
	    {">=","13","1"},
	    {"<","14","1"},
	    {"<=","15","1"},
	    {"like","16","1"},
	    {"not like","17","1"},
	    {"is null","18","0"},
	    {"is not null","19","0"},
	    {"in","20","1"},
	    {"not in","21","1"},
	    {"between","22","2"},
	    {"is true","23","0"},
	    {"is false","24","0"},
	    {"begins with","25","1"},
	    {"ends with","26","1"},
	    {"contains","0","1"},
	    {"match","1","1"}
	};
	
	/**
	 * Operator name to its row in searchOperators. Lookups are exact and case-sensitive, so IS
	 * NULL is not found even though is null is.
	 */
	private static Map<String, Integer> searchOperatorMap;

	static {
		// Builds the name-to-row index once when the class loads and wraps it read-only, so no
		// code can change it afterwards.
		Map<String, Integer> opMap = new HashMap<>();
		for (int op = 0; op < searchOperators.length; op++) {
			opMap.put(searchOperators[op][SC_OPERATOR_IDX], op);
		}
		searchOperatorMap = Collections.unmodifiableMap(opMap);
	}
	
	//
	//  Reserved Field Information - used to parse user requests and populate a correct REST API call
	//   
	private static final int SF_NAME_IDX = 0;            // State Field Name
	private static final int SF_CODE_IDX = 1;            // Reserved Field Value - if numeric then its a REST call reserved field value
	private static final int SF_VALUES_IDX = 2;          // Number of Value expected for this field (0, 1, 2) - based on the operator
	private static final int SF_SPECIAL_OPERATOR_IDX = 3;// Does this field have any special operators ("Y" or "N") - if the property name is not used or "N" then use the operator
	
	//  StateFieldName      State_Field_Reserved_ID  # of search Values (0,1,2) special operator
	private static final String[][] stateFields = {
		{SF_ANY,                  "-1",  "1", "N"},
		{SF_DUPLICATE,          "-101",  "0", "Y"},
		{SF_CREATED,            "-104",  "1", "N"},
		{SF_ID,                 "-106",  "1", "N"},
		{SF_RECORD_STATE,       "-111",  "0", "Y"},
		{SF_UPDATED,            "-115",  "1", "N"},
		{SF_ERROR,              "-117",  "0", "Y"}
	};
	
	/**
	 * State field name to its row in stateFields, used by readItems to tell state fields from
	 * repository attributes in both conditions and projections.
	 */
	private static Map<String, Integer> stateFieldNameMap;

	static {
		Map<String, Integer> sfNameMap = new HashMap<>();
		for (int sf = 0; sf < stateFields.length; sf++) {
			sfNameMap.put(stateFields[sf][SF_NAME_IDX], sf);
		}
		stateFieldNameMap = Collections.unmodifiableMap(sfNameMap);
	}

	//  Cache Cleanup globals
    public static long lastCacheClean = 0;
    /**
     * lastCacheClean above holds the last server reading, in seconds after timestamp1970, or -1
     * when it could not be read. This field holds the System.currentTimeMillis() value of the last
     * check and limits checks to one every five seconds.
     */
    public static long lastCacheCleanElapsed = 0;
    

    /**
     * PostgreSQL to_timestamp patterns used by the second SQL text to parse both the stored
     * property and the reference timestamp.
     */
    protected static final String epimPsqlDateFormat =     "YYYY-MM-DD";
    protected static final String epimPsqlTimeFormat =     "HH24:MI:SS";

	/**
	 * Returns the shared instance, creating it on first use, and records the base URI and the
	 * calling thread's session token. The token is kept per thread, so concurrent callers send
	 * their own tokens, while the base URI is shared and replaced on every call. A thread that
	 * never called this overload sends the cookie ewtoken=null, because the thread-local value
	 * starts as null.
	 */
	public static synchronized RestApiHelper getInstance(String baseURI, String ewToken) {
		if (restApiHelper == null) {
			restApiHelper = new RestApiHelper();
		}
		restApiHelper.baseURI = baseURI;
		restApiHelper.ewToken.set(ewToken);
		System.out.println("RestApiHelper.getInstance: searchOperatorMap=" + searchOperatorMap);
		System.out.println("RestApiHelper.getInstance: stateFieldNameMap=" + stateFieldNameMap);
		return restApiHelper;
	}
	
	/**
	 * Same singleton lookup, but it sets only the base URI; login and password are not read here,
	 * and the thread's session token is left as it was.
	 */
	public static synchronized RestApiHelper getInstance(String baseURI, String login, String password) {
		if (restApiHelper == null) {
			restApiHelper = new RestApiHelper();
		}
		restApiHelper.baseURI = baseURI;
		return restApiHelper;
	}

	/**
	 * Prints the message and appends it to the caller's buffer with an [ERROR]: prefix and a
	 * trailing separator, so several problems from one call collect in order in a single string.
	 */
	private void reportError(String message, StringBuffer errors) {
		System.out.println(message);
		errors.append("[ERROR]:" + message + ";  ");
	}
	
	//
	//  Clears the cached repository data when the server's data cache clean timestamp has changed
	//  (checked at most every 5 seconds)
	//
	protected synchronized void checkCacheCleaned(StringBuffer errors) {
		// The database check runs only when more than 5000 ms have passed since the last one. For
		// example, a last check at 10000 ms and a current time of 14000 ms give 4000, so the
		// cached maps are used unchanged.
		if ((System.currentTimeMillis() - lastCacheCleanElapsed) > 5000) {
			DBQuery dbQuery = dbQueryPool.getQuery();
			// Two SQL texts are handed to the query, both reading the same server property and
			// yielding seconds elapsed since timestamp1970. The first uses datediff in seconds;
			// the second uses PostgreSQL epoch arithmetic cast to bigint and then to text.
			dbQuery.setSql("select datediff(s, '" + timestamp1970 + "'," +
							" p.PROPERTY_VALUE) from B_SERVER_PROPERTY p where p.PROPERTY_KEY = 'WebServerDataCacheCleanTimestamp'",
							"select cast(cast(EXTRACT(EPOCH FROM (to_timestamp(p.PROPERTY_VALUE, '" + epimPsqlDateFormat + " " + epimPsqlTimeFormat + "') - to_timestamp('" +
			   			timestamp1970 + "', '" + epimPsqlDateFormat + " " + epimPsqlTimeFormat + 
			   			"'))) as bigint) as VARCHAR) as CleanedTimestamp from B_SERVER_PROPERTY p where p.PROPERTY_KEY = 'WebServerDataCacheCleanTimestamp'");
		
		    String lastCacheCleanStr = null;
		    
		    try {
		    	DBResultSet results = dbQuery.executeQuery();

		    	// Only the first row is used; a missing row leaves lastCacheCleanStr null, which
		    	// the parse below fails on, leaving -1.
		    	if ((results != null) && (results.next())) {
		    		lastCacheCleanStr = results.getString(0);
		    	}
		    } catch (Exception e) {
		    	reportError("RestApiHelper.checkCacheCleaned: Unexpected error on SQL=" + dbQuery.getSql() + ": " + e.getMessage(), errors);
		    	e.printStackTrace();
		    }
		    
		    // -1 marks an unreadable value. Because it differs from a previously stored real
		    // reading, a failed query or parse also clears the caches, and the next successful
		    // read clears them once more.
		    long newLastCacheClean = -1;
		    try {
		    	newLastCacheClean = Long.parseLong(lastCacheCleanStr);
		    } catch (Exception ex) {
		    	reportError("RestApiHelper.checkCacheCleaned: Unable to parse the B_SERVER_PROPERTY: 'WebServerDataCacheCleanTimestamp'" +
						 " value=" + lastCacheCleanStr + " from SQL=" + dbQuery.getSql(), errors);
		    }
		    
		    // Any change in the server value, including the first successful reading after startup
		    // while lastCacheClean is still 0, swaps every cache for an empty one, so the next
		    // lookups reload from the REST API.
		    if (lastCacheClean != newLastCacheClean) {
		    	if (debugEnabled) {
		    		System.out.println("RestApiHelper.checkCacheCleaned: Data Cache clear detected - clearing cached objects");
		    	}
		    	repoIdMap = new HashMap<String,Long>();
		    	repoAttrNameMap = new HashMap<String,HashMap<String,String>>();
		    	repoAttrIdMap = new HashMap<String,HashMap<String,String>>();
		    	repoAttrSysMap = new HashMap<String,HashMap<String,String>>();
		    	languages = new ArrayList<String>();
		    	lastCacheClean = newLastCacheClean;
		    }
		    // The elapsed time is reset and the query is returned to the pool whether or not the
		    // read succeeded, so a failing database is queried again only after five seconds.
		    lastCacheCleanElapsed = System.currentTimeMillis();
			dbQueryPool.freeQuery(dbQuery);
		}
	}

	
	/**
	 * Returns the cached id for the name and asks getRepositoryInfo to load it on a miss; null
	 * means the REST lookup found no repository or failed. The method is synchronized, so the load
	 * runs under the instance lock and only one thread fills the caches at a time.
	 */
	public synchronized Long getRepositoryId(String repositoryName, StringBuffer errors) {
		Long repoId = repoIdMap.get(repositoryName);
		if (repoId == null) {
			restApiHelper.getRepositoryInfo(repositoryName, errors);
			repoId = repoIdMap.get(repositoryName);
		}
		return repoId;
	}
	
	/**
	 * Returns the attribute name to id map, loading the id and all three attribute maps on a miss;
	 * it returns null when the repository is unknown or the attribute request failed. The returned
	 * map is the cached object itself, so changes a caller makes to it are seen by later calls.
	 */
	public synchronized HashMap<String,String> getRepositoryAttrMap(String repositoryName, StringBuffer errors) {
		HashMap<String,String> attrMap = repoAttrNameMap.get(repositoryName);
		if (attrMap == null) {
			restApiHelper.getRepositoryInfo(repositoryName, errors);
			if (debugEnabled) {
				System.out.println("RestApiHelper.getRepositoryAttrMap: attrMap=" + attrMap);
			}
			attrMap = repoAttrNameMap.get(repositoryName);
		}
		return attrMap;
	}
	
	/**
	 * Same load-on-miss rule for the id to name map, which holds entries such as 42 to color and
	 * 42_fr to color_fr.
	 */
	public synchronized HashMap<String,String> getRepositoryIdMap(String repositoryName, StringBuffer errors) {
		HashMap<String,String> idMap = repoAttrIdMap.get(repositoryName);
		if (idMap == null) {
			restApiHelper.getRepositoryInfo(repositoryName, errors);
			if (debugEnabled) {
				System.out.println("RestApiHelper.getRepositoryIdMap: idMap=" + idMap);
			}
			idMap = repoAttrIdMap.get(repositoryName);
		}
		return idMap;
	}
	
	/**
	 * Same load-on-miss rule for the map from response field keys such as F_42 to attribute names,
	 * which readItems uses to name item data when no projection is given.
	 */
	public synchronized HashMap<String,String> getRepositorySysMap(String repositoryName, StringBuffer errors) {
		HashMap<String,String> sysMap = repoAttrSysMap.get(repositoryName);
		if (sysMap == null) {
			restApiHelper.getRepositoryInfo(repositoryName, errors);
			sysMap = repoAttrSysMap.get(repositoryName);
		}
		return sysMap;
	}
	

	/**
	 * Loads the list only while it is empty. It requests all languages and keeps the extension of
	 * each entry with activeInd 1 and defaultInd other than 1, so the default language never gets
	 * suffixed attribute names. If none qualify or the request fails, the list stays empty and the
	 * request is repeated on the next call.
	 */
	public synchronized ArrayList<String> getLanguages(StringBuffer errors) {
		if (languages.size() == 0) {
			if (debugEnabled) {
				System.out.println("RestApiHelper.getLanguages: ++++++++++++++++++++++++++++++++");
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.getLanguages:       getRepositoryInfo()");
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.getLanguages: ++++++++++++++++++++++++++++++++");
			}
			
			// The thread's session token travels as the ewtoken cookie, and JSON is asked for in
			// the response.
			HashMap<String,String> headers = new HashMap<String,String>();
			headers.put("Cookie", "ewtoken=" + ewToken.get());
			headers.put("Accept", "application/json");

			HashMap<String,String> reauthHeaders = new HashMap<String,String>();
			reauthHeaders.put("Cookie", "ewtoken=" + ewToken.get());
			reauthHeaders.put("Accept", "application/json");

			Request getRequest = new Request(baseURI, "GET", "/webcm/rest/api/languages", reauthHeaders);
			
			if (debugEnabled) {
				System.out.println("RestApiHelper.getLanguages: get repository request=" + getRequest);
			}
			
			// A failed request leaves response null; the error is recorded and the method goes on
			// to return whatever the list already holds.
			Response response = null;
			try {
				response = getRequest.execute();
			} catch (Exception e) {
				reportError("RestApiHelper.getRepositoryInfo: failed to process request=" + e.getMessage(), errors);
				e.printStackTrace();
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.getLanguages: response=" + response);
			}
			
			if (response != null) {
				JSONObject body = response.body;
				if (body != null) {
					// getJSONArray throws when the body has no data array, and that exception is
					// not caught here, so it reaches the caller.
					JSONArray data = body.getJSONArray("data");

					for (int i = 0; i < data.length(); i++) {
						JSONObject language = data.getJSONObject(i);
						String extension = language.getString("extension");
						int activeInd = language.getInt("activeInd");
						int defaultInd = language.getInt("defaultInd");
						// Example: entries fr (active 1, default 0) and en (active 1, default 1)
						// give [fr]; an entry with activeInd 0 is skipped as well.
						if ((activeInd == 1) && (defaultInd != 1)) {
							languages.add(extension);
						}
					}
				}
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.getLanguages: languages=" + languages);
			}
		}
		
		return languages;
	}

	

	/**
	 * Resolves the repository id by name, then builds and caches the three attribute maps for it.
	 * It returns the id, or 0 when the name is unknown or the lookup failed. Each name, id and
	 * field key is added once plain and once per extra language with an underscore and the
	 * extension. The method does not take the instance lock itself; the synchronized getters call
	 * it while holding that lock.
	 */
	public long getRepositoryInfo(String repositoryName, StringBuffer errors) {
		if (debugEnabled) {
			System.out.println("RestApiHelper.getRepositoryInfo: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.getRepositoryInfo:       getRepositoryInfo()");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.getRepositoryInfo: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.getRepositoryInfo: repositoryName=" + repositoryName);
		}
		
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Cookie", "ewtoken=" + ewToken.get());
		headers.put("Accept", "application/json");
		
		// 0 doubles as not found: only a positive id leads on to the attribute request below.
		long repositoryId = 0;
		Long repoId = repoIdMap.get(repositoryName);
		
		if (repoId != null) {
			repositoryId = repoId;
		} else {
			// The raw name is kept if encoding fails so the request still goes out; UTF-8 is a
			// charset every Java runtime must support, so the catch is not expected to run.
			String encodedRepoName = repositoryName;
			
			try {
				encodedRepoName = URLEncoder.encode(repositoryName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				reportError("RestApiHelper.getRepositoryInfo: failed to encode repositoryName=" + encodedRepoName +
						    ": " + e1.getMessage(), errors);
				e1.printStackTrace();
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.getRepositoryInfo: encoded repositoryName=" + encodedRepoName);
			}

			HashMap<String,String> reauthHeaders = new HashMap<String,String>();
			reauthHeaders.put("Cookie", "ewtoken=" + ewToken.get());
			reauthHeaders.put("Accept", "application/json");

			// The name travels in the query string, which is why it is URL-encoded; for example, a
			// name with a space such as My Repo is sent as My+Repo.
			Request getRequest = new Request(baseURI, "GET", "/webcm/rest/api/repositories?name=" + encodedRepoName, reauthHeaders);
			
			if (debugEnabled) {
				System.out.println("RestApiHelper.getRepositoryInfo: get repository request=" + getRequest);
			}
			
			Response response = null;
			try {
				response = getRequest.execute();
			} catch (Exception e) {
				reportError("RestApiHelper.getRepositoryInfo: failed to process request=" + e.getMessage(), errors);
				e.printStackTrace();
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.getRepositoryInfo: response=" + response);
			}
			
			if (response != null) {
				JSONObject body = response.body;
				// Only the first match is used when several repositories come back. An empty data
				// array leaves the id at 0 and caches nothing, so the next call asks the server
				// again.
				if (body != null && body.getJSONArray("data").length() > 0) {
					JSONArray data = body.getJSONArray("data");
					JSONObject repoInfo = data.getJSONObject(0);
					repositoryId = repoInfo.getLong("repositoryId");
					if (debugEnabled) {
						System.out.println("RestApiHelper.getRepositoryInfo: repositoryId=" + repositoryId);
					}
					repoIdMap.put(repositoryName, repositoryId);
				}
			}
		}
		
		// Attribute maps are fetched only for a positive id, and only when at least one of the
		// three is missing, so the three caches are always filled together.
		if (repositoryId > 0) {
			HashMap<String,String> attrMap = repoAttrNameMap.get(repositoryName);
			HashMap<String,String> idMap = repoAttrIdMap.get(repositoryName);
			HashMap<String,String> sysMap = repoAttrSysMap.get(repositoryName);
			
			// Languages are loaded before the attributes so that every attribute gets its suffixed
			// variants in the same pass.
			ArrayList<String> languages = getLanguages(errors);
			
			if ((attrMap == null) || (idMap == null) || (sysMap == null)) {
				attrMap = new HashMap<String,String>();
				idMap = new HashMap<String,String>();
				sysMap = new HashMap<String,String>();
				
				// Requests all attributes of the repository in one call, addressed by numeric id
				// rather than by name.
				Request request = new Request(baseURI, "GET", "/webcm/rest/api/repositories/" + repositoryId + "/attributes", headers);
				
				if (debugEnabled) {
					System.out.println("RestApiHelper.getRepositoryInfo: get attributes request=" + request);
				}
				
				Response response = null;
				try {
					response = request.execute();
				} catch (Exception e) {
					reportError("RestApiHelper.getRepositoryInfo: failed to process request=" + e.getMessage(), errors);
					e.printStackTrace();
				}
				if (debugEnabled) {
					System.out.println("RestApiHelper.getRepositoryInfo: response=" + response);
				}
				
				if (response != null) {
					JSONObject body = response.body;
					if (body != null) {
						JSONArray data = body.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject attrInfo = data.getJSONObject(i);
							String name = attrInfo.getString("name");
							String id = "" + attrInfo.getLong("attributeId");
							int multiLangSupportInd = attrInfo.getInt("multiLangSupportInd");
							// Example: attribute color with attributeId 42 and languages [fr] adds
							// color to 42 and color_fr to 42_fr in attrMap, 42 to color and 42_fr
							// to color_fr in idMap, and F_42 to color and F_42_fr to color_fr in
							// sysMap. A later attribute with the same name replaces the earlier
							// name entry.
							attrMap.put(name, id);
							idMap.put(id, name);
							sysMap.put("F_"+id, name);
							
							Iterator<String> lang = languages.iterator();
							while (lang.hasNext()) {
								String extension = lang.next();
								attrMap.put(name + "_" + extension, id + "_" + extension);
								idMap.put(id + "_" + extension, name + "_" + extension);
								sysMap.put("F_" + id + "_" + extension, name + "_" + extension);
							}
						}
						if (debugEnabled) {
							System.out.println("RestApiHelper.getRepositoryInfo: saving maps");
						}
						// The maps are stored only after a non-null body, so a failed attribute
						// request leaves them uncached and the next lookup retries.
						repoAttrNameMap.put(repositoryName, attrMap);
						repoAttrIdMap.put(repositoryName, idMap);
						repoAttrSysMap.put(repositoryName, sysMap);
					}
				}
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.getRepositoryInfo: attrMap=" + attrMap);
				System.out.println("RestApiHelper.getRepositoryInfo: idMap=" + idMap);
			}
		}
		
		return repositoryId;
	}

	/**
	 * Fetches one item by internal id through readItems, using a single SF_ID equals condition
	 * with page 1 and page size 1, and returns the item's map or null. The SF_ID row supplies
	 * attributeId -106, and the = row supplies searchTypeCode 10, so the id is sent as
	 * defaultValue.
	 */
	public HashMap getItemById(String repositoryName, long internalRecordId, HashSet projectionList, StringBuffer errors) {
		long repositoryId = 0;

		if (debugEnabled) {
			System.out.println("RestApiHelper.getItemById: repositoryName=" + repositoryName +
					           "  internalRecordId=" + internalRecordId);
		}
		
		HashMap<String,String> itemData = null;
		
		ArrayList<HashMap<String,String>> conditions = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> condition = new HashMap<String,String>();
		conditions.add(condition);
		condition.put(SC_KEY, SF_ID);
		condition.put(SC_OPERATOR, "=");
		condition.put(SC_VALUE1, ""+internalRecordId);
		
		ArrayList<HashMap<String,String>> items = readItems(repositoryName, 1, 1, conditions, projectionList, "AND", errors);
		if (items.size() > 0) {
			itemData = items.get(0);
		}

		return itemData;
	}
	
	//
	//  Returns the first item whose attributes equal all of the values in keyMap, null if none is found
	//
	public HashMap getItemByKey(String repositoryName, HashMap<String,String> keyMap, HashSet projectionList, StringBuffer errors) {
		long repositoryId = 0;
		

		if (debugEnabled) {
			System.out.println("RestApiHelper.getItemByKey: repositoryName=" + repositoryName + "  keyMap=" + keyMap);
		}
		
		HashMap<String,String> itemData = null;
		// Each key in keyMap becomes an equals condition, and the conditions are joined with AND;
		// keys may be attribute names or state field names. An empty keyMap produces no
		// conditions, so the search is sent without any filter, and the first item returned is
		// used.
		Iterator<String> keys = keyMap.keySet().iterator();
		ArrayList<HashMap<String,String>> conditions = new ArrayList<HashMap<String,String>>();
		
		while (keys.hasNext()) {
			String attrName = keys.next();
			String value = keyMap.get(attrName);
			HashMap<String,String> condition = new HashMap<String,String>();
			conditions.add(condition);
			condition.put(SC_KEY, attrName);
			condition.put(SC_OPERATOR, "=");
			condition.put(SC_VALUE1, value);
		}
		
		ArrayList<HashMap<String,String>> items = readItems(repositoryName, 1, 1, conditions, projectionList, "AND", errors);
		if (items.size() > 0) {
			itemData = items.get(0);
		}
		
		return itemData;

	}
	
	
	//
	//  readItems
	//  Params:
	//     repositoryName:  The name of the repository to be searched
	//     pageSize, page:  The page of results to be returned
	//     conditions:  A list of a field (with stateFields), an operator ("=","begins with", "contains",...) and then one or two value object
	//                  depending on the operator.
	//                  The individual conditions are combined with "andOr"
	//     projectionList: A list of fields (normal user fields or stateFields) to be returned, null for all normal fields
	//     andOr:    The combine operator to be used for the conditions ("AND" when null)
	//     errors:   The buffer that problems are appended to
	//
	//      Each condition element will be a map containing:  "key", "operator", "value1" and/or "value2"
	//         key would be the field name of a normal field or a stateField, operator is the name shown above, value1 or value2
	//         are used depending on the operator
	//
	//  Returns:
	//     the items as maps in an array list (empty if none were found or errors occurred)
	//
	public ArrayList<HashMap<String,String>> readItems(String repositoryName,
											int pageSize,
											int page,
											ArrayList<HashMap<String,String>> conditions, 
											HashSet projectionList,
											String andOr,
											StringBuffer errors) {
		// Stays 0 unless the repository lookup succeeds, and 0 skips the whole request, so an
		// empty list is returned.
		long repositoryId = 0;
		
		if (debugEnabled) {
			System.out.println("RestApiHelper.readItems: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.readItems:          readItems()");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.readItems: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.readItems: repositoryName=" + repositoryName +
							   "  conditions=" + conditions +
							   " andOr=" + andOr);
		}
		
		//  When data cache on application server is cleared by command line re-load caches
		checkCacheCleaned(errors);
		
		HashMap<String,String> itemData = null;
		ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
		
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Cookie", "ewtoken=" + ewToken.get());
		headers.put("Accept", "application/json");
		
		// The id and maps are looked up after the cache check, so a cache clean detected just now
		// reloads them before they are used.
		Long repoId = getRepositoryId(repositoryName, errors);
		
		if (repoId != null) {
			repositoryId = repoId;
		}
		
		if (debugEnabled) {
			System.out.println("RestApiHelper.readItems: repoId=" + repoId);
		}

		if (andOr == null) {
			andOr = "AND";
		}
		
		// andInd is sent as the text true or false: AND in any letter case gives true, and any
		// other value, such as OR, gives false.
		String andInd = ""+ (andOr.equalsIgnoreCase("AND"));
		
		HashMap<String,String> attrMap = getRepositoryAttrMap(repositoryName, errors);
		HashMap<String,String> sysMap = getRepositorySysMap(repositoryName, errors);
		
		// Both maps are required: conditions and projections use attrMap, and unprojected results
		// are named through sysMap.
		if ((repositoryId > 0) && (attrMap != null) && (sysMap != null)) {
			ArrayList<String> stateFieldProjectionList = new ArrayList<String>();	// add SF_ID as first element (internalridentifier)
			stateFieldProjectionList.add(SF_ID);
			
			// The body carries page, pageSize, repositoryId, userPreferenceId 0 and a
			// searchConfigList. That list holds one config with andInd and a searchConfigAttrs
			// list of attributeId, searchTypeCode and value entries. The projection list is not
			// sent; it is applied to the response here.
			JSONObject requestBody = new JSONObject();  	// top level body
			
			requestBody.put("page", page);
			requestBody.put("pageSize", pageSize);
			requestBody.put("repositoryId", repositoryId);
			requestBody.put("userPreferenceId", 0);
			
			JSONArray configList = new JSONArray();			//  the search configuration
			requestBody.put("searchConfigList", configList);
			
			JSONObject config = new JSONObject();
			configList.put(config);
			config.put("andInd", andInd);
				           
			JSONArray configAttrs = new JSONArray(); // secondary request - list of search conditions
			config.put("searchConfigAttrs", configAttrs);
			
			//
			//		 [{"key":"cg","operator":"begins with","value1":"cufflink","value2":null}]
			//	 
			Iterator<HashMap<String, String>> cond = conditions.iterator();
			
			//
			//  We need to validate the condition parts
			//  Make sure the the key we have a valid attribute or state field name
			//  Verify we have an operator which is supported
			//  Assuming the key and operator are valid check to see if we have the correct # of value
			//  Ignore extra parts of the condition
			//  If any problems report an error but continue with the other conditions
			//
			while (cond.hasNext()) {
				HashMap<String, String> condition = cond.next();
				boolean isValidCondition = true;
				String attrName = condition.get(SC_KEY);  //  key
				String operator = condition.get(SC_OPERATOR); // operator
				String value1 = condition.get(SC_VALUE1);
				String value2 = condition.get(SC_VALUE2);
				String searchTypeCode = null; //  supplied search type code found or set from op or sf name entries
				int numValues = 0;
				String attrId = null;
				boolean hasSpecialOperator = false;
				
				// A state field key takes its reserved attributeId and value count from
				// stateFields. Y in the special column means the operator must be a word specific
				// to that field rather than a general operator.
				if (stateFieldNameMap.containsKey(attrName)) {
					Integer stateFieldIndex = stateFieldNameMap.get(attrName);
					if (stateFieldIndex != null) {
						int sf = stateFieldIndex; // index of the state field
						hasSpecialOperator = stateFields[sf][SF_SPECIAL_OPERATOR_IDX].equals("Y");
						attrId = stateFields[sf][SF_CODE_IDX];
						numValues = Integer.parseInt(stateFields[sf][SF_VALUES_IDX]);
					}
					
					// For special fields the operator word alone selects the searchTypeCode, and
					// numValues stays at the table's 0, so no values may be given. Example: key
					// SF_RECORD_STATE with operator sync yields attributeId -111, searchTypeCode
					// 51 and no defaultValue. Matching here ignores letter case, unlike the
					// general operator lookup.
					if (hasSpecialOperator) {
						//  Need to verify the operator being used for this state field
						switch (attrName) {
							case SF_ERROR:
								if (operator.equalsIgnoreCase("no error")) {
									searchTypeCode = "0";
								} else if (operator.equalsIgnoreCase("warning")) {
									searchTypeCode = "1";
								} else if (operator.equalsIgnoreCase("unknown")) {
									searchTypeCode = "2";
								} else if (operator.equalsIgnoreCase("severe")) {
									searchTypeCode = "3";
								} else if (operator.equalsIgnoreCase("any")) {
									searchTypeCode = "101";
								} else if (operator.equalsIgnoreCase("warning and severe")) {
									searchTypeCode = "102";
								} else {
									reportError("Condition: " + attrName + " operator: " + operator + " can only be 'no error', 'warning', 'severe', 'unknown', 'any', or 'warning and severe'", errors);
									isValidCondition = false;
								}
							  	break;
							case SF_DUPLICATE:
								if (operator.equalsIgnoreCase("true")) {
									searchTypeCode = "23";
								} else if (operator.equalsIgnoreCase("false")) {
									searchTypeCode = "24";
								} else {
									reportError("Condition: " + attrName + " operator: " + operator + " can only be 'true' or 'false'", errors);
									isValidCondition = false;
								}
								break;
							case SF_RECORD_STATE:
								if (operator.equalsIgnoreCase("new")) {
									searchTypeCode = "53";
								} else if(operator.equalsIgnoreCase("sync")) {
									searchTypeCode = "51";
								} else if (operator.equalsIgnoreCase("change")) {
									searchTypeCode = "52";
								} else {
									reportError("Condition: " + attrName + " operator: " + operator + " can only be 'new', 'sync', or 'change'", errors);
									isValidCondition = false;
								}
								break;
							// Reached only by a state field marked Y that has no case here, so
							// adding a Y row to stateFields also needs a matching case.
							default:
								reportError("State Field " + attrName + " has no processing for special operator implemented", errors);
								isValidCondition = false;
								break;
						}
					}
				}
				
				// General path, used for repository attributes and for state fields marked N such
				// as SF_ID or SF_CREATED. The operator's row replaces numValues with its own value
				// count.
				if (! hasSpecialOperator) {
					//  The simple, typical case - not using a special operator for a state field
					
					boolean findOperator = true;
					// Exact, case-sensitive match against the operator names in searchOperators.
					Integer opIndex = searchOperatorMap.get(operator);
					if (opIndex != null) {
						int op = opIndex;
						searchTypeCode = searchOperators[op][SC_CODE_IDX];
						numValues = Integer.parseInt(searchOperators[op][SC_VALUES_IDX]);
						
						// State fields already hold their reserved attributeId, so only other keys
						// are resolved through attrMap; language-suffixed names such as color_fr
						// resolve here too.
						if (! stateFieldNameMap.containsKey(attrName)) {
							
							//  For the simple case user defined attribute was supplied
							attrId = attrMap.get(attrName);
						}
						if (attrId == null) {
							//  The attribute name is not in the repository
							reportError("RestApiHelper.readItems: attribute " + attrName + " not in repository: " + repositoryName, errors);
						} else {
							// Value counts come from the operator: 0 for is null, is not null, is
							// true and is false, 2 for between, and 1 for the rest. An empty
							// string counts as missing.
							if (numValues == 0) {
								if ((value1 != null) && (value1.length() > 0)) {
									reportError("Condition: " + attrName + " operator: " + operator + " must not have value1", errors);
									isValidCondition = false;
								}
								if ((value2 != null) && (value2.length() > 0)) {
									reportError("Condition: " + attrName + " operator: " + operator + " must not have value2", errors);
									isValidCondition = false;
								}
							} else if (numValues == 1) {
								if ((value1 == null) || (value1.length() == 0)) {
									reportError("Condition: " + attrName + " operator: " + operator + " must have value1", errors);
									isValidCondition = false;
								}
								if ((value2 != null) && (value2.length() > 0)) {
									reportError("Condition: " + attrName + " operator: " + operator + " must not have value2", errors);
									isValidCondition = false;
								}
							} else { // numValues == 2 (only "between"?)
								if ((value1 == null) || (value1.length() == 0)) {
									reportError("Condition: " + attrName + " operator: " + operator + " must have value1", errors);
									isValidCondition = false;
								}
								if ((value2 == null) || (value2.length() == 0)) {
									reportError("Condition: " + attrName + " operator: " + operator + " must have value2", errors);
									isValidCondition = false;
								}
							}	
						}//  TODO:  Check integer operators to make sure the value is a numeric value
					} else {
						reportError("RestApiHelper.readItems: attribute " + attrName + " invalid operator: " + operator, errors);
					}
				}
				
				// This count check covers every condition that has an attributeId, special state
				// fields included. For those, numValues is 0, so any value1 or value2 makes the
				// condition invalid.
				if (attrId != null) {
					if (numValues == 0) {
						if ((value1 != null) && (value1.length() > 0)) {
							reportError("Condition: " + attrName + " operator: " + operator + " must not have value1", errors);
							isValidCondition = false;
						}
						if ((value2 != null) && (value2.length() > 0)) {
							reportError("Condition: " + attrName + " operator: " + operator + " must not have value2", errors);
							isValidCondition = false;
						}
					} else if (numValues == 1) {
						if ((value1 == null) || (value1.length() == 0)) {
							reportError("Condition: " + attrName + " operator: " + operator + " must have value1", errors);
							isValidCondition = false;
						}
						if ((value2 != null) && (value2.length() > 0)) {
							reportError("Condition: " + attrName + " operator: " + operator + " must not have value2", errors);
							isValidCondition = false;
						}
					} else { // numValues == 2 (only "between"?)
						if ((value1 == null) || (value1.length() == 0)) {
							reportError("Condition: " + attrName + " operator: " + operator + " must have value1", errors);
							isValidCondition = false;
						}
						if ((value2 == null) || (value2.length() == 0)) {
							reportError("Condition: " + attrName + " operator: " + operator + " must have value2", errors);
							isValidCondition = false;
						}
					}	
				}
				
				
				
				
				if (debugEnabled) {
					System.out.println("RestApiHelper.readItems: attrName=" + attrName +
							"  operator=" + operator +
						    "  numValues=" + numValues +
					        "  value1=" + value1 + "  value2=" + value2 +
					        "  searchTypeCode=" + searchTypeCode + "  attrId=" + attrId +
					        "  isValidCondition=" + isValidCondition);
				}
				
				// Only passing conditions are added to the body; a rejected one is dropped and the
				// others still go out. Example: key price with id 42, operator between, values 10
				// and 20 gives attributeId 42, searchTypeCode 22, defaultValue 10 and
				// defaultValue2 20.
				if (isValidCondition) {
					JSONObject configAttr = new JSONObject();
					configAttrs.put(configAttr);
					
					configAttr.put("attributeId", attrId);
					configAttr.put("searchTypeCode", searchTypeCode);
					if (numValues > 0) {
						configAttr.put("defaultValue", value1);
					}
					if (numValues > 1) {
						configAttr.put("defaultValue2", value2);
					}
				}
			}
			
			// Projection names are split three ways: attribute names go to validProjectionList,
			// and state field names go to stateFieldProjectionList after SF_ID. Unknown names are
			// reported and skipped. A null or empty projection leaves validProjectionList empty,
			// which below means keep all returned fields.
			ArrayList<String>  validProjectionList = new ArrayList<String>();
			if ((projectionList != null) && (projectionList.size() > 0)) {
				Iterator<String> attrs = projectionList.iterator();
				while (attrs.hasNext()) {
					String attrName = attrs.next();
					if (debugEnabled) {
						System.out.println("RestApiHelper.readItems: attrName=" + attrName);
					}
					if (attrMap.containsKey(attrName)) {
						validProjectionList.add(attrName);
					} else if (stateFieldNameMap.containsKey(attrName)) {
						stateFieldProjectionList.add(attrName);
					} else {
						reportError("RestApiHelper.readItems: projectionList attribute: " + attrName + " not valid", errors);
					}
				}
			}
			
			
			if (debugEnabled) {
				System.out.println("RestApiHelper.readItems: requestBody=" + requestBody);
			}
			
			// POSTs the search body with the header map built at the start, so the thread's
			// session cookie goes along.
			EntityEnclosingRequest request = new EntityEnclosingRequest(baseURI, "POST", requestBody, "/webcm/rest/api/items/search", headers);
			if (debugEnabled) {
				System.out.println("RestApiHelper.readItems: get repository request=" + request);
			}
			
			Response response = null;
			try {
				response = request.execute();
			} catch (Exception e) {
				reportError("RestApiHelper.readItems: failed to process request=" + e.getMessage(), errors);
				e.printStackTrace();
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.readItems: response=" + response);
			}
			
			if (response != null) {
				JSONObject body = response.body;
				if (body != null) {
					// A body without data is treated as a server-side failure, and its error and
					// message texts, when present, are added to errors. A data object without
					// itemList makes getJSONArray throw to the caller.
					if (body.has("data")) {
						JSONObject data = body.getJSONObject("data");
						
						if (debugEnabled) {
							System.out.println("RestApiHelper.readItems: getting itemList");
						}
						JSONArray itemList = data.getJSONArray("itemList");
						if (debugEnabled) {
							System.out.println("RestApiHelper.readItems: transferring items");
						}
						for (int i = 0; i < itemList.length(); i++) {
							JSONObject item = itemList.getJSONObject(i);
							// Each item map gets SF_ID from itemId first, whatever the projection.
							String internalRecordId = "" + item.getLong("itemId");
							if (debugEnabled) {
								System.out.println("RestApiHelper.readItems: internalRecordId=" + internalRecordId);
							}
							JSONObject itemDataMap = item.getJSONObject("itemDataMap");
							itemData = new HashMap<String,String>();
							items.add(itemData);
							itemData.put(SF_ID, internalRecordId);
							// With a projection only the requested names appear, each read by its
							// F_ key, so color with id 42 reads F_42. A field missing from the
							// item becomes an empty string, so every requested name is present.
							if ((validProjectionList != null) && (validProjectionList.size() > 0)) {
								Iterator<String> attrs = validProjectionList.iterator();
								while (attrs.hasNext()) {
									String attrName = attrs.next();
									String fid = "F_" + attrMap.get(attrName);
									String value = "";
									if (itemDataMap.has(fid)) {
										value = itemDataMap.getString(fid); 
									}
									
									itemData.put(attrName, value);
								}
								
							} else {
								// Without a projection every returned field is kept and named
								// through sysMap; a key sysMap does not know is reported and left
								// out.
								Iterator attrs = itemDataMap.keys();
								
								while (attrs.hasNext()) {
									String fid = (String)attrs.next();
									String value = itemDataMap.getString(fid);
									String attrName = sysMap.get(fid);
									
									if (attrName != null) {
										itemData.put(attrName, value);
									} else {
										reportError("RestApiHelper.readItems: attribute: " + fid + " not found in sysMap", errors);
									}
									
								}
							}
							if (debugEnabled) {
								System.out.println("RestApiHelper.readItems: stateFieldProjectionList=" + stateFieldProjectionList);
							}
							// Requested state fields are filled from item properties, and numeric
							// codes become the same words that serve as operators in conditions,
							// so a value read here can be searched on again. A code not listed
							// gives unknown: plus the number; for example, recordState 5 becomes
							// unknown: 5.
							if (stateFieldProjectionList.size() > 0) {
								Iterator<String> sf = stateFieldProjectionList.iterator();
								while (sf.hasNext()) {
									String stateFieldName = sf.next();
									
									switch (stateFieldName) {
										// SF_ID is first in this list and was already set above,
										// so it is passed over here.
										case SF_ID:  
											break; //  This was handled when the record was processed
										case SF_CREATED:
											itemData.put(stateFieldName, item.getString("creationDatetime"));
											break;
										case SF_UPDATED:
											itemData.put(stateFieldName, item.getString("attrLastUpdateDatetime"));
											break;
										case SF_ERROR:
											int error = item.getInt("hasError");
											String errorValue = "unknown: " + error;
											
											if (error == 0) {
												errorValue = "no error";
											} else if (error == 1) {
												errorValue = "warning";
											} else if (error == 2) {
												errorValue = "unknown";
											} else if (error == 3) {
												errorValue = "severe";
											}
											itemData.put(stateFieldName, errorValue);
											break;
										case SF_RECORD_STATE:
											int recordState = item.getInt("recordState");
											String recordStateValue = "unknown: " + recordState;
											
											if (recordState == 0) {
												recordStateValue = "new";
											} else if (recordState == 1) {
												recordStateValue = "sync";
											} else if (recordState == 2) {
												recordStateValue = "change";
											}
											itemData.put(stateFieldName, recordStateValue);
											break;
										case SF_DUPLICATE:
											int isDuplicate = item.getInt("isDuplicate");
											String isDuplicateValue = "unknown: " + isDuplicate;
											
											if (isDuplicate == 0) {
												isDuplicateValue = "false";
											} else if (isDuplicate == 1) {
												isDuplicateValue = "true";
											}
											itemData.put(stateFieldName, isDuplicateValue);
											break;
										default:
											reportError("RestApiHelper.readItems: stateField: " + stateFieldName + " not expected in projectionList", errors);
											break;
									}
								}
							}
						}
					} else {
						if (body.has("error")) {
							reportError("REST call error: " + body.getString("error"), errors);
						}
						if (body.has("message")) {
							reportError("REST call message: " + body.getString("message") , errors);
						}
					}
				} else {
					reportError("RestApiHelper.readItems: response body not found", errors);
				}
			}
		}
		
		// Empty when the repository or its maps could not be loaded, the request failed, or
		// nothing matched.
		return items;
	}
	
	//
	//  createItem
	//  Params:
	//     repositoryName:  The name of the repository the item is created in
	//     createMap:       The set of key/value pairs of data
	//
	//
	//  Returns:
	//     The item ID of the newly created item, 0 if an error occurred
	//
	public long createItem(String repositoryName, HashMap<String,String> createMap, StringBuffer errors) {
		// Stays 0 unless the server reports success with data, so 0 is the failure result.
		long repositoryId = 0;
		long itemId = 0;
		
		if (debugEnabled) {
			System.out.println("RestApiHelper.createItem: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.createItem:          createItem()");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.createItem: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.createItem: repositoryName=" + repositoryName +
							   "  createMap=" + createMap);
		}
		
		//  When data cache on application server is cleared by command line re-load caches
		checkCacheCleaned(errors);
		
		HashMap<String,String> itemData = null;
		
		HashMap<String,String> headers = new HashMap<String,String>();
		ArrayList<HashMap<String,String>> conditions = new ArrayList<HashMap<String,String>>();
		headers.put("Cookie", "ewtoken=" + ewToken.get());
		headers.put("Accept", "application/json");
		
		Long repoId = getRepositoryId(repositoryName, errors);
		
		if (repoId != null) {
			repositoryId = repoId;
		}
		
		if (debugEnabled) {
			System.out.println("RestApiHelper.createItem: repoId=" + repoId);
		}

		// Only attrMap is needed, since values are sent under field keys and nothing comes back
		// but the new id.
		HashMap<String,String> attrMap = getRepositoryAttrMap(repositoryName, errors);
		
		if ((repositoryId > 0) && (attrMap != null)) {
			JSONObject requestBody = new JSONObject();
			
			// Each name becomes an F_ plus id key; for example, color=red with color as 42 gives
			// F_42 set to red. Names not in attrMap are reported and left out, and the item is
			// still created from the rest.
			Iterator attrs = createMap.keySet().iterator();
			while (attrs.hasNext()) {
				String attrName = (String)attrs.next();
				String value = createMap.get(attrName);
				String id = attrMap.get(attrName);
				if ((id == null) || (id.equals(SF_ID))) {
					reportError("RestApiHelper.createItem: attribute="
							+ attrName + " = " + value + " not valid attribute - ignored", errors);
				} else {
					requestBody.put("F_" + id, value);
				}
			}
			
			if (debugEnabled) {
				System.out.println("RestApiHelper.createItem: requestBody=" + requestBody);
			}
			
			// The repository id travels in the query string, while the body carries only field
			// keys and their values.
			EntityEnclosingRequest request = new EntityEnclosingRequest(baseURI, "POST", requestBody, "/webcm/rest/api/items?repositoryId=" + repositoryId, headers);
			if (debugEnabled) {
				System.out.println("RestApiHelper.createItem: get repository request=" + request);
			}
			
			Response response = null;
			try {
				response = request.execute();
			} catch (Exception e) {
				reportError("RestApiHelper.createItem: failed to process request=" + e.getMessage(), errors);
				e.printStackTrace();
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.createItem: response=" + response);
			}
			
			if (response != null) {
				JSONObject body = response.body;
				if (debugEnabled) {
					System.out.println("RestApiHelper.createItem: body=" + body);
				}
				
				if (body != null) {
					// status 0 means success. getLong throws when status is missing, and that
					// exception reaches the caller.
					long createStatus = body.getLong("status");
					if (createStatus == 0) {
						JSONObject data = body.getJSONObject("data");
						if (data != null) {
							itemId = data.getLong("itemId");
						}
						if (debugEnabled) {
							System.out.println("RestApiHelper.createItem: itemId=" + itemId);
						}
						
					} else {
						String message = body.getString("message");
						reportError("RestApiHelper.createItem: creation of item failed: status="
								+ createStatus + "  message: " + message, errors);
					}
				} else {
					reportError("RestApiHelper.createItem: response body not found", errors);
				}
			}
		}
		return itemId;
	}
	
	/**
	 * Sends a PATCH to the item's address containing only the fields in updateMap, mapped to F_
	 * keys as createItem does. It returns true only when the server reports status 0. The
	 * repository id must be positive and both its name and id maps must load before any request is
	 * made.
	 */
	public boolean updateItem(String repositoryName, long internalRecordId, HashMap<String,String> updateMap, StringBuffer errors) {
		long repositoryId = 0;
		boolean itemUpdated = false;
			
		if (debugEnabled) {
			System.out.println("RestApiHelper.updateItem: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.updateItem:          updateItem()");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.updateItem: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.updateItem: repositoryName=" + repositoryName +
							   "  updateMap=" + updateMap);
		}
		
		//  When data cache on application server is cleared by command line re-load caches
		checkCacheCleaned(errors);
		
		HashMap<String,String> itemData = null;
		
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Cookie", "ewtoken=" + ewToken.get());
		headers.put("Accept", "application/json");
		
		
		
		if (debugEnabled) {
			System.out.println("RestApiHelper.updateItem: repoIdMap=" + repoIdMap);
		}
		
		
		Long repoId = getRepositoryId(repositoryName, errors);
		
		if (repoId != null) {
			repositoryId = repoId;
		}
		
		if (debugEnabled) {
			System.out.println("RestApiHelper.updateItem: repoId=" + repoId);
		}

		HashMap<String,String> attrMap = getRepositoryAttrMap(repositoryName, errors);
		HashMap<String,String> idMap = getRepositoryIdMap(repositoryName, errors);
		
		if ((repositoryId > 0) && (attrMap != null) && (idMap != null)) {
			JSONObject requestBody = new JSONObject();
			
			Iterator attrs = updateMap.keySet().iterator();
			while (attrs.hasNext()) {
				String attrName = (String)attrs.next();
				String value = updateMap.get(attrName);
				String id = attrMap.get(attrName);
				// Unknown names are reported and skipped; if every name is unknown, an empty body
				// is still sent.
				if (id == null) {
					reportError("RestApiHelper.updateItem: attribute="
							+ attrName + " = " + value + " not valid attribute - ignored", errors);
				} else {
					requestBody.put("F_" + id, value);
				}
			}
			
			if (debugEnabled) {
				System.out.println("RestApiHelper.updateItem: requestBody=" + requestBody);
			}
			
			// The item is addressed by internal id alone; the repository id serves only to load
			// the maps.
			EntityEnclosingRequest request = new EntityEnclosingRequest(baseURI, "PATCH", requestBody, "/webcm/rest/api/items/" + internalRecordId, headers);
			if (debugEnabled) {
				System.out.println("RestApiHelper.updateItem: get repository request=" + request);
			}
			
			Response response = null;
			try {
				response = request.execute();
			} catch (Exception e) {
				reportError("RestApiHelper.updateItem: failed to process request=" + e.getMessage(), errors);
				e.printStackTrace();
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.updateItem: response=" + response);
			}
			
			if (response != null) {
				JSONObject body = response.body;
				if (debugEnabled) {
					System.out.println("RestApiHelper.updateItem: body=" + body);
				}
				
				if (body != null) {
					long updateStatus = body.getLong("status");
					if (updateStatus == 0) {
						itemUpdated = true;
						   if (debugEnabled) {
							   System.out.println("RestApiHelper.updateItem: Record updated");
						   }
						   
					} else {
						String message = body.getString("message");
						reportError("RestApiHelper.updateItem: update of item failed: status="
								+ updateStatus + "  message: " + message, errors);
					}
				} else {
					reportError("RestApiHelper.updateItem: response body not found", errors);
				}
			}
		}
		return itemUpdated;
	}

	/**
	 * Deletes a batch of items in one DELETE request whose JSON body lists their ids, and returns
	 * true only when the server answers with status 0. Unlike the other item methods it needs no
	 * attribute maps, only a positive repository id.
	 */
	public boolean deleteItems(String repositoryName, long[] internalRecordId, StringBuffer errors) {
		long repositoryId = 0;
		boolean itemsDeleted = false;
		// Comma-joined ids, built only for the debug trace; for example, [5, 7] gives 5,7.
		StringBuffer internalRecordIds = new StringBuffer();
		
		for (int i = 0; i < internalRecordId.length; i++) {
			if (i > 0) {
				internalRecordIds.append(",");
			}
			internalRecordIds.append(""+internalRecordId[i]);
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.readItems: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.readItems:          deleteItems()");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.readItems: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.deleteItems: repositoryName=" + repositoryName + "  internalRecordIds=" + internalRecordIds);
		}
		
		//  When data cache on application server is cleared by command line re-load caches
		checkCacheCleaned(errors);
		
		HashMap<String,String> itemData = null;
		
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Cookie", "ewtoken=" + ewToken.get());
		headers.put("Accept", "application/json");
		
		if (debugEnabled) {
			System.out.println("RestApiHelper.deleteItems: repoIdMap=" + repoIdMap);
		}
		
		Long repoId = getRepositoryId(repositoryName, errors);
		
		if (repoId != null) {
			repositoryId = repoId;
		}
		
		if (debugEnabled) {
			System.out.println("RestApiHelper.deleteItems: repoId=" + repoId);
		}

		// An empty id array sends nothing and returns false.
		if ((repositoryId > 0) && (internalRecordId.length > 0)) {
			JSONObject requestBody = new JSONObject();
			
			JSONArray itemIdList = new JSONArray();
			requestBody.put("itemIdList", itemIdList);
			
			for (int i = 0; i < internalRecordId.length; i++) {
				itemIdList.put(internalRecordId[i]);
			}
			
			if (debugEnabled) {
				System.out.println("RestApiHelper.deleteItems: requestBody=" + requestBody);
			}
			
			// The id list is passed as the body of the DELETE request, together with the session
			// cookie headers.
			Request request = new DeleteRequest(baseURI, "DELETE", requestBody, "/webcm/rest/api/items", headers);
			if (debugEnabled) {
				System.out.println("RestApiHelper.deleteItems: request=" + request);
			}
			
			Response response = null;
			try {
				response = request.execute();
			} catch (Exception e) {
				reportError("RestApiHelper.deleteItems: failed to process request=" + e.getMessage(), errors);
				e.printStackTrace();
			}
			if (debugEnabled) {
				System.out.println("RestApiHelper.deleteItems: response=" + response);
			}
			
			if (response != null) {
				JSONObject body = response.body;
				if (debugEnabled) {
					System.out.println("RestApiHelper.deleteItems: body=" + body);
				}
				
				if (body != null) {
					long updateStatus = body.getLong("status");
					if (updateStatus == 0) {
						itemsDeleted = true;
						if (debugEnabled) {
							System.out.println("RestApiHelper.deleteItems: Records deleted");
						}
						
					} else {
						String message = body.getString("message");
						reportError("RestApiHelper.deleteItems: delete of items failed: status="
								+ updateStatus + "  message: " + message, errors);
					}
				} else {
					reportError("RestApiHelper.deleteItems: response body not found", errors);
				}
			}
		}
		return itemsDeleted;
	}
	
	
	/**
	 * Starts a workflow item by POSTing form-encoded parameters to a configured URL and searching
	 * the reply text for a statusCode element. It returns true only for code 100. Missing settings
	 * or arguments are reported and return false before any request. Any exception on the way is
	 * caught and turned into false with two error entries.
	 */
	public boolean newWorkItem(String userLogin, String processFlowName,
			   String activityName,
			   String workItemName,
			   HashMap properties,
			   StringBuffer errors) {
		

			if (debugEnabled) {
			System.out.println("RestApiHelper.newWorkItem: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.newWorkItem:          newWorkItem()");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.newWorkItem: ++++++++++++++++++++++++++++++++");
		}
		if (debugEnabled) {
			System.out.println("RestApiHelper.newWorkItem: userLogin=" + userLogin +
					           "  processFlowName=" + processFlowName +
					           "  activityName=" + activityName +
					           "  workItemName=" + workItemName +
					           "  properties=" + properties);
		}
		
		//  When data cache on application server is cleared by command line re-load caches
		checkCacheCleaned(errors);
		
		// Declared outside the try so the catch can report the URL that was in use.
		String epxURL = null;
		boolean result = false;

		StringBuffer reqParameterStrBuf = new StringBuffer();
		
	    try {
		    // Get properties
			epxURL = servicesProperties.getConfig("epx.URL", null);
			// A blank or whitespace-only userLogin falls back to the configured user name.
			String epxUsername = userLogin;
			if ((epxUsername == null) || (epxUsername.trim().length() == 0)) {
				epxUsername = servicesProperties.getConfig("epx.userName", null);
			}
			String epxGId = servicesProperties.getConfig("epim.gId", null);
			
			// workItemName and properties are optional, and all other values must be non-empty.
			// This message is appended directly rather than through reportError, so it is not
			// printed and has no [ERROR] prefix.
			if ((epxURL == null) || (epxURL.length() == 0) ||
			    (epxUsername == null) || (epxUsername.length() == 0) ||
			    (epxGId == null) || (epxGId.length() == 0) ||
			    (processFlowName == null) || (processFlowName.length() == 0) ||
				(activityName == null) || (activityName.length() == 0))
			{
				errors.append("Required fields not defined: epxURL=" + epxURL +
						      " epxUsename=" + epxUsername +
						      " epxGId=" + epxGId +
						      " processFlowName=" + processFlowName +
						      " activityName=" + activityName);
				return false;
			}
			
			
	 		// The four fixed parameters are username, gId, tm_flowname and tm_startingpoint, each
	 		// value URL-encoded; for example, user1 and flow A give
	 		// username=user1&...&tm_flowname=flow+A.
	 		reqParameterStrBuf.append("username");
	 		reqParameterStrBuf.append("=");
			reqParameterStrBuf.append(URLEncoder.encode(epxUsername, "UTF-8"));
			reqParameterStrBuf.append("&");

			reqParameterStrBuf.append("gId");
	 		reqParameterStrBuf.append("=");
			reqParameterStrBuf.append(URLEncoder.encode(epxGId, "UTF-8"));
			reqParameterStrBuf.append("&");
			
			reqParameterStrBuf.append("tm_flowname");
			reqParameterStrBuf.append("=");
			reqParameterStrBuf.append(URLEncoder.encode(processFlowName, "UTF-8"));
			reqParameterStrBuf.append("&");
			
			reqParameterStrBuf.append("tm_startingpoint");
			reqParameterStrBuf.append("=");
			reqParameterStrBuf.append(URLEncoder.encode(activityName, "UTF-8"));
			
			if (workItemName != null) {
				reqParameterStrBuf.append("&");
				
				reqParameterStrBuf.append("tm_workitemname");
				reqParameterStrBuf.append("=");
				reqParameterStrBuf.append(URLEncoder.encode(workItemName, "UTF-8"));
			}

			// Each extra property is appended as name=value; the value is URL-encoded and a null
			// value becomes empty.
			if ((properties != null) && (properties.size() > 0)) {
				for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
					String paramName = (String)iterator.next();
					String paramValue = (String)properties.get(paramName);

					if (debugEnabled) {
						System.out.println("EpimUtils.newWorkItem: paramName = " + paramName + " paramValue = " + paramValue);
					}
					reqParameterStrBuf.append("&");
					reqParameterStrBuf.append(paramName);
					reqParameterStrBuf.append("=");
					reqParameterStrBuf.append(URLEncoder.encode(paramValue == null? "" : paramValue, "UTF-8"));
				}
			}

			if (debugEnabled) {
				System.out.println("EpimUtils.newWorkItem: epxURL = " + epxURL + "  reqParameterStrBuf = " + reqParameterStrBuf.toString());
			}
		      
			// POST the information to the EPX URL
		    URL url = new URL(epxURL);
	
		    // Open a connection with the EPX server
		    URLConnection con = url.openConnection();
		    
		    // Put in POST related properties in the connection
		    con.setDoInput(true);

		    // Specifies that we want to send output
		    con.setDoOutput(true);

		    // Caching is turned off so each call reaches the server, and the form content type
		    // tells the server how to parse the body.
		    con.setUseCaches(false);
		      
		    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		    // Request params encoded and written to EPX after it is opening for output.
		    DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
		    dataOutputStream.writeBytes(reqParameterStrBuf.toString());
		    dataOutputStream.flush();
		    dataOutputStream.close();

		    // Get the result from the EPX server, the InputStream will contain the response from the server.
		    StringBuffer retBuf = new StringBuffer();
		    // Reading the input stream collects the server's reply, and every line is joined
		    // without line breaks into retBuf.
		    InputStream in = con.getInputStream();

		    BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
		    String lineStr = bufReader.readLine();

			if (debugEnabled) {
				System.out.println("EpimUtils.newWorkItem: result lineStr = " + lineStr);
			}
			
		    while (lineStr != null) {
				retBuf.append(lineStr);
				lineStr = bufReader.readLine();
				if (debugEnabled) {
					System.out.println("EpimUtils.newWorkItem: result - lineStr = " + lineStr);
				}
		    }
		      
		    in.close();

		    if (debugEnabled) {
				System.out.println("EpimUtils.newWorkItem: retBuf = " + retBuf.toString());
			}
		      
		    String statusCode = null;
		    // The status is found by text search rather than XML parsing, taking the text between
		    // the first <statusCode> and </statusCode>.
		    int startIndex = retBuf.indexOf("<statusCode>");
		    int endIndex = retBuf.indexOf("</statusCode>");

		    if (debugEnabled) {
				System.out.println("EpimUtils.newWorkItem: startIndex = " + startIndex + " endIndex=" + endIndex);
			}
		    
		    if ((startIndex > 0) && (endIndex > 0)) {
				statusCode = retBuf.substring(startIndex + "<statusCode>".length(), endIndex);
				
				if (debugEnabled) {
					System.out.println("EpimUtils.newWorkItem: statusCode = " + statusCode);
				}

				// 100 is the only success code. For any other code, the text between
				// <statusMessage> and </statusMessage>, when found, is appended as Status=
				// followed by that text.
				if ((statusCode != null) && (statusCode.equals("100"))) {
					result = true;
				} else {
					startIndex = retBuf.indexOf("<statusMessage>");
					endIndex = retBuf.indexOf("</statusMessage>");
					if (debugEnabled) {
						System.out.println("EpimUtils.newWorkItem: startIndex = " + startIndex + " endIndex=" + endIndex);
					}
					
					if ((startIndex > 0) && (endIndex > 0)) {
						String statusMessage = retBuf.substring(startIndex + "<statusMessage>".length(), endIndex);
				        errors.append("Status=" + statusMessage);
					}
				}
		    }
		}  catch (Exception ex) {
			// Any failure in building, sending or reading the request ends here. The parameter
			// string is recorded as well, so the exact request can be seen in errors.
			reportError("RestApiHelper.newWorkItem: unexpected error: " + ex.getMessage(), errors);
			reportError("RestApiHelper.newWorkItem: EPX URL=" + epxURL + "  reqParameterStrBuf=" + reqParameterStrBuf, errors);
			result = false;
	    }	
			
	    return result;
	}
}
