// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.data.bean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One function's result: a flag (rows, rows changed, or below 1 on failure), a message and the
 * rows.
 */
public class DaoResult {

	private long flag;
	private String message;
	private ArrayList<HashMap> items = new ArrayList<HashMap>();

	public DaoResult(long flag, String message) {
		this.flag = flag;
		this.message = message;
	}

	public long getFlag() {
		return flag;
	}

	public String getMessage() {
		return message;
	}

	public ArrayList<HashMap> getItems() {
		return items;
	}
}
