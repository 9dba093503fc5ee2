// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.data.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A batch's reply: {"flag","message","results":[{"flag","message","items"}]}.
 */
public class Response {

	private long flag;
	private String message;
	private List<DaoResult> results = new ArrayList<DaoResult>();

	public Response() {
	}

	public Response(long flag, String message) {
		this.flag = flag;
		this.message = message;
	}

	public long getFlag() {
		return flag;
	}

	public void setFlag(long flag) {
		this.flag = flag;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<DaoResult> getResults() {
		return results;
	}

	public String asJSON() {
		return JSON.toJSONString(this);
	}

	/**
	 * Rebuilds the results, each item as a HashMap, as the callers cast them.
	 */
	public static Response parseJsonToResponse(JSONObject json) {
		Response response = new Response(json.getLongValue("flag"), json.getString("message"));
		JSONArray results = json.getJSONArray("results");
		for (int i = 0; results != null && i < results.size(); i++) {
			JSONObject result = results.getJSONObject(i);
			DaoResult daoResult = new DaoResult(result.getLongValue("flag"), result.getString("message"));
			JSONArray items = result.getJSONArray("items");
			for (int j = 0; items != null && j < items.size(); j++) {
				daoResult.getItems().add(new HashMap(items.getJSONObject(j)));
			}
			response.getResults().add(daoResult);
		}
		return response;
	}
}
