package com.bratanex.auth;

import com.alibaba.fastjson.JSONObject;
import com.haitsoft.framework.core.context.HaitContext;

import host.WebHost;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

/**
 * The host, started once per JVM on a free port over an in-memory database, and the account
 * rows that a test writes as the account center's login would.
 */
public class TestHost {

	private static String url;

	public static synchronized String url() throws Exception {
		if (url == null) {
			// db_url has to be in the config before WebHost.start so the host opens this database.
			// DB_CLOSE_DELAY=-1 keeps the in-memory data alive between the short connections sql()
			// opens. H2 runs the INIT script on every connection, so schema.sql must tolerate
			// running again.
			HaitContext.getConfig().put("db_url",
					"jdbc:h2:mem:auth;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
			// url is set only after start returns, so if start throws, the next call tries again.
			url = "http://127.0.0.1:" + WebHost.start(0) + "/account/data.do";
		}
		return url;
	}

	/**
	 * Runs an update, or a query giving its first column of its first row.
	 */
	public static Object sql(String sql, Object... values) throws SQLException {
		try (Connection connection = DriverManager.getConnection((String) HaitContext.getConfig().get("db_url"));
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			// execute gives false for an update; the update count is returned then.
			if (!statement.execute()) {
				return statement.getUpdateCount();
			}
			ResultSet rows = statement.getResultSet();
			// A query with no rows gives null.
			return rows.next() ? rows.getObject(1) : null;
		}
	}

	/**
	 * POSTs an XML batch to the data center, from the given X-Forwarded-For address when not null.
	 */
	public static JSONObject post(String xml, String forwardedFor) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url()).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		if (forwardedFor != null) {
			connection.setRequestProperty("X-Forwarded-For", forwardedFor);
		}
		connection.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
		try (Scanner reply = new Scanner(connection.getInputStream(), "UTF-8")) {
			// With "\A" as the delimiter, the whole body is one token. HttpURLConnection throws on
			// an error status, and an empty body makes next() throw.
			return JSONObject.parseObject(reply.useDelimiter("\\A").next());
		}
	}
}
