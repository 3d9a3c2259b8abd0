/*
 * Builds one JDBC connection string for MySQL, Oracle or Hive2 with the username and password
 * appended after `★` separators, so callers get URL, user and password in a single value to split.
 * An unrecognized type yields an empty string.
 */
package com.quaralia.bigdata.ktronspark.common;

import com.quaralia.bigdata.ktronspark.meta.DatabaseMeta;
import com.quaralia.core.utils.string.StringUtil;

public class DatabaseMetaUtil {

	public static String getJDBCUrl(DatabaseMeta databaseMeta) {
		StringBuilder jdbcUrl = new StringBuilder();
		if ("MYSQL".equalsIgnoreCase(databaseMeta.getType())) {
			jdbcUrl.append("jdbc:mysql://");
			jdbcUrl.append(databaseMeta.getServer()).append(":").append(databaseMeta.getPort()).append("/")
					.append(databaseMeta.getDatabase());

			jdbcUrl.append("★");
			jdbcUrl.append(databaseMeta.getUsername());
			jdbcUrl.append("★");
			jdbcUrl.append(databaseMeta.getPassword());

		} else if ("ORACLE".equalsIgnoreCase(databaseMeta.getType())) {
			jdbcUrl.append("jdbc:oracle:thin:@");
			// The service name is fixed to `orcl`; the database name from the metadata is not
			// used.
			jdbcUrl.append(databaseMeta.getServer()).append(":").append(databaseMeta.getPort()).append(":orcl");

			jdbcUrl.append("★");
			jdbcUrl.append(databaseMeta.getUsername());
			jdbcUrl.append("★");
			jdbcUrl.append(databaseMeta.getPassword());
		} else if ("HIVE2".equalsIgnoreCase(databaseMeta.getType())) {
			jdbcUrl.append("jdbc:hive2://");
			jdbcUrl.append(databaseMeta.getServer()).append(":").append(databaseMeta.getPort()).append("/")
					.append(databaseMeta.getDatabase());

			jdbcUrl.append("★");
			// Only Hive maps a blank username to an empty string; the other branches append the
			// username as given, so a null becomes the text `null`.
			jdbcUrl.append(StringUtil.isBlank(databaseMeta.getUsername()) ? "" : databaseMeta.getUsername());
			jdbcUrl.append("★");
			jdbcUrl.append(databaseMeta.getPassword());
		}

		return jdbcUrl.toString();
	}

	public static boolean isHive(DatabaseMeta databaseMeta) {

		if ("HIVE2".equalsIgnoreCase(databaseMeta.getType())) {
			return true;
		}

		return false;
	}

}
