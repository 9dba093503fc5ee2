/*
 * Points the client classes at the test host, which serves as both account center and data center,
 * then runs functions through them. The tests check single calls, batches, both asynchronous
 * callbacks, a failed inner login and a stale cached inner token. TestHost.url must run before the
 * init calls, so the host is up and db_url is set.
 */
package com.bratanex.auth.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratanex.auth.TestHost;
import com.bratanex.auth.token.Token;
import com.haitsoft.framework.cache.context.CacheContext;
import com.haitsoft.framework.core.context.HaitContext;
import com.haitsoft.framework.data.bean.DaoResult;
import com.haitsoft.framework.data.bean.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteServerTest {

	private static final String LOGIN_INFO = "hex_login_query_login_info_by_token_function";
	/**
	 * The cache the test expects the client to keep its inner token in, under key inner_token.
	 */
	private static final String INNER_TOKEN_CACHE = "INNER_TOKEN_CACHE" + "MALL";

	@BeforeClass
	public static void connect() throws Exception {
		String url = TestHost.url();
		// the host is its own account center; the client logs in at the host's URL
		AccountServer.getInstance().init("localhost", AccountServer.SERVER_NAME, "mall", "123456");
		HaitContext.getConfig().put("account_server", url);
		DataServer.getInstance().init(url, DataServer.SERVER_NAME, "mall", "123456");
	}

	private static Map loginInfo() {
		Map param = new HashMap();
		param.put("funcId", LOGIN_INFO);
		return param;
	}

	@Test
	public void doFunctionRunsRemotelyUnderTheInnerToken() {
		DaoResult result = DataServer.doFunction(LOGIN_INFO, "{}");
		assertEquals(1, result.getFlag());
		// The function ran under an inner token for server code mall, the code passed to init.
		assertEquals("INNER", result.getItems().get(0).get("login_type"));
		assertEquals("mall", result.getItems().get(0).get("login_id"));
	}

	@Test
	public void doFunctionsRunsTheBatch() {
		List params = new ArrayList();
		params.add(loginInfo());
		params.add(loginInfo());
		Response response = DataServer.doFunctions(params);
		assertEquals(1, response.getFlag());
		assertEquals(2, response.getResults().size());
		assertEquals("mall", response.getResults().get(1).getItems().get(0).get("login_id"));
	}

	@Test
	public void doFunctionInTheadDeliversBothCallbacks() throws Exception {
		// The latch waits for both overloads. The DaoResult flag is multiplied by 10, so a flag of
		// 1 shows up as 10, and the list [1, 10] proves which callback ran and that the batch one
		// came first.
		final List<Long> flags = new ArrayList<Long>();
		final CountDownLatch returned = new CountDownLatch(2);
		DataServer.doFunctionInThead(LOGIN_INFO, new HashMap(), new Server.AsynReturn() {
			public void onReturn(Response response, List source) {
				flags.add(response.getFlag());
				returned.countDown();
			}

			public void onReturn(DaoResult daoResult, Map source) {
				flags.add(daoResult.getFlag() * 10);
				returned.countDown();
			}
		});
		assertTrue(returned.await(30, TimeUnit.SECONDS));
		assertEquals("[1, 10]", flags.toString());
	}

	@Test
	public void innerLoginAnsweredWithoutJsonIsATokenFailure() throws Exception {
		Server server = new Server();
		server.init(TestHost.url(), DataServer.SERVER_NAME, "other", "123456");
		// The config map is shared by the whole JVM, so the finally restores account_server for
		// the other tests.
		Map config = HaitContext.getConfig();
		Object accountServer = config.get("account_server");
		// the login URL under /none/account/ answers an HTTP error, not JSON
		config.put("account_server", TestHost.url().replace("/account/", "/none/account/"));
		try {
			Response response = server.doFunctionsInSever(new ArrayList(), new HashMap());
			assertEquals(-1, response.getFlag());
			assertEquals("获取内部访问Token失败,请检查!", response.getMessage());
		} finally {
			config.put("account_server", accountServer);
		}
	}

	@Test
	public void staleInnerTokenIsDroppedAndTheNextCallLogsInAgain() {
		String stale = Token.createToken("INNER", "mall", 0, System.currentTimeMillis() + 123456L);
		// This is a well-formed INNER token for mall that is unexpired, in a cache created to live
		// 1500 seconds.
		CacheContext.getContext().getCache(INNER_TOKEN_CACHE, 1500).put("inner_token", stale);

		// The host refuses the cached token with -10001. The test then expects the whole cache to
		// be gone, not just its key, and the next call to log in anew and succeed.
		assertEquals(-10001, DataServer.doFunction(LOGIN_INFO, "{}").getFlag());
		assertNull(CacheContext.getContext().getCache(INNER_TOKEN_CACHE));
		assertEquals(1, DataServer.doFunction(LOGIN_INFO, "{}").getFlag());
	}
}
