/*
 * Servlet action that authenticates a batch of function calls and runs it. It parses the framework
 * Request from the body, then checks the global "token": present, of a type TokenFactory can
 * resolve, not expired and enabled. INNER tokens must also come from the IP registered in the
 * token's user data, and every funcId must be permitted before anything executes. The token's user
 * map, extended with login fields, is bound to each request, and the batch runs either as one
 * transaction or one function at a time. Each rejection writes a JSON Response with a negative
 * flag and returns at once.
 */
package com.bratanex.auth.action;

import com.haitsoft.framework.core.servlet.IAction;
import com.haitsoft.framework.core.util.IPUtil;
import com.haitsoft.framework.data.bean.DaoResult;
import com.haitsoft.framework.data.bean.Request;
import com.haitsoft.framework.data.bean.Response;
import com.haitsoft.framework.data.context.DataContext;
import com.bratanex.auth.token.Token;
import com.bratanex.auth.token.TokenFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hex数据中心
 * 
 */
public class CommonDataAction implements IAction {
	@SuppressWarnings("unchecked")
	@Override
	public void doAction(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// 获取请求
		Request haitRequest = Request.parse(request.getInputStream());
		// 取TOKEN-统一登陆标志
		String token = (String) haitRequest.getGlobal().get("token");
		// Trimming happens only after this check, so this rejects only null or zero-length tokens.
		if (token == null || token.length() == 0) {
			write(response, -1, "统一登陆标志token为空，不能访问!");
			return;
		}
		token = token.trim();
		// 获取token处理对象
		Token tokenCheck = null;
		// Any exception while resolving the type or its handler is reported as -1, not the -10001
		// used for expired or disabled tokens.
		try {
			String tokenType = TokenFactory.getTokenType(token);
			tokenCheck = TokenFactory.getToken(tokenType);
		} catch (Exception ex) {
			write(response, -1, "统一登陆标志token不合法，不能访问!");
			return;
		}
		// token过期判断
		if (Token.isExpired(token)) {
			// Flag -10001 marks expired or disabled tokens; Server.doFunctionsInSeverByReal clears
			// its cached inner token when a reply carries this flag.
			write(response, -10001, "统一登陆标志token已过期，不能访问!");
			return;
		}
		// token有效性判断
		if (!tokenCheck.isEnabled(token)) {
			write(response, -10001, "统一登陆标志token无效，不能访问!");
			return;
		}
		// 请求IP地址
		String requestIp = IPUtil.getIpAddr(request);
		// 获取token中携带的参数
		Map<String, Object> currentUser = tokenCheck.getUserInCache(token);
		// A token with no cached user data still proceeds with an empty map, which is filled with
		// the login fields below.
		if (currentUser == null) {
			currentUser = new HashMap();
		}

		// 获取[token]类型
		String tokenType = TokenFactory.getTokenType(token);
		// 当[token]类型为[INNER]时，需校验请求IP与注册的server_ip一致
		if (tokenType.equals(TokenFactory.INNER_TOKEN_TYPE)) {
			String serverIp = (String) currentUser.get("server_ip");
			String requestUrl = request.getRequestURL().toString();
			if ((requestUrl.startsWith("http://localhost/")
					|| requestUrl.startsWith("https://localhost/"))
					&& isLoopbackAddress(request.getRemoteAddr())
					&& isLoopbackAddress(requestIp)) {
				serverIp = "0.0.0.0";
			}
			if (!"0.0.0.0".equals(serverIp) && !requestIp.equals(serverIp)) {
				write(response, -1, "服务器内部访问需要注册IP地址才能访问!");
				return;
			}
		}
		// 接口请求判断
		for (Map<String, Object> paramMap : haitRequest.getRequests()) {
			String funcId = (String) paramMap.get("funcId");
			if (funcId == null || funcId.length() == 0) {
				write(response, -1, "存在功能号为空的请求，不能执行操作，请检查!");
				return;
			}
			// 登陆状态获取权限不做控制检查
			if (!"hex_login_query_login_info_by_token_function".equals(funcId)
					&& !tokenCheck.isAccessFunction(funcId, token)) {
				write(response, -1, "您没有权限访问功能号[" + funcId + "]，请检查!");
				return;
			}

		}
		// 执行数据操作请求
		DataContext dataContext = DataContext.getContext();
		Response haitResponse = new Response();
		// 获取登陆类型
		String loginType = Token.decryptTokenToArray(token)[1];
		// 获取登陆ID
		String loginId = Token.decryptTokenToArray(token)[0];
		// 获取当前时间
		String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date());
		// 设置到参数中
		currentUser.put("login_id", loginId);
		// These puts overwrite any same-named entries from the token's user data; element 0 of the
		// decrypted token is the login id and element 1 the login type.
		currentUser.put("login_type", loginType);
		currentUser.put("login_token", token);
		currentUser.put("current_time", currentTime);
		currentUser.put("request_ip", requestIp);
		// 设置当前用户
		for (Map<String, Object> paramMap : haitRequest.getRequests()) {
			// Every request in the batch is bound to the same user map.
			dataContext.bindUser(paramMap, currentUser);
		}
		// 获取全局参数
		Map<String, Object> global = haitRequest.getGlobal();
		// 判断是否为事务
		if (global.get("transaction") != null
				&& global.get("transaction").toString().equals("true")) {
			// Only a global "transaction" whose string form is exactly "true" takes this path; the
			// Response from DataContext is written unchanged.
			haitResponse = dataContext.doHexsByTransaction(global,
					haitRequest.getRequests());
			write(response, haitResponse);
			return;
		}
		// 获取执行结果
		for (Map<String, Object> paramMap : haitRequest.getRequests()) {
			// Results are added in request order, and the overall flag is set to 1 even when an
			// individual DaoResult reports failure.
			String funcId = (String) paramMap.get("funcId");
			DaoResult daoResult = dataContext.doHexById(funcId, paramMap);
			haitResponse.getResults().add(daoResult);
		}
		haitResponse.setFlag(1);
		haitResponse.setMessage("success");
		write(response, haitResponse);
		return;
	}

	/**
	 * Matches by text only: any address starting "127." and the two IPv6 loopback spellings; other
	 * forms such as an IPv4-mapped address return false.
	 */
	private static boolean isLoopbackAddress(String ip) {
		if (ip == null) {
			return false;
		}
		ip = ip.trim();
		return ip.startsWith("127.") || "::1".equals(ip)
				|| "0:0:0:0:0:0:0:1".equals(ip);
	}

	/**
	 * Both writers send asJSON output as UTF-8 and flush, committing the response before doAction
	 * returns.
	 */
	private void write(HttpServletResponse response, long code, String message)
			throws IOException {
		Response haitResponse = new Response(code, message);
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write(haitResponse.asJSON());
		response.flushBuffer();
	}

	private void write(HttpServletResponse response, Response haitResponse)
			throws IOException {
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write(haitResponse.asJSON());
		response.flushBuffer();
	}
}
