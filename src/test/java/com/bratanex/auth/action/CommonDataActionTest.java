/*
 * Posts XML batches to the shared host and checks, from the reply's flag and results, which
 * functions a token may run. An employee's token runs functions granted through its role or to
 * itself. A customer's token runs functions granted to its type, and a server's inner token runs
 * functions granted to its server type from its stored address. Each test writes its own rows
 * under ids of its own, because the in-memory database stays open for the whole JVM and no test
 * deletes rows.
 */
package com.bratanex.auth.action;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.bratanex.auth.TestHost;
import com.bratanex.auth.token.Token;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommonDataActionTest {

	private static final String LOGIN_INFO = "hex_login_query_login_info_by_token_function";
	private static final String EMP_FUNCTIONS = "hex_auth_query_emp_access_functions_by_menu";
	private static final String CUST_FUNCTIONS = "hex_auth_query_cust_access_functions_by_menu";
	private static final String QUERY_SERVER = "stub_inner_login_query_server";
	private static final String UPDATE_TOKEN = "stub_inner_login_update_token";

	@BeforeClass
	public static void startHost() throws Exception {
		// Only the first call in the JVM starts the host and sets db_url to the in-memory database
		// built from schema.sql; later calls return the same URL.
		TestHost.url();
	}

	/**
	 * Expiry is now plus lifetime in milliseconds, so the negative lifetime the expired-token test
	 * passes gives a token that is already expired.
	 */
	private static String token(String type, String id, long lifetime) {
		return Token.createToken(type, id, 0, System.currentTimeMillis() + lifetime);
	}

	private static String request(String funcId, String params) {
		return "<request><funcId>" + funcId + "</funcId>" + params + "</request>";
	}

	private static JSONObject post(String global, String requests) throws Exception {
		return TestHost.post("<requests><global>" + global + "</global>" + requests + "</requests>", null);
	}

	private static JSONObject result(JSONObject reply, int index) {
		return reply.getJSONArray("results").getJSONObject(index);
	}

	private static JSONObject item(JSONObject reply, int index) {
		return result(reply, index).getJSONArray("items").getJSONObject(0);
	}

	@Test
	public void empTokenRunsWhatItsRoleMenuGrantsAndNothingElse() throws Exception {
		String token = token("EMP", "e1", 600000L);
		TestHost.sql("INSERT INTO employees VALUES ('e1', 'r1', ?)", token);
		TestHost.sql("INSERT INTO menu_grants VALUES ('ROLE', 'r1', 'M1')");
		TestHost.sql("INSERT INTO menu_functions VALUES ('M1', ?)", CUST_FUNCTIONS);
		String global = "<token>" + token + "</token>";

		// LOGIN_INFO is not in menu M1 but is expected to run, and results keep request order: 0
		// for the menu function, 1 for the login info.
		JSONObject reply = post(global, request(CUST_FUNCTIONS, "<menu_id>'M1'</menu_id>")
				+ request(LOGIN_INFO, ""));
		assertEquals(1, reply.getIntValue("flag"));
		assertEquals(CUST_FUNCTIONS, item(reply, 0).getString("func_id"));
		assertEquals("e1", item(reply, 1).getString("login_id"));
		assertEquals("EMP", item(reply, 1).getString("login_type"));

		// One refused request fails the whole batch with -1. This holds for a function outside the
		// menu and for an empty funcId beside one that runs alone.
		assertEquals(-1, post(global, request("hex_auth_query_server_by_token", "<token>x</token>")).getIntValue("flag"));
		assertEquals(-1, post(global, request(LOGIN_INFO, "") + request("", "")).getIntValue("flag"));
	}

	@Test
	public void tokenThatIsEmptyMalformedExpiredOrUnknownIsRefused() throws Exception {
		// e2's row holds this very token, so the -10001 comes from its expiry. The unknown token
		// below is unexpired but has no row.
		String expired = token("EMP", "e2", -1000L);
		TestHost.sql("INSERT INTO employees VALUES ('e2', 'r2', ?)", expired);

		// An empty or unreadable token gets -1, not the -10001 of an expired or unknown one.
		assertEquals(-1, post("<token></token>", request(LOGIN_INFO, "")).getIntValue("flag"));
		assertEquals(-1, post("<token>NOTATOKEN</token>", request(LOGIN_INFO, "")).getIntValue("flag"));
		assertEquals(-10001, post("<token>" + expired + "</token>", request(LOGIN_INFO, "")).getIntValue("flag"));
		String unknown = token("EMP", "nobody", 600000L);
		assertEquals(-10001, post("<token>" + unknown + "</token>", request(LOGIN_INFO, "")).getIntValue("flag"));
	}

	@Test
	public void transactionRunsTheBatchAsOneAndRollsBackOnFailure() throws Exception {
		String token = token("EMP", "e3", 600000L);
		TestHost.sql("INSERT INTO employees VALUES ('e3', 'r3', ?)", token);
		TestHost.sql("INSERT INTO menu_grants VALUES ('EMP', 'e3', 'M3')");
		TestHost.sql("INSERT INTO menu_functions VALUES ('M3', ?), ('M3', 'hex_missing')", UPDATE_TOKEN);
		TestHost.sql("INSERT INTO servers VALUES ('s3', 'p', 't3', '127.0.0.1', 'before')");
		String global = "<token>" + token + "</token><transaction>true</transaction>";
		String update = request(UPDATE_TOKEN, "<server_code>s3</server_code><token>after</token>");

		// hex_missing is granted in M3, so the batch gets past the access checks. The test expects
		// it to fail when run and the update before it to be undone, leaving the token at before.
		assertEquals(-1, post(global, update + request("hex_missing", "")).getIntValue("flag"));
		assertEquals("before", TestHost.sql("SELECT token FROM servers WHERE code = 's3'"));

		// Alone, the update commits: its result flag 1 is the one row changed.
		JSONObject reply = post(global, update);
		assertEquals(1, reply.getIntValue("flag"));
		assertEquals(1, result(reply, 0).getIntValue("flag"));
		assertEquals("after", TestHost.sql("SELECT token FROM servers WHERE code = 's3'"));
	}

	@Test
	public void custTokenRunsWhatItsTypeMenuGrants() throws Exception {
		String token = token("CUST", "c1", 600000L);
		TestHost.sql("INSERT INTO customers VALUES ('c1', 'VIP', ?)", token);
		TestHost.sql("INSERT INTO menu_grants VALUES ('CUST', 'VIP', 'M4')");
		TestHost.sql("INSERT INTO menu_functions VALUES ('M4', ?)", EMP_FUNCTIONS);

		JSONObject reply = post("<token>" + token + "</token>", request(EMP_FUNCTIONS, "<menu_id>'M4'</menu_id>"));
		assertEquals(1, reply.getIntValue("flag"));
		assertEquals(EMP_FUNCTIONS, item(reply, 0).getString("func_id"));
	}

	@Test
	public void innerTokenRunsFromItsServerIpWhatIsGrantedForThisServerType() throws Exception {
		String token = token("INNER", "s5", 600000L);
		TestHost.sql("INSERT INTO servers VALUES ('s5', 'p5', 't5', '127.0.0.1', ?)", token);
		// The query is granted with data and the update with other; the test expects only the data
		// row to count at this host.
		TestHost.sql("INSERT INTO server_functions VALUES ('t5', ?, 'data'), ('t5', ?, 'other')",
				QUERY_SERVER, UPDATE_TOKEN);
		String xml = "<requests><global><token>" + token + "</token></global>"
				+ request(QUERY_SERVER, "<server_code>s5</server_code><server_pass>p5</server_pass>") + "</requests>";

		JSONObject reply = TestHost.post(xml, null);
		assertEquals(1, reply.getIntValue("flag"));
		assertEquals("s5", item(reply, 0).getString("code"));
		assertEquals(-1, TestHost.post(xml, "192.0.2.7").getIntValue("flag"));
		assertEquals(-1, post("<token>" + token + "</token>",
				request(UPDATE_TOKEN, "<server_code>s5</server_code><token>x</token>")).getIntValue("flag"));
	}
}
