package com.norteksoft.product.util;

/**
 * Stand-in for the platform's sign-in context. Sign-in is not rebuilt: the signed-in user and
 * company come from the settings (context.userName, context.companyId).
 */
public class ContextUtils {

	public static Long getCompanyId() {
		return Long.valueOf(PropUtils.getProp("context.companyId"));
	}

	public static String getUserName() {
		return PropUtils.getProp("context.userName");
	}
}
