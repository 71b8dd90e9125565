/*
 * Checks that scheduling the supplier total service with no delay makes ScheduleJob log twice, the
 * second message ending with the next supplierAll run date, and stores one supplierAll watermark
 * row.
 */
package com.obbelor.util.erp.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelor.test.ContextTestBase;
import com.obbelor.util.erp.service.SupplierTotalService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ScheduleJobTest extends ContextTestBase {

	@Test
	public void scheduledServiceRunsAndSchedulesItsNextRun() throws Exception {
		List<String> logged = capture(Logger.getLogger(ScheduleJob.class));
		ScheduleJob.addSchedule(context.getBean(SupplierTotalService.class), 0, TimeUnit.MILLISECONDS);
		// Polls every 100 ms for at most 300 rounds, about 30 seconds, and stops as soon as two
		// messages are captured.
		for (int i = 0; i < 300 && logged.size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, logged.size());
		assertTrue(logged.get(1), logged.get(1).endsWith(ScheduleJob.getSupplierAllScheduleDate().toString()));
		assertEquals(1, local("select * from UpdateTimestamp where tableName = 'supplierAll'").size());
	}
}
