/*
 * Calls business functions on a configured server. init fills URL, name and decrypted credentials
 * from config, or takes explicit values, which then stop later config reloads. The do* methods
 * dispatch on serverUrl: null yields a -1 result, the literal "localhost" runs in-process through
 * DataContext, and anything else posts an XML batch over HTTP. Remote calls first get an inner
 * token, cached under a key built from the server code and fetched from the account server when
 * absent. A -10001 reply drops that cache so the next call logs in again, and asynchronous batches
 * run the remote path on an AsynThread that reports through AsynReturn.
 */
package com.bratanex.auth.server;

import com.alibaba.fastjson.JSONObject;
import com.haitsoft.framework.cache.bean.Cache;
import com.haitsoft.framework.cache.context.CacheContext;
import com.haitsoft.framework.core.context.HaitContext;
import com.haitsoft.framework.core.util.EnDeUtil;
import com.haitsoft.framework.core.util.HttpUtil;
import com.haitsoft.framework.data.bean.DaoResult;
import com.haitsoft.framework.data.bean.Response;
import com.haitsoft.framework.data.context.DataContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务服务
 * 
 */
public class Server {

	// 全局加密密钥
	private static final String SECRET_KEY = "bratanex_server";

	// 是否自动设置服务器信息
	private boolean isAuto = true;
	// 服务器路径
	private String serverUrl;
	// 服务器名称
	private String serverName;
	// 服务器代码
	private String serverCode;
	// 服务器密码
	private String serverPass;

	/**
	 * 初始化，属性以参数形式注入
	 * 
	 * @param serverUrl
	 *            服务器路径
	 * @param serverName
	 *            服务器名称
	 * @param serverCode
	 *            服务器代码
	 * @param serverPass
	 *            服务器密码
	 */
	public void init(String serverUrl, String serverName, String serverCode,
			String serverPass) {
		this.serverUrl = serverUrl;
		this.serverName = serverName;
		this.serverCode = serverCode;
		this.serverPass = serverPass;
		// With isAuto false, later init(flag, name) calls return without touching the fields, so
		// the subclasses' per-call init cannot overwrite explicit values.
		this.isAuto = false;
	}

	/**
	 * 初始化，从配置中自动读取
	 * 
	 * @param serverFlag
	 *            配置中服务器路径的关键字
	 * @param serverName
	 *            服务器名称
	 */
	public void init(String serverFlag, String serverName) {
		if (!isAuto) {
			return;
		}
		// getConfig returns null for a missing key, and toString then throws NullPointerException,
		// so serverFlag, server_code and server_pass must all be configured.
		this.serverUrl = getConfig(serverFlag).toString();
		this.serverName = serverName;
		// 解密服务器代码和服务器密钥
		this.serverCode = decryptSecret(getConfig("server_code").toString());
		this.serverPass = decryptSecret(getConfig("server_pass").toString());

	}

	/**
	 * 服务器执行一个功能
	 * 
	 * @param funcId
	 *            功能号
	 * @param param
	 *            功能参数
	 */
	protected DaoResult doFunctionInSever(String funcId, Map param) {
		// funcId goes into the caller's map before any branch, so the map changes even when the
		// URL is unset, and the remote XML carries it as a request element.
		param.put("funcId", funcId);
		// 服务器地址路径没有设置
		if (serverUrl == null) {
			return new DaoResult(-1, serverName + "服务器没有设置，请检查!");
		}
		// 执行本地功能
		if ("localhost".equals(serverUrl)) {
			DataContext dataContext = DataContext.getContext();
			return dataContext.doHexById(funcId, param);
		}
		// 执行远程功能
		List params = new ArrayList();
		params.add(param);
		Response response = doFunctionsInSever(params, new HashMap());
		List daoResults = response.getResults();
		// A remote failure returns a Response without results, so its flag and message become a
		// DaoResult; otherwise the first result is the one for the single function sent.
		if (daoResults == null || daoResults.size() == 0) {
			return new DaoResult(response.getFlag(), response.getMessage());
		}
		return (DaoResult) response.getResults().get(0);
	}

	/**
	 * 服务器执行多个功能
	 * 
	 * @param params
	 *            多个功能参数
	 * @param global
	 *            全局参数
	 */
	@SuppressWarnings("unchecked")
	protected Response doFunctionsInSever(List params, Map global) {
		// 服务器地址路径没有设置
		if (serverUrl == null) {
			return new Response(-1, serverName + "服务器没有设置，请检查!");
		}
		// 执行本地功能
		if ("localhost".equals(serverUrl)) {
			DataContext dataContext = DataContext.getContext();
			// Local batches always go through doHexsByTransaction.
			return dataContext.doHexsByTransaction(global, params);
		}
		// 远程请求
		return doFunctionsInSeverByReal(serverUrl, global, params);
	}

