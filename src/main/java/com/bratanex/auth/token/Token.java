/*
 * Abstract base for token checking: it builds and parses tokens, and keeps each token's user, menu
 * list and function list in a named cache. isEnabled is the entry point: on a cache miss it calls
 * the subclass validateToken, then caches the user, runs initAccessList and caches its result,
 * then runs initFunctionList and caches that. Subclass init methods read back what the earlier
 * steps stored, so this order is required. Static methods encrypt a token from underscore-joined
 * fields and decrypt and split it again.
 */
package com.bratanex.auth.token;

import com.haitsoft.framework.cache.bean.Cache;
import com.haitsoft.framework.cache.context.CacheContext;
import com.haitsoft.framework.core.context.HaitContext;
import com.haitsoft.framework.core.util.EnDeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class Token {

    /**
     * encryptToken and decryptToken share this key, so a token decrypts only in code built with
     * the same key.
     */
    private static final String SECRET_KEY = "SECRET_KEY_PLACEHOLDER";

    public static final String CACHE_NAME = "TOKEN_CHECK_";

    private String tokenType;

    /**
     * 环境缓存生命周期
     */
    private int expiration = 1800;

    /**
     * 验证token
     */
    public abstract HashMap validateToken(String token);

    /**
     * 登录用户 可操作的一级菜单
     */
    public ArrayList initAccessList(String token) {
        return new ArrayList();
    }

    /**
     * 登录用户 可操作的功能列表
     */
    public ArrayList initFunctionList(String token) {
        return new ArrayList();
    }

    /**
     * 校验token是否有效
     */
    public boolean isEnabled(String token) {
        // Without a cache there is nowhere to store or read the user, so the token is rejected and
        // an error is logged.
        Cache cache = getTokenCache(token);
        if (cache == null) {
            HaitContext.getLogger().error(this.getClass().getName(), "缓存为空");
            return false;
        }
        HashMap user = getUserInCache(token);
        // A cached user means this token has been checked before, so the loading below is skipped
        // until the cache lapses.
        if (user == null) {
            user = validateToken(token);
            if (user == null) {
                //无效token
                return false;
            }
            // The user must be cached before initAccessList runs, because subclasses read it from
            // the cache rather than receiving it.
            updateUserToCache(token, user);
            //更新缓存
            ArrayList accessList = initAccessList(token);
            // Stored before initFunctionList runs, because customer and employee tokens build
            // their function query from the cached menus.
            updateAccessListToCache(token, accessList);
            ArrayList functionList = initFunctionList(token);
            updateFunctionListToCache(token, functionList);
        }

        return true;
    }

    /**
     * 权限校验
     */
    public boolean isAccessFunction(String funcId, String token) {
        // A null cached list denies every function; only an exact func_id match grants access.
        ArrayList functionList = getFunctionListInCache(token);
        if (functionList == null) {
            return false;
        }
        boolean isExist = false;
        for (int i = 0; i < functionList.size(); i++) {
            HashMap function = (HashMap) functionList.get(i);
            String curFuncId = function.get("func_id") != null ? function.get("func_id").toString() : "";
            if (curFuncId.equals(funcId)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * 获得缓存
     */
    public Cache getTokenCache(String token) {
        // The cache name is the token type followed by the upper-cased token, so tokens differing
        // only in letter case share one cache.
        return CacheContext.getContext().getCache(getTokenType() + token.toUpperCase(), expiration);
    }

    /**
     * 获取缓存中token关联用户
     */
    public HashMap getUserInCache(String token) {
        Cache cache = getTokenCache(token);
        if (cache == null) {
            return null;
        }
        // Gives null both when no cache exists and when no user has been stored, which isEnabled
        // reads as not yet validated.
        return cache.get("user") == null ? null : (HashMap) cache.get("user");
    }

    /**
     * 获取缓存中关联的可操作的一级菜单
     */
    @SuppressWarnings("unchecked")
    public ArrayList getAccessListInCache(String token) {
        Cache cache = getTokenCache(token);
        if (cache == null) {
            return null;
        }
        return cache.get("access_list") == null ? null : (ArrayList) cache.get("access_list");
    }

    /**
     * 获取功能列表
     */
    @SuppressWarnings("unchecked")
    public ArrayList getFunctionListInCache(String token) {
        Cache cache = getTokenCache(token);
        if (cache == null) {
            return null;
        }
        return cache.get("function_list") == null ? null : (ArrayList) cache.get("function_list");
    }


    /**
     * 更新用户信息到缓存中
     */
    public boolean updateUserToCache(String token, HashMap user) {
        Cache cache = getTokenCache(token);
        if (cache == null) {
            return false;
        }
        // Returns whatever the cache reports for the put; isEnabled ignores these results.
        return cache.put("user", user);
    }

    /**
     * 更新可访问一级菜单到缓存中
     */
    public boolean updateAccessListToCache(String token, ArrayList accessList) {
        Cache cache = getTokenCache(token);
        if (cache == null) {
            return false;
        }
        return cache.put("access_list", accessList);
    }

    /**
     * 更新功能列表到缓存中
     */
    public boolean updateFunctionListToCache(String token, ArrayList functionList) {
        Cache cache = getTokenCache(token);
        if (cache == null) {
            return false;
        }
        return cache.put("function_list", functionList);
    }

    /**
     * 生成token
     */
    public static String createToken(String userType, String userId, int loginType, long expiredTime) {
        // Joins the fields with underscores: userId 42, type CUST, loginType 1 and expiredTime
        // 5000 give 42_CUST_1_5000 before encryption. Parsing later splits on underscores, so
        // neither userId nor userType may contain one.
        String token = userId + "_" + userType + "_" + loginType + "_" + expiredTime;
        // The ciphertext is upper-cased, and decryptToken lower-cases it again before decrypting.
        return encryptToken(token).toUpperCase();
    }

    /**
     * token加密
     */
    public static String encryptToken(String token) {
        return new EnDeUtil(SECRET_KEY).encrypt(token);
    }

    /**
     * token解密
     */
    public static String decryptToken(String token) {
        token = token.toLowerCase();
        return new EnDeUtil(SECRET_KEY).decrypt(token);
    }

    public static boolean isExpired(String token) {
        String[] tokens = decryptTokenToArray(token);
        // Field 3 is the expiry passed to createToken, compared with the current time in
        // milliseconds: an expiry of 5000 counts as expired once the clock passes 5000.
        long expiredTime = Long.parseLong(tokens[3]);
        long curTime = new Date().getTime();
        return curTime > expiredTime;

    }

    public static String[] decryptTokenToArray(String token) {
        // Splits the plaintext into userId, userType, loginType and expiredTime, in that order.
        return decryptToken(token).split("_");

    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }
}
