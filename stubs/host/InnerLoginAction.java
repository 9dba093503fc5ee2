// Stand-in for the account center's inner login, which is not in this repository: a registered
// server's code and pass get an INNER token, stored on the server's row.
package host;

import com.alibaba.fastjson.JSON;
import com.bratanex.auth.token.Token;
import com.haitsoft.framework.core.servlet.IAction;
import com.haitsoft.framework.data.bean.DaoResult;
import com.haitsoft.framework.data.context.DataContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InnerLoginAction implements IAction {

	private static final long TOKEN_LIFETIME = 30 * 60 * 1000L;

	@Override
	public void doAction(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Map param = new HashMap();
		param.put("server_code", request.getParameter("server_code"));
		param.put("server_pass", request.getParameter("server_pass"));
		DataContext dataContext = DataContext.getContext();
		DaoResult reply;
		if (dataContext.doHexById("stub_inner_login_query_server", param).getFlag() != 1) {
			reply = new DaoResult(-1, "服务器代码或密码错误，不能登陆!");
		} else {
			String token = Token.createToken("INNER", request.getParameter("server_code"), 0,
					System.currentTimeMillis() + TOKEN_LIFETIME);
			param.put("token", token);
			reply = dataContext.doHexById("stub_inner_login_update_token", param);
			if (reply.getFlag() == 1) {
				reply = new DaoResult(1, "success");
				HashMap item = new HashMap();
				item.put("inner_token", token);
				reply.getItems().add(item);
			}
		}
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write(JSON.toJSONString(reply));
	}
}
