// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.core.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An action that the web host hands a request to.
 */
public interface IAction {
	void doAction(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
}
