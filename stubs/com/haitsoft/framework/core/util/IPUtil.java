// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.core.util;

import javax.servlet.http.HttpServletRequest;

public class IPUtil {

	/**
	 * The client's address: the first entry of X-Forwarded-For when a proxy set it, else the
	 * socket peer's address.
	 */
	public static String getIpAddr(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null && forwarded.trim().length() > 0) {
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}
}
