/*
 * Routes account-center function calls through one shared Server configured under the
 * "account_server" key. Each entry point re-runs init(SERVER_FLAG, SERVER_NAME), which reloads URL
 * and credentials from config unless an explicit init already switched that off. String parameters
 * are parsed by Hex.parseParams, and single calls become one-element batches. Asynchronous
 * variants report through an AsynReturn whose default callbacks do nothing.
 */
package com.bratanex.auth.server;

import com.haitsoft.framework.data.bean.DaoResult;
import com.haitsoft.framework.data.bean.Hex;
import com.haitsoft.framework.data.bean.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountServer extends Server {

	private static AccountServer server;

	// 配置中服务器地址的关键字
	public static String SERVER_FLAG = "account_server";
	// 服务器名称
	public static String SERVER_NAME = "账户中心";

	private AccountServer() {

	}

	/**
	 * Created on first use and reused by every static method, so settings from an explicit init
	 * apply to all later calls.
	 */
	public static AccountServer getInstance() {
		if (server == null) {
			server = new AccountServer();
		}
		return server;
	}

	public static DaoResult doFunction(String funcId, String param) {
		Map paramMap = Hex.parseParams(param);
		return doFunction(funcId, paramMap);
	}

	public static DaoResult doFunction(String funcId, Map param) {
		AccountServer server = AccountServer.getInstance();
		server.init(SERVER_FLAG, SERVER_NAME);
		return server.doFunctionInSever(funcId, param);
	}

	public static Response doFunctions(List params) {
		return doFunctions(params, new HashMap());
	}

	public static Response doFunctions(List params, Map global) {
		AccountServer server = AccountServer.getInstance();
		server.init(SERVER_FLAG, SERVER_NAME);
		return server.doFunctionsInSever(params, global);
	}

	public static void doFunctionInThead(String funcId, String param) {
		Map paramMap = Hex.parseParams(param);
		doFunctionInThead(funcId, paramMap);
	}

	public static void doFunctionInThead(String funcId, Map param) {
		doFunctionInThead(funcId, param, new AsynReturn());
	}

	/**
	 * funcId is written into the caller's own map, so the map passed in is changed.
	 */
	public static void doFunctionInThead(String funcId, Map param,
			AsynReturn asynReturn) {
		param.put("funcId", funcId);
		List params = new ArrayList();
		params.add(param);
		doFunctionsInThead(params, asynReturn);
	}

	public static void doFunctionsInThead(List params, AsynReturn asynReturn) {
		doFunctionsInThead(params, new HashMap(), asynReturn);
	}

	public static void doFunctionsInThead(List params, Map global,
			AsynReturn asynReturn) {
		AccountServer server = AccountServer.getInstance();
		server.init(SERVER_FLAG, SERVER_NAME);
		server.doFunctionsInTheadInSever(params, global, asynReturn);
	}
}
