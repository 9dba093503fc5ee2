/*
 * Routes data-center function calls through a single Server instance bound to the "data_server"
 * config key. Each public method refreshes the instance with init(SERVER_FLAG, SERVER_NAME) and
 * then hands off to the matching Server method. Single calls with string parameters are parsed
 * first, and single asynchronous calls are turned into one-element batches.
 */
package com.bratanex.auth.server;

import com.haitsoft.framework.data.bean.DaoResult;
import com.haitsoft.framework.data.bean.Hex;
import com.haitsoft.framework.data.bean.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataServer extends Server {

	private static DataServer server;

	// 配置中服务器地址的关键字
	public static String SERVER_FLAG = "data_server";
	// 服务器名称
	public static String SERVER_NAME = "数据中心";

	private DataServer() {

	}

	/**
	 * Lazily built and then shared by all static methods of this class.
	 */
	public static DataServer getInstance() {
		if (server == null) {
			server = new DataServer();
		}
		return server;
	}

	public static DaoResult doFunction(String funcId, String param) {
		Map paramMap = Hex.parseParams(param);
		return doFunction(funcId, paramMap);
	}

	/**
	 * A missing URL gives a -1 DaoResult instead of an exception.
	 */
	public static DaoResult doFunction(String funcId, Map param) {
		DataServer server = DataServer.getInstance();
		server.init(SERVER_FLAG, SERVER_NAME);
		return server.doFunctionInSever(funcId, param);
	}

	public static Response doFunctions(List params) {
		return doFunctions(params, new HashMap());
	}

	/**
	 * With the "localhost" URL the batch runs through DataContext.doHexsByTransaction; otherwise
	 * it is posted with an inner token added to global.
	 */
	public static Response doFunctions(List params, Map global) {
		DataServer server = DataServer.getInstance();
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

	public static void doFunctionInThead(String funcId, Map param,
			AsynReturn asynReturn) {
		// This mutates the caller's map before it is queued.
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
		DataServer server = DataServer.getInstance();
		server.init(SERVER_FLAG, SERVER_NAME);
		server.doFunctionsInTheadInSever(params, global, asynReturn);
	}
}
