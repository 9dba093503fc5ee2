/*
 * Resolves a server-to-server token to a server record and grants functions by server type rather
 * than by menus. validateToken checks the cache first and otherwise queries the account server.
 * initAccessList returns null, so no menus are stored, and initFunctionList loads functions
 * straight from the cached server's server_type. Permission checks also match each function's
 * target server type against the server_type in this process's configuration. The query ids of all
 * three token types are always allowed.
 */
package com.bratanex.auth.token;

import com.haitsoft.framework.core.context.HaitContext;
import com.haitsoft.framework.data.bean.DaoResult;
import com.bratanex.auth.server.AccountServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InnerToken extends Token {


    public InnerToken() {
        super.setTokenType(TokenFactory.INNER_TOKEN_TYPE);
    }

    public HashMap validateToken(String token) {
        HashMap innerMap = super.getUserInCache(token);
        if (innerMap != null && innerMap.size() > 0) {
            return innerMap;
        }
        HashMap tokenParam = new HashMap();
        tokenParam.put("token", token);
        DaoResult daoResult = AccountServer.doFunction("hex_auth_query_server_by_token", tokenParam);
        // Only a negative flag is rejected here; a flag of zero passes on to the row check, where
        // a non-empty result is still accepted.
        if (daoResult.getFlag() < 0) {
            return null;
        }
        if (daoResult.getItems() == null || daoResult.getItems().size() == 0) {
            return null;
        }
        HashMap serverMap = (HashMap) daoResult.getItems().get(0);
        return serverMap;
    }

    public ArrayList initAccessList(String token) {
        // No menus apply to servers, so isEnabled caches null as the access list.
        return null;
    }

    public ArrayList initFunctionList(String token) {
        // Reads the server record from the cache, so it works only after isEnabled has stored the
        // user.
        HashMap map = super.getUserInCache(token);
        if (map == null || map.size() == 0) {
            return null;
        }
        // A missing server_type is sent as an empty string.
        String serverType = map.get("server_type") != null ? map.get("server_type").toString() : "";
        HashMap queryMap = new HashMap();
        queryMap.put("server_type", serverType);
        DaoResult daoResult = AccountServer.doFunction("hex_auth_query_server_access_functions_by_type", queryMap);
        ArrayList functionList = (ArrayList) daoResult.getItems();
        return functionList;
    }

    public boolean isAccessFunction(String funcId, String token) {
        if (isInWhiteList(funcId)) {
            return true;
        }
        // The configured server_type identifies the server handling this request; a function
        // counts only when it targets that type.
        String serverType = (String) HaitContext.getConfig().get("server_type");
        ArrayList functionList = getFunctionListInCache(token);
        if (functionList == null) {
            return false;
        }
        boolean isExist = false;
        for (int i = 0; i < functionList.size(); i++) {
            HashMap function = (HashMap) functionList.get(i);
            String curFuncId = function.get("func_id") != null ? function.get("func_id").toString() : "";
            // A row without target_server_type is read as -1, so it matches only if the configured
            // type is also -1.
            String curTargetServerType = function.get("target_server_type") != null ? function.get("target_server_type").toString() : "-1";
            // Both the id and the target type must match: func_id f1 targeting type A is refused
            // when this process is configured as type B.
            if (curFuncId.equals(funcId) && curTargetServerType.equals(serverType)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    private boolean isInWhiteList(String funcId) {
        // Covers the lookup query ids of customer, employee and server tokens, so an inner caller
        // may run any of them.
        List<String> whiteList = new ArrayList<String>();
        whiteList.add("hex_auth_query_cust_by_token");
        whiteList.add("hex_auth_query_access_menus_by_cust");
        whiteList.add("hex_auth_query_cust_access_functions_by_menu");
        whiteList.add("hex_auth_query_emp_by_token");
        whiteList.add("hex_auth_query_access_menus_by_emp");
        whiteList.add("hex_auth_query_emp_access_functions_by_menu");
        whiteList.add("hex_auth_query_server_by_token");
        whiteList.add("hex_auth_query_server_access_functions_by_type");
        return whiteList.contains(funcId);
    }
}
