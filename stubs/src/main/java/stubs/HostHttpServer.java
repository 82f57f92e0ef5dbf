// Stand-in for the host product: the HTTP endpoints the services call (start a work item at epx.URL, custom/ProcessCustReqs.jsp,
// the REST API under /webcm/rest/api, enable.dam/ValidateImage.ashx), served on 127.0.0.1 at host.properties http.port, plain SQL through HostDb.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public final class HostHttpServer {
	private static HttpServer server;
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static final String ATTRS = "select a.FORMAT_ATTR_ID as \"attributeId\", a.NAME as \"name\", a.MULTI_LANG_SUPPORT_IND as \"multiLangSupportInd\","
			+ " a.PKEY_SEQ_NUM as \"pkeySeqNum\" from B_FORMAT_ATTR a join B_MASTER_REPOSITORY r on r.PROFILE_ID = a.PROFILE_ID"
			+ " where r.MASTER_REPOSITORY_ID = ? order by a.SEQUENCE_NUM, a.FORMAT_ATTR_ID";
	// REST search type codes: {e} the field, {s} the field as text, {t} its type
	private static final Map<String, String> OPS = new HashMap<>();
	static {
		String[] ops = {"0", "{s} ilike '%' || ? || '%'", "1", "lower({s}) = lower(?)", "10", "{e} = cast(? as {t})", "11", "{e} <> cast(? as {t})",
				"12", "{e} > cast(? as {t})", "13", "{e} >= cast(? as {t})", "14", "{e} < cast(? as {t})", "15", "{e} <= cast(? as {t})",
				"16", "{s} like ?", "17", "{s} not like ?", "18", "coalesce({s}, '') = ''", "19", "coalesce({s}, '') <> ''",
				"20", "{e} in (select cast(unnest(string_to_array(?, ',')) as {t}))", "21", "{e} not in (select cast(unnest(string_to_array(?, ',')) as {t}))",
				"22", "{e} between cast(? as {t}) and cast(? as {t})", "23", "lower({s}) in ('1', 'true', 'y', 'yes')",
				"24", "coalesce(lower({s}), '') not in ('1', 'true', 'y', 'yes')", "25", "{s} like ? || '%'", "26", "{s} like '%' || ?"};
		for (int i = 0; i < ops.length; i += 2) {
			OPS.put(ops[i], ops[i + 1]);
		}
	}

	private HostHttpServer() {}

	public static synchronized HttpServer start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(HostDb.config("http.port", "80"))), 0);
			server.createContext("/", HostHttpServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return server;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			((ExecutorService) server.getExecutor()).shutdown();
			server = null;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), in = new String(ex.getRequestBody().readAllBytes(), UTF_8), body;
		boolean rest = path.startsWith("/webcm/rest/api/"), xml = path.startsWith("/epx/") || path.endsWith(".ashx");
		int code = 200;
		try {
			Map<String, String> form = rest ? null : form(in);
			if (rest) {
				body = rest(ex, path.substring(16), in.isBlank() ? "{}" : in);
			} else if (path.equals("/epx/startWorkItem")) {
				body = startWorkItem(form);
			} else if (path.endsWith("/custom/ProcessCustReqs.jsp")) {
				body = custom(form, ex.getRequestHeaders().getFirst("custTK")).toString();
			} else if (path.equals("/enable.dam/ValidateImage.ashx")) {
				body = "<result>" + validateImage(form) + "</result>";
			} else {
				throw new NoSuchElementException(path);
			}
		} catch (Exception e) {
			String m = e.getClass().getSimpleName() + ": " + e.getMessage();
			code = !rest ? 200 : e instanceof SecurityException ? 401 : e instanceof NoSuchElementException ? 404 : e instanceof IllegalArgumentException ? 400 : 500;
			body = rest ? new JSONObject().put("status", 1).put("message", m).toString() : path.startsWith("/epx/") ? workItemStatus(400, m, null)
					: xml ? "<result>" + m + "</result>" : new JSONObject().put("status", "Error").put("msg", m).toString();
		}
		byte[] out = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", (xml ? "text/xml" : "application/json") + "; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(out);
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String p : s == null ? new String[0] : s.split("&")) {
			int i = p.indexOf('=');
			if (!p.isEmpty()) {
				m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
			}
		}
		return m;
	}

	private static <T> T need(T value, String what) {
		if (value == null) {
			throw new NoSuchElementException(what + " not found");
		}
		return value;
	}

	private static String q(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static long repoId(String name) {
		return ((Number) need(HostDb.value("epim", "select MASTER_REPOSITORY_ID from B_MASTER_REPOSITORY where NAME = ?", name), "repository " + name)).longValue();
	}

	private static String table(long repoId) {
		return q((String) need(HostDb.value("epim", "select NAME from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = ?", repoId), "repository " + repoId));
	}

	/** The host's system names of a repository's attributes ("F_id", "F_id_ext" for each other active language) to its table's columns. */
	private static Map<String, String> columns(long repoId) {
		Map<String, String> m = new LinkedHashMap<>();
		List<Map<String, Object>> langs = HostDb.rows("epim", "select EXTENSION from B_LANGUAGE where ACTIVE_IND = 1 and DEFAULT_IND <> 1");
		for (Map<String, Object> a : HostDb.rows("epim", ATTRS, repoId)) {
			m.put("F_" + a.get("attributeId"), (String) a.get("name"));
			for (Map<String, Object> l : langs) {
				m.put("F_" + a.get("attributeId") + "_" + l.get("extension"), a.get("name") + "_" + l.get("extension"));
			}
		}
		return m;
	}

	/** Writes an item's values (column -> value) through HostDb.saveItem; itemId 0 creates it. */
	private static long saveItem(long repoId, long itemId, Map<String, String> values) {
		table(repoId);
		long id = HostDb.saveItem(repoId, itemId, values);
		if (id == 0) {
			throw new NoSuchElementException("item " + itemId + " not found");
		}
		return id;
	}

	private static String rest(HttpExchange ex, String path, String in) {
		String method = ex.getRequestMethod(), auth = ex.getRequestHeaders().getFirst("Authorization"), cookie = ex.getRequestHeaders().getFirst("Cookie");
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String[] p = path.split("/");
		if (path.equals("login")) {
			String login = new String(Base64.getDecoder().decode(auth == null ? "" : auth.replaceFirst("^Basic ", "")), UTF_8).split(":")[0];
			if (HostDb.value("epim", "select LOGIN from B_USER where LOGIN = ?", login) == null) {
				throw new SecurityException("unknown user " + login);
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			ex.getResponseHeaders().add("Set-Cookie", "ewtoken=" + token + "; Path=/");
			return new JSONObject().put("status", 0).put("access_token", token).put("token_type", "Bearer").toString();
		}
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : cookie != null ? cookie.replaceFirst(".*ewtoken=([^;]*).*", "$1") : "";
		if (!tokens.contains(token)) {
			throw new SecurityException("not logged in");
		}
		JSONObject body = new JSONObject(in), answer = new JSONObject().put("status", 0);
		if (path.equals("languages")) {
			return answer.put("data", HostDb.rows("epim", "select EXTENSION as \"extension\", ACTIVE_IND as \"activeInd\", DEFAULT_IND as \"defaultInd\""
					+ " from B_LANGUAGE order by SEQUENCE_NUM")).toString();
		} else if (path.equals("repositories")) {
			String name = query.get("name");
			return answer.put("data", HostDb.rows("epim", "select MASTER_REPOSITORY_ID as \"repositoryId\", NAME as \"name\" from B_MASTER_REPOSITORY"
					+ (name == null ? "" : " where NAME = ?") + " order by 1", name == null ? new Object[0] : new Object[] {name})).toString();
		} else if (p.length == 3 && p[0].equals("repositories") && p[2].equals("attributes")) {
			return answer.put("data", HostDb.rows("epim", ATTRS, Long.parseLong(p[1]))).toString();
		} else if (path.equals("items/search")) {
			return answer.put("data", new JSONObject().put("itemList", search(body))).toString();
		} else if (path.equals("items") && method.equals("POST")) {
			long repoId = Long.parseLong(need(query.get("repositoryId"), "repositoryId"));
			return answer.put("data", new JSONObject().put("itemId", saveItem(repoId, 0, values(repoId, body)))).toString();
		} else if (p.length == 2 && p[0].equals("items") && method.equals("PATCH")) {
			long itemId = Long.parseLong(p[1]);
			long repoId = ((Number) need(HostDb.value("epim", "select REPOSITORY_ID from B_MASTER_REPOSITORY_ITEM where ITEM_ID = ?", itemId), "item " + itemId)).longValue();
			saveItem(repoId, itemId, values(repoId, body));
			return answer.toString();
		} else if (path.equals("items") && method.equals("DELETE")) {
			for (Object id : body.getJSONArray("itemIdList")) {
				Object repoId = need(HostDb.value("epim", "select REPOSITORY_ID from B_MASTER_REPOSITORY_ITEM where ITEM_ID = ?", id), "item " + id);
				HostDb.update("epim", "delete from " + table(((Number) repoId).longValue()) + " where \"InternalRecordId\" = ?", id);
				HostDb.update("epim", "delete from B_MASTER_REPOSITORY_ITEM where ITEM_ID = ?", id);
			}
			return answer.toString();
		}
		throw new NoSuchElementException(method + " " + path);
	}

	private static Map<String, String> values(long repoId, JSONObject body) {
		Map<String, String> cols = columns(repoId), values = new LinkedHashMap<>();
		for (String key : body.keySet()) {
			values.put(need(cols.get(key), "attribute " + key), body.isNull(key) ? null : body.get(key).toString());
		}
		return values;
	}

	private static JSONArray search(JSONObject body) {
		long repoId = body.getLong("repositoryId");
		Map<String, String> cols = columns(repoId);
		StringBuilder where = new StringBuilder("i.REPOSITORY_ID = ?");
		List<Object> args = new ArrayList<>(List.of(repoId));
		for (Object config : body.optJSONArray("searchConfigList", new JSONArray())) {
			JSONObject c = (JSONObject) config;
			List<String> conds = new ArrayList<>();
			for (Object attr : c.optJSONArray("searchConfigAttrs", new JSONArray())) {
				conds.add(condition((JSONObject) attr, cols, args));
			}
			if (!conds.isEmpty()) {
				where.append(" and (").append(String.join(c.optBoolean("andInd", true) ? " and " : " or ", conds)).append(")");
			}
		}
		int pageSize = body.optInt("pageSize", 100);
		args.add(pageSize);
		args.add((long) (body.optInt("page", 1) - 1) * pageSize);
		JSONArray items = new JSONArray();
		for (Map<String, Object> r : HostDb.rows("epim", "select i.ITEM_ID as \"itemId\", cast(i.CREATION_DATETIME as text) as \"creationDatetime\","
				+ " cast(i.ATTR_LAST_UPDATE_DATETIME as text) as \"attrLastUpdateDatetime\", i.HAS_ERROR_IND as \"hasError\", i.RECORD_STATE as \"recordState\","
				+ " i.IS_DUPLICATE as \"isDuplicate\", r.* from B_MASTER_REPOSITORY_ITEM i join " + table(repoId) + " r on r.\"InternalRecordId\" = i.ITEM_ID where "
				+ where + " order by i.ITEM_ID limit ? offset ?", args.toArray())) {
			JSONObject item = new JSONObject(), data = new JSONObject();
			for (String key : List.of("itemId", "creationDatetime", "attrLastUpdateDatetime", "hasError", "recordState", "isDuplicate")) {
				item.put(key, r.get(key));
			}
			for (Map.Entry<String, String> col : cols.entrySet()) {
				if (r.get(col.getValue()) != null) {
					data.put(col.getKey(), r.get(col.getValue()).toString());
				}
			}
			items.put(item.put("itemDataMap", data));
		}
		return items;
	}

	private static String condition(JSONObject c, Map<String, String> cols, List<Object> args) {
		String id = c.get("attributeId").toString(), op = c.get("searchTypeCode").toString(), e, t = "text";
		if (id.equals("-111")) {
			return "i.RECORD_STATE = " + (op.equals("53") ? 0 : op.equals("51") ? 1 : 2);
		} else if (id.equals("-117")) {
			return "i.HAS_ERROR_IND " + (op.equals("101") ? "> 0" : op.equals("102") ? "in (1, 3)" : "= " + Integer.parseInt(op));
		} else if (id.equals("-1")) {
			e = "concat_ws(' ', r." + String.join(", r.", cols.values().stream().map(HostHttpServer::q).toList()) + ")";
		} else if (id.equals("-101")) {
			e = "i.IS_DUPLICATE";
		} else if (id.equals("-104") || id.equals("-115")) {
			e = id.equals("-104") ? "i.CREATION_DATETIME" : "i.ATTR_LAST_UPDATE_DATETIME";
			t = "timestamp";
		} else if (id.equals("-106")) {
			e = "i.ITEM_ID";
			t = "bigint";
		} else {
			e = "r." + q(need(cols.get("F_" + id), "attribute " + id));
		}
		String sql = need(OPS.get(op), "searchTypeCode " + op).replace("{e}", e).replace("{s}", "cast(" + e + " as text)").replace("{t}", t);
		for (int i = 0, n = sql.length() - sql.replace("?", "").length(); i < n; i++) {
			args.add(c.optString(i == 0 ? "defaultValue" : "defaultValue2", null));
		}
		return sql;
	}

	private static String workItemStatus(int code, String message, Object workItemId) {
		return "<?xml version=\"1.0\"?><response><statusCode>" + code + "</statusCode><statusMessage>" + message.replace("<", "&lt;")
				+ "</statusMessage>" + (workItemId == null ? "" : "<workItemId>" + workItemId + "</workItemId>") + "</response>";
	}

	/** A new work item of the process tm_flowname, its current version at the activity tm_startingpoint, the other fields its properties. */
	private static String startWorkItem(Map<String, String> f) {
		Map<String, String> props = new LinkedHashMap<>(f);
		for (String k : List.of("username", "gId", "tm_flowname", "tm_startingpoint", "tm_workitemname")) {
			props.remove(k);
		}
		Object user = need(HostDb.value("epx", "select USER_ID from S_USER where LOGIN = ?", f.get("username")), "user " + f.get("username"));
		Object activity = need(HostDb.value("epx", "select a.ACTIVITY_ID from P_ACTIVITY a join P_PROCESS p on p.PROCESS_ID = a.PROCESS_ID where p.NAME = ? and a.NAME = ?",
				f.get("tm_flowname"), f.get("tm_startingpoint")), "activity " + f.get("tm_startingpoint") + " of process " + f.get("tm_flowname"));
		Object item = HostDb.value("epx", "insert into P_WORK_ITEM (PROCESS_ID, CREATED_BY, NAME) select PROCESS_ID, ?, ? from P_ACTIVITY where ACTIVITY_ID = ?"
				+ " returning WORK_ITEM_ID", user, f.get("tm_workitemname"), activity);
		Object version = HostDb.value("epx", "insert into P_WORK_ITEM_VERSION (WORK_ITEM_ID, ACTIVITY_ID, OWNER_USER_ID) values (?, ?, ?) returning WORK_VERSION_ID",
				item, activity, user);
		for (Map.Entry<String, String> p : props.entrySet()) {
			HostDb.update("epx", "insert into P_WORK_ITEM_PROPERTY (WORK_VERSION_ID, PROPERTY_KEY, PROPERTY_VALUE) values (?, ?, ?)", version, p.getKey(), p.getValue());
		}
		return workItemStatus(100, "OK", item);
	}

	private static String validateImage(Map<String, String> f) throws IOException {
		File file = new File(f.get("dirpath"), f.get("imagename"));
		BufferedImage image = ImageIO.read(file);
		int width = f.get("validwidth").isBlank() ? 0 : Integer.parseInt(f.get("validwidth").trim());
		int height = f.get("validheight").isBlank() ? 0 : Integer.parseInt(f.get("validheight").trim());
		return image == null ? "not an image: " + file : image.getWidth() < width || image.getHeight() < height
				? "image " + image.getWidth() + "x" + image.getHeight() + " is smaller than " + width + "x" + height : "ok";
	}

	/** The host's custom request page: its jobs are done at once and leave a finished B_JOB row (status 2). */
	private static JSONObject custom(Map<String, String> p, String custTK) throws IOException {
		String tk = new String(Base64.getDecoder().decode(URLDecoder.decode(need(custTK, "custTK"), UTF_8)), UTF_8);
		Session session = new Session();
		session.setSessionId(tk.substring(0, tk.lastIndexOf('_', tk.lastIndexOf('_') - 1)));
		session.setUserId(Long.valueOf(tk.substring(tk.lastIndexOf('_') + 1)));
		JSONObject ok = new JSONObject().put("status", "OK");
		switch (need(p.get("custAction"), "custAction")) {
		case "exportRepoRecordsBySavedSetIdOrItemIds": {
			long repoId = repoId(p.get("repoName"));
			if (p.get("repoPrefName") != null && !p.get("repoPrefName").isEmpty()) {
				need(HostDb.value("epim", "select 1 from B_USER_PREFERENCE where MASTER_REPOSITORY_ID = ? and NAME = ?", repoId, p.get("repoPrefName")), "preference " + p.get("repoPrefName"));
			}
			String name = p.get("exportFileName"), file = name + "/" + name + "." + ("xlsx".equalsIgnoreCase(p.get("fileFormat")) ? "xlsx" : "csv");
			File dir = new File(HostDb.config("export.output.path", "/tmp"));
			List<String> attrs = HostDb.rows("epim", ATTRS, repoId).stream().map(a -> (String) a.get("name")).toList();
			List<List<String>> rows = new ArrayList<>(List.of(attrs));
			for (Map<String, Object> r : HostDb.rows("epim", "select * from " + table(repoId) + " where \"InternalRecordId\" = any(?) order by 1", (Object) items(p))) {
				rows.add(attrs.stream().map(a -> r.get(a) == null ? "" : r.get(a).toString()).toList());
			}
			write(new File(dir, file), rows);
			return ok.put("jobId", job("export", file)).put("fileDir", dir.getPath() + "/");
		}
		case "makeSyncInJob": {
			JSONObject o = XML.toJSONObject(p.get("syncInParams"), true).getJSONObject("SyncInHelper");
			if ("1".equals(p.get("needUpdateSyncInHelper"))) {
				o.put("repositoryId", repoId(p.get("targetRepoName")));
				o.put("importConfigId", need(HostDb.value("epim", "select IMPORT_CONFIG_ID from B_IMPORT_CONFIG where NAME = ?", p.get("targetImportCfgName")),
						"import template " + p.get("targetImportCfgName")));
			}
			return ok.put("jobId", String.valueOf(new EJBServer().syncIn(session, XML.toString(o, "SyncInHelper"))));
		}
		case "makeUpdatAllJob": {
			Map<String, String> values = new LinkedHashMap<>();
			for (Object a : new JSONArray(p.get("attrNameValListJsonStr"))) {
				values.put(((JSONObject) a).getString("name"), ((JSONObject) a).optString("val"));
			}
			long repoId = repoId(p.get("repoName"));
			long[] ids = items(p);
			for (long id : ids) {
				saveItem(repoId, id, values);
			}
			return ok.put("jobId", ids.length == 0 ? "0" : job("updateAll", null));
		}
		case "customUpdateTargetRepoRecords": {
			long src = repoId(p.get("srcRepoName"));
			for (long id : items(Map.of("itemIds", p.get("srcRepoItemIds")))) {
				List<Map<String, Object>> rows = HostDb.rows("epim", "select * from " + table(src) + " where \"InternalRecordId\" = ?", id);
				Map<String, Object> s = need(rows.isEmpty() ? null : rows.get(0), "item " + id);
				long target = repoId(String.valueOf(s.get(p.get("srcRepoAttrForTargetRepoName"))));
				StringBuilder where = new StringBuilder("true");
				List<Object> args = new ArrayList<>();
				for (Object a : new JSONArray(p.get("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr"))) {
					where.append(" and ").append(q(String.valueOf(s.get(((JSONObject) a).getString("nameAttr"))))).append(" = ?");
					args.add(s.get(((JSONObject) a).getString("valAttr")));
				}
				Map<String, String> values = new LinkedHashMap<>();
				for (Object a : new JSONArray(p.get("srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr"))) {
					Object v = s.get(((JSONObject) a).getString("valAttr"));
					values.put(String.valueOf(s.get(((JSONObject) a).getString("nameAttr"))), v == null ? null : v.toString());
				}
				for (Map<String, Object> t : HostDb.rows("epim", "select \"InternalRecordId\" from " + table(target) + " where " + where, args.toArray())) {
					saveItem(target, ((Number) t.get("InternalRecordId")).longValue(), values);
				}
			}
			return ok;
		}
		case "customChangeXlsxFilePartialData":
			changeXlsx(new JSONObject(p.get("jsonXlsxFileChangeParams")));
			return ok;
		case "importCodeSets": {
			Object set = need(HostDb.value("epim", "select CODE_SET_ID from B_CODE_SET where NAME = ?", p.get("codeSetName")), "code set " + p.get("codeSetName"));
			List<List<String>> rows = read(p.get("filePath"), "xlsx".equalsIgnoreCase(p.get("fileType")), p.get("encoding"), p.get("delimiter"), p.get("textQualifier"));
			Set<String> codes = new HashSet<>();
			for (int i = 1; i < rows.size(); i++) {
				List<String> r = new ArrayList<>(rows.get(i));
				while (r.size() < 3) {
					r.add("");
				}
				codes.add(r.get(0));
				boolean exists = HostDb.value("epim", "select 1 from B_CODE_SET_DETAIL where CODE_SET_ID = ? and CODE = ?", set, r.get(0)) != null;
				if (exists && "1".equals(p.get("updateFlag"))) {
					HostDb.update("epim", "update B_CODE_SET_DETAIL set DESCRIPTION = ?, PARENT_CODE = nullif(?, '') where CODE_SET_ID = ? and CODE = ?", r.get(1), r.get(2), set, r.get(0));
				} else if (!exists && "1".equals(p.get("addFlag"))) {
					HostDb.update("epim", "insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE, DESCRIPTION, PARENT_CODE, SEQUENCE_NUM) values (?, ?, ?, nullif(?, ''), ?)",
							set, r.get(0), r.get(1), r.get(2), i);
				}
			}
			if ("1".equals(p.get("deleteFlag"))) {
				HostDb.update("epim", "delete from B_CODE_SET_DETAIL where CODE_SET_ID = ? and CODE <> all(?)", set, codes.toArray(new String[0]));
			}
			return ok;
		}
		default:
			throw new IllegalArgumentException("unknown custAction " + p.get("custAction"));
		}
	}

	private static long[] items(Map<String, String> p) {
		String savedSet = p.get("savedSetId"), ids = p.get("itemIds");
		if (savedSet != null && !savedSet.isEmpty()) {
			return HostDb.rows("epim", "select ITEM_ID from B_SAVED_SET_ITEM where SAVED_SET_ID = ? order by 1", Long.parseLong(savedSet)).stream()
					.mapToLong(r -> ((Number) r.get("item_id")).longValue()).toArray();
		}
		return ids == null ? new long[0] : List.of(ids.split(",")).stream().filter(s -> !s.isBlank()).mapToLong(s -> Long.parseLong(s.trim())).toArray();
	}

	private static String job(String type, String fileName) {
		return String.valueOf(HostDb.value("epim", "insert into B_JOB (STATUS, JOB_TYPE, FILE_NAME) values (2, ?, ?) returning JOB_ID", type, fileName));
	}

	/** Fills the table area of each data file's sheet: names along its first row (V) or column (H), record k in the k-th row (column) after it. */
	private static void changeXlsx(JSONObject o) throws IOException {
		try (InputStream in = new FileInputStream(o.getString("srcStaticTemplateFilePath")); XSSFWorkbook wb = new XSSFWorkbook(in)) {
			DataFormatter fmt = new DataFormatter();
			for (Object x : o.getJSONArray("dataFileDeltaInfoMapList")) {
				JSONObject d = (JSONObject) x;
				List<List<String>> data = read(d.getString("dataFilePath"), "xlsx".equalsIgnoreCase(d.optString("dataFileType")), d.optString("dataFileEncoding"),
						d.optString("dataFileDelim"), "\"");
				Sheet s = wb.getSheetAt(Integer.parseInt(d.optString("dataApplySheetNum", "0")));
				CellReference a = new CellReference(d.getString("dataApplyStartCellRef")), b = new CellReference(d.getString("dataApplyEndCellRef"));
				boolean v = !d.optString("dataApplyDerection").toUpperCase().startsWith("H");
				for (int j = 0; j <= (v ? b.getCol() - a.getCol() : b.getRow() - a.getRow()); j++) {
					int row = a.getRow() + (v ? 0 : j), col = a.getCol() + (v ? j : 0);
					int c = data.get(0).indexOf(fmt.formatCellValue(cell(s, row, col)));
					for (int k = 1; c >= 0 && k < data.size() && k <= (v ? b.getRow() - a.getRow() : b.getCol() - a.getCol()); k++) {
						cell(s, row + (v ? k : 0), col + (v ? 0 : k)).setCellValue(c < data.get(k).size() ? data.get(k).get(c) : "");
					}
				}
			}
			try (OutputStream out = new FileOutputStream(o.getString("outputFilePath"))) {
				wb.write(out);
			}
		}
	}

	private static Cell cell(Sheet s, int r, int c) {
		Row row = s.getRow(r) == null ? s.createRow(r) : s.getRow(r);
		return row.getCell(c) == null ? row.createCell(c) : row.getCell(c);
	}

	/** Rows of a csv file (delimiter, text qualifier) or of the first sheet of an xlsx file. */
	private static List<List<String>> read(String path, boolean xlsx, String encoding, String delimiter, String qualifier) throws IOException {
		List<List<String>> rows = new ArrayList<>();
		if (xlsx) {
			try (InputStream in = new FileInputStream(path); XSSFWorkbook wb = new XSSFWorkbook(in)) {
				DataFormatter fmt = new DataFormatter();
				for (Row r : wb.getSheetAt(0)) {
					List<String> row = new ArrayList<>();
					for (int c = 0; c < r.getLastCellNum(); c++) {
						row.add(fmt.formatCellValue(r.getCell(c)));
					}
					rows.add(row);
				}
			}
			return rows;
		}
		char d = delimiter == null || delimiter.isEmpty() || delimiter.equals("COMMA") ? ',' : delimiter.charAt(0);
		char tq = qualifier == null || qualifier.isEmpty() ? 0 : qualifier.charAt(0);
		for (String line : Files.readAllLines(new File(path).toPath(), Charset.forName(encoding == null || encoding.isEmpty() ? "UTF-8" : encoding))) {
			List<String> row = new ArrayList<>();
			StringBuilder b = new StringBuilder();
			boolean quoted = false;
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (c == tq && quoted && i + 1 < line.length() && line.charAt(i + 1) == tq) {
					b.append(line.charAt(++i));
				} else if (c == tq && tq != 0) {
					quoted = !quoted;
				} else if (c == d && !quoted) {
					row.add(b.toString());
					b.setLength(0);
				} else {
					b.append(c);
				}
			}
			row.add(b.toString());
			if (!line.isBlank()) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static void write(File file, List<List<String>> rows) throws IOException {
		file.getParentFile().mkdirs();
		if (file.getName().endsWith(".xlsx")) {
			try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
				Sheet s = wb.createSheet();
				for (int r = 0; r < rows.size(); r++) {
					for (int c = 0; c < rows.get(r).size(); c++) {
						cell(s, r, c).setCellValue(rows.get(r).get(c));
					}
				}
				wb.write(out);
			}
			return;
		}
		try (PrintWriter out = new PrintWriter(file, UTF_8)) {
			for (List<String> row : rows) {
				out.println(String.join(",", row.stream().map(v -> v.matches("(?s).*[,\"\r\n].*") ? "\"" + v.replace("\"", "\"\"") + "\"" : v).toList()));
			}
		}
	}
}