	/**
	 * 服务器执行多个功能-新开线程执行
	 * 
	 * @param params
	 *            多个功能参数
	 * @param global
	 *            全局参数
	 * @param asynReturn
	 *            异步返回参数
	 */
	@SuppressWarnings("unchecked")
	protected void doFunctionsInTheadInSever(List params, Map global,
			AsynReturn asynReturn) {
		// 服务器地址路径没有设置
		if (serverUrl == null) {
			// Both callbacks fire on the caller's thread: the batch form with the whole list, the
			// single form with the first request map; an empty list throws
			// IndexOutOfBoundsException at params.get(0).
			asynReturn.onReturn(new Response(-1, serverName + "服务器没有设置，请检查!"),
					params);
			asynReturn.onReturn(new DaoResult(-1, serverName + "服务器没有设置，请检查!"),
					(Map) params.get(0));
			return;
		}
		// 执行本地功能
		if ("localhost".equals(serverUrl)) {
			// Asynchronous execution is refused for "localhost" and reported through the same
			// callback pair.
			asynReturn.onReturn(new Response(-1, serverName + "不能使用异步方式执行本地功能!"),
					params);
			asynReturn.onReturn(new DaoResult(-1, serverName + "不能使用异步方式执行本地功能!"),
					(Map) params.get(0));
			return;
		}
		// 远程请求
		new AsynThread(this, serverUrl, global, params, asynReturn).start();
	}

	/**
	 * 服务器执行多个功能-真实执行方法
	 * 
	 * @param url
	 *            服务器地址
	 * @param global
	 *            全局参数
	 * @param params
	 *            多个功能参数
	 */
	@SuppressWarnings("unchecked")
	protected Response doFunctionsInSeverByReal(String url, Map global,
			List params) {
		String token = getInnerToken();
		// 获取Token失败
		if (token == null) {
			return new Response(-1, "获取内部访问Token失败,请检查!");
		}
		// The token is put into the caller's global map, which is then serialized as the <global>
		// section.
		global.put("token", token);
		// 将请求信息转为XML
		String body = requestXml(global, params);
		// 远程请求结果
		DaoResult daoResult = null;
		try {
			daoResult = HttpUtil.post(url, body);
			// A flag below 1 from HttpUtil.post is treated as a failed call; on success the
			// message holds the response body parsed below.
			if (daoResult.getFlag() < 1) {
				HaitContext.getLogger().error("[Server.doFunction]",
						daoResult.getMessage());
				return new Response(daoResult.getFlag(), daoResult.getMessage());
			}
		} catch (Exception ex) {
			HaitContext.getLogger().error("[Server.doFunction]",
					"远程调用错误:" + ex.toString());
			return new Response(-1, "远程调用错误,请重试!");
		}

		String daoResultStr = daoResult.getMessage();
		JSONObject resultJson = null;
		try {
			resultJson = JSONObject.parseObject(daoResultStr);
		} catch (Exception ex) {
			HaitContext.getLogger().error("[Server.doFunction]",
					"信息转换出错,返回信息:" + daoResultStr);
			return new Response(-1, "信息转换出错,请重试!");
		}

		// 转换失败
		if (resultJson == null) {
			return new Response(-1, "远程调用错误,请重试!");
		}

		Response response = Response.parseJsonToResponse(resultJson);

		// 处理客户端Token过期或者不一致，清除缓存，重新获取
		if (response.getFlag() == -10001) {
			Cache cache = CacheContext.getContext().getCache(
					"INNER_TOKEN_CACHE" + serverCode.toUpperCase());
			if (cache != null) {
				cache.delete();
			}
		}

		return response;
	}

	/**
	 * 获取配置
	 */
	public Object getConfig(String key) {
		// Config is the map held by the "core.config" bean.
		Map config = (Map) HaitContext.getBean("core.config").getInstance();
		if (config == null) {
			return null;
		}
		return config.get(key);
	}

