/*
 * Static helpers for writing database values into bean properties. underscoreName maps a property
 * name to a column name, and setProperty converts a value to the property's type before setting
 * it.
 */
package com.obbelor.util.common;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * 集成用的属性工具
 */
public class CommonUtil {

	/**
	 * 属性名转列名, modifiedTime -> MODIFIED_TIME
	 */
	public static String underscoreName(String property) {
		StringBuilder result = new StringBuilder();
		// Each uppercase letter gets an underscore before it, so fileRD gives FILE_R_D and a
		// leading capital, as in Id, gives _ID.
		for (char c : property.toCharArray()) {
			if (Character.isUpperCase(c)) {
				result.append('_');
			}
			result.append(Character.toUpperCase(c));
		}
		return result.toString();
	}

	/**
	 * 按属性类型设置列值: 数字转为Long/Integer等, Timestamp转为Date, null保持null
	 */
	public static void setProperty(Object bean, String property, Object value) throws Exception {
		Class<?> type = PropertyUtils.getPropertyType(bean, property);
		// This is tested before the type check because Timestamp is a Date subclass and would
		// otherwise be set unchanged; the copy keeps whole milliseconds. A BigDecimal 5 for a Long
		// property goes to ConvertUtils instead and becomes 5L.
		if (value instanceof Timestamp) {
			value = new Date(((Timestamp) value).getTime());
		} else if (value != null && !type.isInstance(value)) {
			value = ConvertUtils.convert(value, type);
		}
		PropertyUtils.setProperty(bean, property, value);
	}
}
