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
				config(db + ".connection.password", null));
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
