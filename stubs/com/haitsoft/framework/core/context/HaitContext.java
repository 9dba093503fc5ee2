// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.core.context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The config map, loaded once from the properties file named by system property hait.config,
 * else from the classpath resource config.properties.
 */
public class HaitContext {

	private static Map config;

	public static synchronized Map getConfig() {
		if (config == null) {
			Properties properties = new Properties();
			String path = System.getProperty("hait.config");
			try (InputStream in = path != null ? new FileInputStream(path)
					: HaitContext.class.getClassLoader().getResourceAsStream("config.properties")) {
				if (in == null) {
					throw new IllegalStateException("config.properties not found");
				}
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
			config = new HashMap(properties);
		}
		return config;
	}

	/**
	 * Only "core.config", the config map, is served.
	 */
	public static Bean getBean(String name) {
		return "core.config".equals(name) ? new Bean(getConfig()) : null;
	}

	public static Logger getLogger() {
		return new Logger();
	}

	public static class Bean {
		private final Object instance;

		Bean(Object instance) {
			this.instance = instance;
		}

		public Object getInstance() {
			return instance;
		}
	}

	public static class Logger {
		public void error(String where, String message) {
			System.err.println("ERROR " + where + " " + message);
		}
	}
}
