/*
 * Resolves an employee token to the employee's record, loads the menus allowed for that employee
 * and role, then the functions under those menus, and answers permission checks against them.
 * validateToken returns a cached user when present and otherwise queries the account server.
 * initAccessList reads the cached user and initFunctionList reads the cached access list, so they
 * depend on Token.isEnabled storing user, access list and function list in that order. The three
 * lookup query ids used here always pass the permission check.
 */
package com.bratanex.auth.token;

import com.haitsoft.framework.data.bean.DaoResult;
import com.bratanex.auth.server.AccountServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmpToken extends Token {

    public EmpToken() {
        // Sets the cache-name prefix so employee entries for a token string stay apart from
        // customer and inner entries.
        super.setTokenType(TokenFactory.EMP_TOKEN_TYPE);
    }

    public HashMap validateToken(String token) {
        HashMap empMap = super.getUserInCache(token);
        if (empMap != null && empMap.size() > 0) {
            return empMap;
        }
        HashMap tokenParam = new HashMap();
        tokenParam.put("token", token);
        DaoResult daoResult = AccountServer.doFunction("hex_auth_query_emp_by_token", tokenParam);
        // A flag of zero or below, or no rows, yields null, which isEnabled reads as an invalid
        // token; otherwise the first row is the employee.
        if (daoResult.getFlag() <= 0) {
            return null;
        }
        if (daoResult.getItems() == null || daoResult.getItems().size() == 0) {
            return null;
        }
        empMap = (HashMap) daoResult.getItems().get(0);
        return empMap;
    }

    public ArrayList initAccessList(String token) {
        HashMap empMap = super.getUserInCache(token);
        if (empMap == null || empMap.size() == 0) {
            return null;
        }
        // Missing emp_id or role_id values are sent as empty strings, and the query is keyed on
        // both together.
        String empId = empMap.get("emp_id") != null ? empMap.get("emp_id").toString() : "";
        String roleId = empMap.get("role_id") != null ? empMap.get("role_id").toString() : "";
        HashMap queryMap = new HashMap();
        queryMap.put("emp_id", empId);
        queryMap.put("role_id", roleId);
        DaoResult daoResult = AccountServer.doFunction("hex_auth_query_access_menus_by_emp", queryMap);
        ArrayList accessList = (ArrayList) daoResult.getItems();
        return accessList;
    }

    public ArrayList initFunctionList(String token) {
        // Menus are read from the cache, so this returns null until isEnabled has stored a
        // non-empty access list.
        ArrayList accessList = getAccessListInCache(token);
        if (accessList == null || accessList.size() == 0) {
            return null;
        }
        String menuIds = "";
        for (int i = 0; i < accessList.size(); i++) {
            HashMap menu = (HashMap) accessList.get(i);
            // Menus 3 and 7 produce '3','7', after the loop and '3','7' once the trailing comma is
            // removed; a row without menu_id adds '-1'.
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
        DaoResult daoResult = AccountServer.doFunction("hex_auth_query_emp_access_functions_by_menu", queryMap);
        ArrayList functionList = (ArrayList) daoResult.getItems();
        return functionList;

    }

    public boolean isAccessFunction(String funcId, String token) {
        // The employee lookup query ids are allowed outright so the lookups can run; anything else
        // must appear in the cached function list.
        if (isInWhiteList(funcId)) {
            return true;
        } else {
            return super.isAccessFunction(funcId, token);
        }
    }

    private boolean isInWhiteList(String funcId) {
        List<String> whiteList = new ArrayList<String>();
        whiteList.add("hex_auth_query_emp_by_token");
        whiteList.add("hex_auth_query_access_menus_by_emp");
        whiteList.add("hex_auth_query_emp_access_functions_by_menu");
        return whiteList.contains(funcId);
    }
}
