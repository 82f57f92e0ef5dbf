// Stand-in for the host product: its settings (host.properties) and plain SQL over its epim and epx databases.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class HostDb {
	private static final Properties config = new Properties();
	static {
		try (InputStream in = HostDb.class.getResourceAsStream("/host.properties")) {
			config.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private HostDb() {}

	/** A host setting: a system property of the same name wins over host.properties. */
	public static String config(String key, String defaultValue) {
		return System.getProperty(key, config.getProperty(key, defaultValue));
	}

	/** db is "epim" or "epx". */
	public static Connection connect(String db) throws SQLException {
		return DriverManager.getConnection(config(db + ".connection.url", null), config(db + ".connection.username", null),
				config(db + ".stub.password", null));
	}

	/** Rows of a query, each a map from column label to value, in column order. */
	public static List<Map<String, Object>> rows(String db, String sql, Object... args) {
		try (Connection c = connect(db); PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
			List<Map<String, Object>> rows = new ArrayList<>();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	/** First column of the first row, or null. */
	public static Object value(String db, String sql, Object... args) {
		List<Map<String, Object>> rows = rows(db, sql, args);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	/** Runs an insert, update, delete or DDL statement; returns the update count. */
	public static int update(String db, String sql, Object... args) {
		try (Connection c = connect(db); PreparedStatement ps = prepare(c, sql, args)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	/**
	 * Writes an item of repository repoId: values (attribute name -> value) to its row of the repository's table, and its key
	 * (the attributes with a PKEY_SEQ_NUM) to PK_COL_n of B_MASTER_REPOSITORY_ITEM. itemId 0 creates the item.
	 * Returns the item's id, or 0 when there is no such item.
	 */
	public static long saveItem(long repoId, long itemId, Map<String, ?> values) {
		String table = quote((String) value("epim", "select NAME from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = ?", repoId));
		if (itemId == 0) {
			itemId = ((Number) value("epim", "insert into B_MASTER_REPOSITORY_ITEM (REPOSITORY_ID) values (?) returning ITEM_ID", repoId)).longValue();
			update("epim", "insert into " + table + " (\"InternalRecordId\") values (?)", itemId);
		}
		StringBuilder set = new StringBuilder();
		List<Object> args = new ArrayList<>();
		for (Map.Entry<String, ?> e : values.entrySet()) {
			set.append(quote(e.getKey())).append(" = ?, ");
			args.add(e.getValue());
		}
		args.add(itemId);
		if (update("epim", "update " + table + " set " + set + "\"Data_Last_Updated\" = now() where \"InternalRecordId\" = ?", args.toArray()) == 0) {
			return 0;
		}
		StringBuilder keys = new StringBuilder();
		for (Map<String, Object> a : rows("epim", "select a.NAME, a.PKEY_SEQ_NUM from B_FORMAT_ATTR a join B_MASTER_REPOSITORY r on r.PROFILE_ID = a.PROFILE_ID"
				+ " where r.MASTER_REPOSITORY_ID = ? and a.PKEY_SEQ_NUM between 1 and 5", repoId)) {
			keys.append("PK_COL_").append(a.get("pkey_seq_num")).append(" = t.").append(quote((String) a.get("name"))).append(", ");
		}
		update("epim", "update B_MASTER_REPOSITORY_ITEM i set " + keys + "ATTR_LAST_UPDATE_DATETIME = now() from " + table
				+ " t where t.\"InternalRecordId\" = i.ITEM_ID and i.ITEM_ID = ?", itemId);
		return itemId;
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/** Runs an SQL script on epim; a line "\\connect epx" switches the rest of it to epx (as psql does). */
	public static void runScript(Path file) throws IOException, SQLException {
		String[] parts = Files.readString(file).split("\\\\connect epx");
		for (int i = 0; i < parts.length; i++) {
			try (Connection c = connect(i == 0 ? "epim" : "epx")) {
				c.createStatement().execute(parts[i]);
			}
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}
}
