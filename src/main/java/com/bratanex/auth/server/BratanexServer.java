/*
 * Sends business-service function calls, singly or in batches, synchronously or on a background
 * thread. Every public method calls init(SERVER_FLAG, SERVER_NAME) before delegating, so
 * configuration is re-read on each call unless explicit init values were set. String parameters go
 * through Hex.parseParams, and single asynchronous calls are wrapped into one-element lists for
 * the batch path.
 */
package com.bratanex.auth.server;

import com.haitsoft.framework.data.bean.DaoResult;
import com.haitsoft.framework.data.bean.Hex;
import com.haitsoft.framework.data.bean.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务服务
 * 
 * Static facade over Server bound to the "bratanex_server" config key, sharing one lazily created
 * instance.
 */
public class BratanexServer extends Server {

	private static BratanexServer server;

	// 配置中服务器地址的关键字
	public static String SERVER_FLAG = "bratanex_server";
	// 服务器名称
	public static String SERVER_NAME = "托运邦企业服务";

	private BratanexServer() {

	}

	public static BratanexServer getInstance() {
		if (server == null) {
			server = new BratanexServer();
		}
		return server;
	}

	public static DaoResult doFunction(String funcId, String param) {
		Map paramMap = Hex.parseParams(param);
		return doFunction(funcId, paramMap);
	}

	/**
	 * Returns the function's DaoResult; with a configured URL of "localhost" the function runs in
	 * this process instead of over HTTP.
	 */
	public static DaoResult doFunction(String funcId, Map param) {
		BratanexServer server = BratanexServer.getInstance();
		server.init(SERVER_FLAG, SERVER_NAME);
		return server.doFunctionInSever(funcId, param);
	}

	public static Response doFunctions(List params) {
		return doFunctions(params, new HashMap());
	}

	public static Response doFunctions(List params, Map global) {
		BratanexServer server = BratanexServer.getInstance();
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
	 * The caller's map gets the funcId entry and becomes the only element of the batch.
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

	/**
	 * Returns at once; results reach asynReturn on a worker thread, or on the calling thread when
	 * the URL is unset or "localhost".
	 */
	public static void doFunctionsInThead(List params, Map global,
			AsynReturn asynReturn) {
		BratanexServer server = BratanexServer.getInstance();
		server.init(SERVER_FLAG, SERVER_NAME);
		server.doFunctionsInTheadInSever(params, global, asynReturn);
	}
}
