/*
 * Checks that LogAspectManager.debugLog sends exactly one message to the root logger: the id in
 * brackets, then the first and second arguments joined by a colon.
 */
package com.obbelor.util.aop;

import static org.junit.Assert.assertEquals;

import com.obbelor.test.ContextTestBase;

import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

public class LogAspectManagerTest extends ContextTestBase {

	@Test
	public void debugLogReachesTheApplicationLog() {
		List<String> logged = capture(Logger.getRootLogger());
		context.getBean(LogAspectManager.class).debugLog("集成", "供应商档案", 1L);
		assertEquals(1, logged.size());
		assertEquals("[1] 集成: 供应商档案", logged.get(0));
	}
}
