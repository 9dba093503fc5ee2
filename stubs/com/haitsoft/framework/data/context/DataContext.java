// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.data.context;

import com.haitsoft.framework.core.context.HaitContext;
import com.haitsoft.framework.data.bean.DaoResult;
import com.haitsoft.framework.data.bean.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs functions by id over JDBC on the database at config key db_url. Functions come from the
 * classpath properties files named in config key hex_files, one line funcId=SQL; each #{name} in
 * the SQL is bound as a JDBC parameter from the request, else from the user bound to it.
 */
public class DataContext {

	private static final DataContext CONTEXT = new DataContext();

	private static final Pattern PARAMETER = Pattern.compile("#\\{(\\w+)\\}");

	// The key under which bindUser keeps the user in a request's map.
	private static final String USER_KEY = DataContext.class.getName() + ".user";

	private Properties functions;

	public static DataContext getContext() {
		return CONTEXT;
	}

	public void bindUser(Map param, Map user) {
		param.put(USER_KEY, user);
	}

	public DaoResult doHexById(String funcId, Map param) {
		try (Connection connection = getConnection()) {
			return execute(connection, funcId, param);
		} catch (Exception ex) {
			return new DaoResult(-1, "功能号[" + funcId + "]执行失败: " + ex.getMessage());
		}
	}

	/**
	 * Runs each request's funcId in one transaction; any failure rolls all back.
	 */
	public Response doHexsByTransaction(Map global, List params) {
		try (Connection connection = getConnection()) {
			connection.setAutoCommit(false);
			try {
				Response response = new Response(1, "success");
				for (Object param : params) {
					Map paramMap = (Map) param;
					response.getResults().add(execute(connection, (String) paramMap.get("funcId"), paramMap));
				}
				connection.commit();
				return response;
			} catch (Exception ex) {
				connection.rollback();
				throw ex;
			}
		} catch (Exception ex) {
			return new Response(-1, "事务执行失败: " + ex.getMessage());
		}
	}

	private DaoResult execute(Connection connection, String funcId, Map param) throws SQLException {
		String sql = getFunctions().getProperty(funcId == null ? "" : funcId);
		if (sql == null) {
			throw new SQLException("功能号[" + funcId + "]不存在");
		}
		Map user = (Map) param.get(USER_KEY);
		List<Object> values = new ArrayList<Object>();
		Matcher matcher = PARAMETER.matcher(sql);
		while (matcher.find()) {
			String name = matcher.group(1);
			values.add(param.containsKey(name) || user == null ? param.get(name) : user.get(name));
		}
		try (PreparedStatement statement = connection.prepareStatement(matcher.replaceAll("?"))) {
			for (int i = 0; i < values.size(); i++) {
				statement.setObject(i + 1, values.get(i));
			}
			if (!statement.execute()) {
				return new DaoResult(statement.getUpdateCount(), "success");
			}
			List<HashMap> items = new ArrayList<HashMap>();
			try (ResultSet rows = statement.getResultSet()) {
				ResultSetMetaData meta = rows.getMetaData();
				while (rows.next()) {
					HashMap row = new HashMap();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i).toLowerCase(), rows.getObject(i));
					}
					items.add(row);
				}
			}
			DaoResult result = new DaoResult(items.size(), "success");
			result.getItems().addAll(items);
			return result;
		}
	}

	private Connection getConnection() throws SQLException {
		return DriverManager.getConnection((String) HaitContext.getConfig().get("db_url"));
	}

	private synchronized Properties getFunctions() {
		if (functions == null) {
			Properties loaded = new Properties();
			for (String file : ((String) HaitContext.getConfig().get("hex_files")).split(",")) {
				try (InputStream in = DataContext.class.getClassLoader().getResourceAsStream(file.trim())) {
					if (in == null) {
						throw new IllegalStateException("hex file not found: " + file);
					}
					loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				} catch (IOException ex) {
					throw new IllegalStateException(ex);
				}
			}
			functions = loaded;
		}
		return functions;
	}
}
