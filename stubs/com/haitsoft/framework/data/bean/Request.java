// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.data.bean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XML batch &lt;requests&gt;&lt;global&gt;..&lt;/global&gt;&lt;request&gt;..&lt;/request&gt;..&lt;/requests&gt;,
 * each element's name a key and its text the value.
 */
public class Request {

	private Map<String, Object> global = new HashMap<String, Object>();
	private List<Map<String, Object>> requests = new ArrayList<Map<String, Object>>();

	public static Request parse(InputStream in) throws IOException {
		Request request = new Request();
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception ex) {
			throw new IOException("请求XML格式错误: " + ex.getMessage(), ex);
		}
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if ("global".equals(node.getNodeName())) {
				request.global = children(node);
			} else if ("request".equals(node.getNodeName())) {
				request.requests.add(children(node));
			}
		}
		return request;
	}

	private static Map<String, Object> children(Node parent) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				map.put(node.getNodeName(), node.getTextContent());
			}
		}
		return map;
	}

	public Map<String, Object> getGlobal() {
		return global;
	}

	public List<Map<String, Object>> getRequests() {
		return requests;
	}
}
