// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.data.bean;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class Hex {

	/**
	 * The Map of a JSON object text.
	 */
	public static Map parseParams(String params) {
		return JSON.parseObject(params);
	}
}
