/*
 * Resolves a customer token to the customer's record, loads the menus allowed for that customer's
 * type, then the functions under those menus, and answers permission checks against them.
 * validateToken reuses a user already cached by the base class and queries the account server only
 * on a miss. initAccessList reads the cached user and initFunctionList reads the cached access
 * list, so both rely on Token.isEnabled storing user, access list and function list in that order.
 * Three lookup query ids always pass the permission check so these lookups can run.
 */
package com.bratanex.auth.token;

import com.haitsoft.framework.data.bean.DaoResult;
import com.bratanex.auth.server.AccountServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerToken extends Token {

    /**
     * The type set here is the prefix of every cache name this instance builds, so customer
     * entries for a token string stay apart from employee and inner entries for the same string.
     */
    public CustomerToken() {
        super.setTokenType(TokenFactory.CUSTOMER_TOKEN_TYPE);
    }

    public HashMap validateToken(String token) {
        HashMap custMap = super.getUserInCache(token);
        if (custMap != null && custMap.size() > 0) {
            return custMap;
        }
        HashMap tokenParam = new HashMap();
        tokenParam.put("token", token);
        DaoResult daoResult = AccountServer.doFunction("hex_auth_query_cust_by_token", tokenParam);
        // A flag of zero or below is taken as a failed query and an empty item list as an unknown
        // token; both return null, which isEnabled treats as an invalid token.
        if (daoResult.getFlag() <= 0) {
            return null;
        }
        if (daoResult.getItems() == null || daoResult.getItems().size() == 0) {
            return null;
        }
        // Only the first row is used when the query matches more than one record.
        custMap = (HashMap) daoResult.getItems().get(0);
        return custMap;
    }

    public ArrayList initAccessList(String token) {
        HashMap map = super.getUserInCache(token);
        if (map == null || map.size() == 0) {
            return null;
        }
        // A missing cust_type is sent as an empty string, so the query still runs.
        String custTypeId = map.get("cust_type") != null ? map.get("cust_type").toString() : "";
        HashMap queryMap = new HashMap();
        queryMap.put("cust_type", custTypeId);
        DaoResult daoResult = AccountServer.doFunction("hex_auth_query_access_menus_by_cust", queryMap);
        ArrayList accessList = (ArrayList) daoResult.getItems();
        return accessList;
    }

    public ArrayList initFunctionList(String token) {
        // The menus come from the cache, not from initAccessList, so this finds them only after
        // isEnabled has stored the access list.
        ArrayList accessList = getAccessListInCache(token);
        if (accessList == null || accessList.size() == 0) {
            return null;
        }
        String menuIds = "";
        for (int i = 0; i < accessList.size(); i++) {
            HashMap menu = (HashMap) accessList.get(i);
            // Builds a quoted, comma-joined id list: menus 3 and 7 give '3','7',, and the trailing
            // comma is cut below to '3','7'. A menu row without menu_id contributes '-1'.
            String menuId = menu.get("menu_id") != null ? menu.get("menu_id").toString() : "-1";
            menuIds += "'" + menuId + "',";
        }
        if (menuIds.length() > 0) {
            menuIds = menuIds.substring(0, menuIds.length() - 1);
        }
        if (menuIds.length() == 0) {
            return new ArrayList();
        }
        HashMap queryMap = new HashMap();
        queryMap.put("menu_id", menuIds);
        DaoResult daoResult = AccountServer.doFunction("hex_auth_query_cust_access_functions_by_menu", queryMap);
        ArrayList functionList = (ArrayList) daoResult.getItems();
        return functionList;

    }

    public boolean isAccessFunction(String funcId, String token) {
        // The three query ids used by this class's own lookups are allowed without consulting the
        // cached function list; any other id goes to the base check.
        if (isInWhiteList(funcId)) {
            return true;
        } else {
            return super.isAccessFunction(funcId, token);
        }
    }

    private boolean isInWhiteList(String funcId) {
        // The list is rebuilt on every call.
        List<String> whiteList = new ArrayList<String>();
        whiteList.add("hex_auth_query_cust_by_token");
        whiteList.add("hex_auth_query_access_menus_by_cust");
        whiteList.add("hex_auth_query_cust_access_functions_by_menu");
        return whiteList.contains(funcId);
    }
}
