package com.norteksoft.product.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the platform's settings reader: a value from application.properties on the class
 * path; a system property of the same name takes its place.
 */
public class PropUtils {
	private static final Properties props = new Properties();

	static {
		InputStream in = PropUtils.class.getResourceAsStream("/application.properties");
		try {
			props.load(in);
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("application.properties not readable", e);
		}
	}

	public static String getProp(String key) {
		return System.getProperty(key, props.getProperty(key));
	}
}
