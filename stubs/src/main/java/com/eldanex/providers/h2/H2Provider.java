/* Stand-in for the Eldanex platform class com.eldanex.providers.h2.H2Provider, written from this project's calls. */
package com.eldanex.providers.h2;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IPreferences;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;

/** The embedded H2 database of the core engine, a file under SYSTEMPATH/db, opened on first use. */
public class H2Provider implements IDatabaseService {
	private JdbcConnectionPool pool;

	public H2Provider() {
	}

	/** @return a connection to the database (close it after use); opens the database if needed */
	public synchronized Connection getConnection() throws SQLException {
		if (pool == null) {
			String systemPath = EldanexProperties.getProperty(IPreferences.SYSTEMPATH);
			if (systemPath == null || systemPath.trim().isEmpty()) {
				throw new SQLException("SYSTEMPATH is not set, no place for the database");
			}
			File dir = new File(systemPath.trim(), "db");
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new SQLException("cannot create " + dir);
			}
			pool = JdbcConnectionPool.create("jdbc:h2:file:" + new File(dir, "core").getAbsolutePath(), "sa", "");
		}
		return pool.getConnection();
	}

	/** Closes the database; the next getConnection() opens it again. */
	public synchronized void close() {
		if (pool != null) {
			pool.dispose();
			pool = null;
		}
	}
}
