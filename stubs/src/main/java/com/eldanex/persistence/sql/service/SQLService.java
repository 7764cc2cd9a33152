/* Stand-in for the Eldanex platform class com.eldanex.persistence.sql.service.SQLService, written from this project's calls. */
package com.eldanex.persistence.sql.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.providers.h2.H2Provider;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The core's storage in the H2 database of an {@link H2Provider}. Every value goes in as a
 * PreparedStatement parameter; property maps are stored as java.util.Properties text.
 */
public class SQLService implements IPersistenceService {
	private static final String[] TABLES = {
		"CREATE TABLE IF NOT EXISTS PC_MEMBERS (ACCOUNTID VARCHAR(64) NOT NULL, USERID VARCHAR_IGNORECASE(255) NOT NULL,"
			+ " PROPS VARCHAR, PRIMARY KEY (ACCOUNTID, USERID))",
		"CREATE TABLE IF NOT EXISTS CONTACTS (USERID VARCHAR_IGNORECASE(255) NOT NULL, DEVICEID VARCHAR_IGNORECASE(255) NOT NULL,"
			+ " PROPS VARCHAR, PRIMARY KEY (USERID, DEVICEID))",
		"CREATE TABLE IF NOT EXISTS SPACES (SPACEID VARCHAR(255) PRIMARY KEY, SPACETYPE TINYINT, SUBJECT VARCHAR(2000), OPTIONS VARCHAR)",
		"CREATE TABLE IF NOT EXISTS SENT_FILES (ID BIGINT AUTO_INCREMENT PRIMARY KEY, SPACEID VARCHAR(255) NOT NULL, FILEID VARCHAR(255),"
			+ " USERID VARCHAR_IGNORECASE(255), DEVICEID VARCHAR_IGNORECASE(255), IP VARCHAR(64), SENTTIME BIGINT NOT NULL)"
	};

	private final H2Provider db;
	private volatile boolean open;

	public SQLService(IDatabaseService dbs) {
		if (!(dbs instanceof H2Provider)) {
			throw new IllegalArgumentException("SQLService needs an H2Provider, got " + dbs);
		}
		this.db = (H2Provider) dbs;
	}

	private interface Work<T> {
		T run(Connection c) throws SQLException;
	}

	private <T> T with(Work<T> work) {
		if (!open) {
			throw new IllegalStateException("the core database is closed");
		}
		try (Connection c = db.getConnection()) {
			return work.run(c);
		} catch (SQLException e) {
			throw new IllegalStateException("database error: " + e.getMessage(), e);
		}
	}

