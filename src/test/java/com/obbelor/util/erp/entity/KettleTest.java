package com.obbelor.util.erp.entity;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;


/** Test.main reaches the cmd stand-in (stubs/ first on the PATH, see pom.xml) */
public class KettleTest {

	@org.junit.Test
	public void mainStartsTheKettleBatchThroughCmd() throws Exception {
		File log = new File(System.getenv("CMD_LOG"));
		log.delete();
		Test.main(new String[0]);
		for (int i = 0; i < 100 && !log.exists(); i++) {
			Thread.sleep(50);
		}
		assertEquals("/c C:\\Users\\Administrator\\Desktop\\kettle.bat", Files.readAllLines(log.toPath()).get(0));
	}
}
