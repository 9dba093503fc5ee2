// Stand-in for the framework's web host, which no registry serves: it hands each request for an
// action's path to that action, and does nothing more.
package host;

import com.bratanex.auth.action.CommonDataAction;
import com.haitsoft.framework.core.context.HaitContext;
import com.haitsoft.framework.core.servlet.IAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WebHost {

	public static void main(String[] args) throws Exception {
		int port = start(Integer.parseInt((String) HaitContext.getConfig().get("port")));
		System.out.println("host started on port " + port);
	}

	/**
	 * Starts the host on the given port, 0 for a free one, and gives the port it listens on.
	 */
	public static int start(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(holder(new CommonDataAction()), "/account/data.do");
		context.addServlet(holder(new InnerLoginAction()), "/account/inner/login.do");
		server.setHandler(context);
		server.start();
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static ServletHolder holder(final IAction action) {
		return new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				action.doAction(request, response);
			}
		});
	}
}