	private static int update(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(c, sql, args)) {
			return ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				ps.setNull(i + 1, Types.VARCHAR);
			} else {
				ps.setObject(i + 1, args[i]);
			}
		}
		return ps;
	}

	static String toText(Map<String, String> map) {
		Properties p = new Properties();
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					p.setProperty(e.getKey(), e.getValue());
				}
			}
		}
		StringWriter w = new StringWriter();
		try {
			p.store(w, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return w.toString();
	}

	static Map<String, String> fromText(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text != null) {
			Properties p = new Properties();
			try {
				p.load(new StringReader(text));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			for (String key : p.stringPropertyNames()) {
				map.put(key, p.getProperty(key));
			}
		}
		return map;
	}

	@Override
	public synchronized void open() throws Exception {
		try (Connection c = db.getConnection(); Statement st = c.createStatement()) {
			for (String sql : TABLES) {
				st.execute(sql);
			}
		}
		open = true;
	}

	@Override
	public synchronized void close() {
		open = false;
		db.close();
	}

	@Override
	public void addMember(String accountId, String userId, Map<String, String> props) {
		with(c -> update(c, "MERGE INTO PC_MEMBERS (ACCOUNTID, USERID, PROPS) KEY (ACCOUNTID, USERID) VALUES (?, ?, ?)",
				accountId == null ? "" : accountId, userId, toText(props)));
	}

	@Override
	public void removeMember(String accountId, String userId) {
		with(c -> update(c, "DELETE FROM PC_MEMBERS WHERE ACCOUNTID = ? AND USERID = ?", accountId == null ? "" : accountId, userId));
	}

	@Override
	public List<Map<String, String>> getMembers(String accountId) {
		String sql = "SELECT m.USERID, m.PROPS, (SELECT MIN(c.DEVICEID) FROM CONTACTS c WHERE c.USERID = m.USERID) FROM PC_MEMBERS m"
				+ (accountId == null ? "" : " WHERE m.ACCOUNTID = ?") + " ORDER BY m.USERID";
		return with(c -> {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			try (PreparedStatement ps = accountId == null ? prepare(c, sql) : prepare(c, sql, accountId); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, String> m = fromText(rs.getString(2));
					m.put(IUser.USERID, rs.getString(1));
					if (rs.getString(3) != null && !m.containsKey(IUser.DEVICEID)) {
						m.put(IUser.DEVICEID, rs.getString(3));
					}
					list.add(m);
				}
			}
			return list;
		});
	}

	@Override
	public void saveContact(String userId, String deviceId, Map<String, String> props) {
		with(c -> update(c, "MERGE INTO CONTACTS (USERID, DEVICEID, PROPS) KEY (USERID, DEVICEID) VALUES (?, ?, ?)",
				userId, deviceId, toText(props)));
	}

	@Override
	public Map<String, String> getContact(String userId, String deviceId) {
		List<Map<String, String>> list = contacts("SELECT USERID, DEVICEID, PROPS FROM CONTACTS WHERE USERID = ? AND DEVICEID = ?", userId, deviceId);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public List<Map<String, String>> getContacts() {
		return contacts("SELECT USERID, DEVICEID, PROPS FROM CONTACTS ORDER BY USERID, DEVICEID");
	}

	private List<Map<String, String>> contacts(String sql, Object... args) {
		return with(c -> {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, String> m = fromText(rs.getString(3));
					m.put(IUser.USERID, rs.getString(1));
					m.put(IUser.DEVICEID, rs.getString(2));
					list.add(m);
				}
			}
			return list;
		});
	}

	@Override
	public List<Map<String, String>> getSpaces(byte type) {
		return spaces("SELECT SPACEID, SPACETYPE, SUBJECT FROM SPACES WHERE SPACETYPE = ? ORDER BY SPACEID", type);
	}

	@Override
	public Map<String, String> getSpace(String spaceId) {
		List<Map<String, String>> list = spaces("SELECT SPACEID, SPACETYPE, SUBJECT FROM SPACES WHERE SPACEID = ?", spaceId);
		return list.isEmpty() ? null : list.get(0);
	}

	private List<Map<String, String>> spaces(String sql, Object... args) {
		return with(c -> {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, String> m = new HashMap<String, String>();
					m.put(ISpace.SPACEID, rs.getString(1));
					byte type = rs.getByte(2);
					if (!rs.wasNull()) {
						m.put(ISpace.TYPE, Byte.toString(type));
					}
					if (rs.getString(3) != null) {
						m.put(ISpace.SUBJECT, rs.getString(3));
					}
					list.add(m);
				}
			}
			return list;
		});
	}

	@Override
	public Map<String, String> getSpaceOptions(String spaceId) {
		return with(c -> readOptions(c, spaceId));
	}

	private static Map<String, String> readOptions(Connection c, String spaceId) throws SQLException {
		try (PreparedStatement ps = prepare(c, "SELECT OPTIONS FROM SPACES WHERE SPACEID = ?", spaceId); ResultSet rs = ps.executeQuery()) {
			return fromText(rs.next() ? rs.getString(1) : null);
		}
	}

	@Override
	public synchronized void setSpaceOption(String spaceId, String key, String value) {
		with(c -> {
			Map<String, String> options = readOptions(c, spaceId);
			if (value == null) {
				options.remove(key);
			} else {
				options.put(key, value);
			}
			if (update(c, "UPDATE SPACES SET OPTIONS = ? WHERE SPACEID = ?", toText(options), spaceId) == 0) {
				update(c, "INSERT INTO SPACES (SPACEID, OPTIONS) VALUES (?, ?)", spaceId, toText(options));
			}
			return null;
		});
	}

	@Override
	public void logSent(String spaceId, String fileId, String userId, String deviceId, String ip, long time) {
		with(c -> update(c, "INSERT INTO SENT_FILES (SPACEID, FILEID, USERID, DEVICEID, IP, SENTTIME) VALUES (?, ?, ?, ?, ?, ?)",
				spaceId, fileId, userId, deviceId, ip, time));
	}

	@Override
	public long countSent(String spaceId, String fileId, String userId, String deviceId, String ip) {
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM SENT_FILES WHERE SPACEID = ?");
		List<Object> args = new ArrayList<Object>();
		args.add(spaceId);
		String[] columns = {"FILEID", "USERID", "DEVICEID", "IP"};
		String[] values = {fileId, userId, deviceId, ip};
		for (int i = 0; i < columns.length; i++) {
			if (values[i] != null) {
				sql.append(" AND ").append(columns[i]).append(" = ?");
				args.add(values[i]);
			}
		}
		return with(c -> {
			try (PreparedStatement ps = prepare(c, sql.toString(), args.toArray()); ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		});
	}
}
