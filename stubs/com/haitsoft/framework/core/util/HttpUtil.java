// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.core.util;

import com.haitsoft.framework.data.bean.DaoResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * POSTs to a URL: flag 1 with the reply's body as message on HTTP 200, flag -1 with the status
 * otherwise; transport errors throw.
 */
public class HttpUtil {

	public static DaoResult post(String url, String body) throws IOException {
		return post(url, "text/xml; charset=UTF-8", body);
	}

	public static DaoResult post(String url, Map params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Object key : params.keySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		return post(url, "application/x-www-form-urlencoded; charset=UTF-8", form.toString());
	}

	private static DaoResult post(String url, String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				return new DaoResult(-1, "HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return new DaoResult(1, new String(reply.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}
}
