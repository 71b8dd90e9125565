/*
 * Checks rules shared by the integration services, each driven through beginIntegration as company
 * 1 and user admin and observed through the UpdateTimestamp row holding its watermark. The rules
 * covered are: delete marks in the TP database, a watermark that moves on and skips rows stamped
 * at it, TP-only services that stay idle for another company, a run flag that turns a second call
 * into a no-op, and a failing run that throws without moving the watermark or leaving the flag
 * set.
 */
package com.obbelor.util.erp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbelor.test.ContextTestBase;
import com.obbelor.util.exception.AmbFrameException;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** the rules every integration service rests on: delete marks, watermark, company, one run at a time, failures */
public class IntegrationRulesTest extends ContextTestBase {
	/** the TP-only services and the watermark each keeps */
	private static final Map<Class<? extends IntegrationService>, String> TP_ONLY = new LinkedHashMap<Class<? extends IntegrationService>, String>();

	static {
		// The value is the UpdateTimestamp tableName the service writes; the loops below reset and
		// count that row by it.
		TP_ONLY.put(SupplierTotalService.class, "supplierAll");
		TP_ONLY.put(SupplierFileService.class, "supplierFile");
		TP_ONLY.put(SupplierChangeTotalService.class, "supplierChange");
		TP_ONLY.put(SupplierAbnormalTotalService.class, "supplierAbnormal");
		TP_ONLY.put(SupplierAuditTotalService.class, "supplierAudit");
		TP_ONLY.put(SupplierAdmitTotalService.class, "supplierAdmit");
		TP_ONLY.put(SupplierImproveTotalService.class, "supplierImprove");
	}

	/**
	 * Takes the first UpdateTimestamp row for the name, so it fails if the service has never
	 * stored a watermark.
	 */
	private static Date watermark(String tableName) {
		return (Date) local("select updateTime from UpdateTimestamp where tableName = ?", tableName).get(0).get("updateTime");
	}

	private static void begin(Class<? extends IntegrationService> type) {
		context.getBean(type).beginIntegration(1L, "admin");
	}

	@Test
	public void deleteMarksRemoveRecordsWithTheirDetailsAndThemselves() {
		// Both services run before the marks are inserted, so the records the marks name are
		// already copied locally.
		begin(SupplierAbnormalTotalService.class);
		begin(SupplierEvaluateTotalService.class);
		// One mark per service, FPM abnormal report 1 and CL evaluation 2; the second runs must
		// remove each record, the abnormal one with its details, and then the marks themselves.
		jdbc("TP").update("insert into SupplierDeleteMark(sourceTable, sourceId, sourceUnit) values ('SupplierAbnormalAll', 1, 'FPM'), ('SupplierEvaluateTotalView', 2, 'CL')");
		begin(SupplierAbnormalTotalService.class);
		begin(SupplierEvaluateTotalService.class);
		assertEquals(0, count("SupplierAbnormalAll where sourceUnit = 'FPM' and sourceId = 1"));
		assertEquals(0, count("SupplierAbnormalDetail where sourceUnit = 'FPM' and sourceId = 1"));
		// FPM report 2 carries no mark and must survive, so deletion is limited to the marked
		// source id.
		assertEquals(1, count("SupplierAbnormalAll where sourceUnit = 'FPM' and sourceId = 2"));
		assertEquals(0, count("SupplierEvaluateTotalView where sourceUnit = 'CL' and sourceId = 2"));
		assertEquals(0, count("SupplierDeleteMark"));
	}

	@Test
	public void watermarkMovesAndRowsAtOrBeforeItAreNotReadAgain() {
		Date start = new Date();
		begin(SupplierAuditTotalService.class);
		Date watermark = watermark("supplierAudit");
		// The start time is cut to whole seconds before comparing, e.g. 1000005730 ms becomes
		// 1000005000 ms, so a watermark stored with second precision still passes.
		assertFalse(watermark.before(new Date(start.getTime() / 1000 * 1000)));
		// The CCM row is stamped exactly at the watermark; the next run must not read it, so the
		// local copy keeps its old modifier.
		jdbc("CCM").update("update SUPPLIER_YEAR_INSPECT set MODIFIER = 'stale', MODIFIED_TIME = ? where ID = 3", watermark);
		begin(SupplierAuditTotalService.class);
		assertNotEquals("stale", local("select modifier from SupplierYearInspectAll where sourceUnit = 'CCM' and sourceId = 3").get(0).get("modifier"));
		assertTrue(watermark("supplierAudit").after(watermark));
	}

	@Test
	public void otherCompanyLeavesTpOnlyServicesIdle() {
		// With companyName set to CL each TP-only service must skip its run, so no watermark row
		// appears after the reset; finally clears the property so later tests run without it.
		System.setProperty("companyName", "CL");
		try {
			for (Map.Entry<Class<? extends IntegrationService>, String> service : TP_ONLY.entrySet()) {
				resetWatermark(service.getValue());
				begin(service.getKey());
				assertEquals(service.getValue(), 0, count("UpdateTimestamp where tableName = ?", service.getValue()));
			}
		} finally {
			System.clearProperty("companyName");
		}
	}

	@Test
	public void secondCallWhileRunningDoesNothing() throws Exception {
		Map<Class<? extends IntegrationService>, String> services = new LinkedHashMap<Class<? extends IntegrationService>, String>(TP_ONLY);
		services.put(SupplierIntegrationService.class, "supplier");
		services.put(SupplierEvaluateTotalService.class, "supplierEvaluate");
		for (Map.Entry<Class<? extends IntegrationService>, String> service : services.entrySet()) {
			IntegrationService bean = context.getBean(service.getKey());
			// Sets the private integrationFlag by reflection to imitate a run in progress;
			// getDeclaredField only searches the class itself, so each service must declare the
			// field.
			Field flag = service.getKey().getDeclaredField("integrationFlag");
			flag.setAccessible(true);
			resetWatermark(service.getValue());
			flag.set(bean, true);
			try {
				assertTrue(bean.isIntegration());
				bean.beginIntegration(1L, "admin");
				// With the flag set, beginIntegration must return without storing a watermark;
				// finally clears the flag because the Spring bean is shared by later tests.
				assertEquals(service.getValue(), 0, count("UpdateTimestamp where tableName = ?", service.getValue()));
			} finally {
				flag.set(bean, false);
			}
		}
	}

	@Test
	public void failingRunThrowsAndLeavesTheWatermark() {
		begin(SupplierTotalService.class);
		Date watermark = watermark("supplierAll");
		// Renaming the CCM source table makes the second run fail; finally renames it back so
		// later tests find it.
		jdbc("CCM").execute("alter table SUPPLIER_SUPPLIER rename to SUPPLIER_SUPPLIER_OFF");
		try {
			begin(SupplierTotalService.class);
			fail("no AmbFrameException");
		} catch (AmbFrameException e) {
			assertEquals(watermark, watermark("supplierAll"));
			// The run flag must be cleared after the failure, or every later call would be skipped
			// as a second call.
			assertFalse(context.getBean(SupplierTotalService.class).isIntegration());
		} finally {
			jdbc("CCM").execute("alter table SUPPLIER_SUPPLIER_OFF rename to SUPPLIER_SUPPLIER");
		}
	}
}
