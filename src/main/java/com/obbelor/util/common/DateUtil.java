/*
 * Parses date text by trying a date-time pattern and then a date-only one, and returns the first
 * result that succeeds.
 */
package com.obbelor.util.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * 解析 2018-1-1, 2018-01-10 或 2018-01-10 10:11:12; 无法解析时返回null
	 */
	public static Date parseDate(String text) {
		// A new SimpleDateFormat is made for each try because instances are not thread-safe. parse
		// accepts a matching prefix, so 2018-01-10 10:11 fails the first pattern and the second
		// yields midnight of 2018-01-10.
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(pattern).parse(text);
			} catch (ParseException e) {
				// 尝试下一个格式
			}
		}
		return null;
	}
}