	/**
	 * 获取内部服务器token，缓存到期后自动重新请求
	 */
	@SuppressWarnings("unchecked")
	private String getInnerToken() {
		// 获取缓存
		Cache innerTokenCache = CacheContext.getContext().getCache(
				"INNER_TOKEN_CACHE" + serverCode.toUpperCase(), 1500);
		// An empty cached string counts as absent and triggers a new login.
		String innerToken = innerTokenCache.get("inner_token") != null ? innerTokenCache
				.get("inner_token").toString() : null;

		if (innerToken != null && innerToken.length() > 0) {
			return innerToken;
		}
		// 采用远程请求
		String accountCenter = (String) getConfig("account_server");
		accountCenter = accountCenter.substring(0,
				accountCenter.indexOf("/account/") + 9);

		Map params = new HashMap();
		params.put("server_code", serverCode);
		params.put("server_pass", serverPass);

		DaoResult daoResult = null;
		try {
			daoResult = HttpUtil.post(accountCenter + "inner/login.do", params);
		} catch (Exception ex) {
			HaitContext.getLogger().error("[Server.doFunction]",
					"远程调用错误:" + ex.toString());
			return null;
		}
		// 返回执行结果
		String resultString = daoResult.getMessage();
		JSONObject response = null;
		try {
			response = JSONObject.parseObject(resultString);
		} catch (Exception ex) {
			HaitContext.getLogger().error("[Server.doFunction]",
					"信息转换出错,返回信息:" + resultString);
		}
		// 转换失败
		if (response == null) {
			return null;
		}
		int flag = response.getIntValue("flag");
		// Only negative flags are refused; the token is read from items[0].inner_token.
		if (flag < 0) {
			return null;
		}
		innerToken = response.getJSONArray("items").getJSONObject(0)
				.getString("inner_token");
		// Reused until the cache drops it or a -10001 reply deletes the cache.
		innerTokenCache.put("inner_token", innerToken);
		return innerToken;
	}

	/**
	 * Example: global {token: t} and one request {funcId: f} give the declaration followed by
	 * <requests><global><token>t</token></global><request><funcId>f</funcId></request></requests>;
	 * keys are used as element names as they stand, and only values are escaped.
	 */
	private String requestXml(Map global, List<Map<String, Object>> params) {
		StringBuilder builder = new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		builder.append("<requests>");
		builder.append("<global>");
		for (Object key : global.keySet()) {
			builder.append("<" + key + ">" + escapeXml(global.get(key)) + "</" + key + ">");
		}
		builder.append("</global>");
		for (Map<String, Object> param : params) {
			builder.append("<request>");
			for (Object key : param.keySet()) {
				builder.append("<" + key + ">" + escapeXml(param.get(key)) + "</" + key
						+ ">");
			}
			builder.append("</request>");
		}
		builder.append("</requests>");
		return builder.toString();
	}

	// 转义XML文本中的特殊字符
	private static String escapeXml(Object value) {
		// "&" is replaced first so the ampersands added by "&lt;" and "&gt;" are not escaped
		// again; a null value becomes the text "null".
		return String.valueOf(value).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * 解密方法
	 */
	private String decryptSecret(String secret) {
		// A new EnDeUtil is built on each call with the class-wide key.
		EnDeUtil enDeUtil = new EnDeUtil(SECRET_KEY);
		return enDeUtil.decrypt(secret);
	}

	/**
	 * Prints two values encrypted under the key that decryptSecret uses.
	 */
	public static void main(String[] args) {
		EnDeUtil enDeUtil = new EnDeUtil(SECRET_KEY);
		System.out.println(enDeUtil.encrypt("mall"));
		System.out.println(enDeUtil.encrypt("123456"));
	}

	/**
	 * @description 基类异步返回内部类
	 * 
	 */
	public static class AsynReturn {

		/**
		 * 异步返回-返回多个
		 * 
		 * @param response
		 *            Response对象
		 * @param source
		 *            参数
		 */
		@SuppressWarnings("all")
		public void onReturn(Response response, List source) {

		}

		/**
		 * 异步返回-返回单个
		 * 
		 * @param daoResult
		 *            DaoResult对象
		 * @param source
		 *            参数
		 */
		@SuppressWarnings("all")
		public void onReturn(DaoResult daoResult, Map source) {

		}

	}

	/**
	 * @description 异步线程
	 * 
	 */
	protected static class AsynThread extends Thread {

		private String url;
		private Map global;
		private List params;
		private AsynReturn asynReturn;
		/**
		 * run calls back into this Server, so the token lookup and cache use its serverCode and
		 * serverPass.
		 */
		private Server server;

		@SuppressWarnings("unchecked")
		public AsynThread(Server server, String url, Map global, List params,
				AsynReturn asynReturn) {
			this.server = server;
			this.url = url;
			// global and params are kept by reference, so the token added on the worker thread
			// lands in the caller's global map.
			this.global = global;
			this.params = params;
			this.asynReturn = asynReturn;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// 获取返回对象
			Response response = server.doFunctionsInSeverByReal(this.url,
					this.global, this.params);
			// Both callbacks run on this worker thread, batch form first, then the single form
			// with the same no-results fallback as doFunctionInSever.
			this.asynReturn.onReturn(response, this.params);
			List daoResultList = response.getResults();
			DaoResult daoResult = null;
			if (daoResultList == null || daoResultList.size() <= 0) {
				daoResult = new DaoResult(response.getFlag(),
						response.getMessage());
			} else {
				daoResult = (DaoResult) response.getResults().get(0);
			}
			this.asynReturn.onReturn(daoResult, (Map) this.params.get(0));
		}

	}
}
