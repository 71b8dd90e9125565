/*
 * Standalone entry point that runs a local batch script through the Windows command shell.
 */
package com.obbelor.util.erp.entity;

import java.io.IOException;

public class Test {

	public static void main(String[] args) throws IOException {
		Runtime.getRuntime().exec("cmd /c C:\\Users\\Administrator\\Desktop\\kettle.bat");

	}

}
