/*
 * Checks each integration service against seeded source databases: run resets a service's
 * watermark and runs it from scratch, then a test counts and reads the local copies. Most tests
 * then change one source row with touch, rerun the same bean from the stored watermark and check
 * that the copy was updated in place, with the count unchanged. Copies are found by source unit
 * and source id, and attachment strings are checked by resolving each entry to its local
 * MFG_USE_FILE row.
 */
package com.obbelor.util.erp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbelor.test.ContextTestBase;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.Test;

public class IntegrationServicesTest extends ContextTestBase {

	/** runs a service from its first-run date */
	private static <T extends IntegrationService> T run(Class<T> type, String tableName) {
		// Resetting first makes the run read every source row, not only those after a watermark
		// left by an earlier test.
		resetWatermark(tableName);
		T service = context.getBean(type);
		service.beginIntegration(1L, "admin");
		return service;
	}

	/** sets a column of a source row to 'changed' and marks the row as changed now */
	private static void touch(String unit, String table, String column, long id) {
		// Table and column names are concatenated into the SQL, so callers pass fixed names;
		// stamping MODIFIED_TIME with now puts the row after the stored watermark, so the next run
		// reads it again.
		jdbc(unit).update("update " + table + " set " + column + " = 'changed', MODIFIED_TIME = CURRENT_TIMESTAMP where ID = ?", id);
	}

	private static Map<String, Object> record(String entity, String unit, long sourceId) {
		// Takes the first match and fails if the service did not copy that source row.
		return local("select * from " + entity + " where sourceUnit = ? and sourceId = ?", unit, sourceId).get(0);
	}

	/** an attachment string that names local UseFile rows holding the source files */
	private static void assertIntegratedFiles(String unit, String files, String... names) {
		// Entries are joined by "s~s" and each holds "id|~|name"; split takes a regex, so only the
		// inner split escapes its pipes. E.g. "12|~|CCM-file2.txts~s13|~|CCM-file6.txt" gives two
		// entries, the first with id 12 and name CCM-file2.txt.
		String[] entries = files.split("s~s");
		assertEquals(names.length, entries.length);
		for (int i = 0; i < names.length; i++) {
			String[] f = entries[i].split("\\|~\\|");
			assertEquals(unit + "-" + names[i] + ".txt", f[1]);
			Map<String, Object> useFile = local("select FILE_NAME, blob_Value from MFG_USE_FILE where id = ?", Long.valueOf(f[0])).get(0);
			// replaceAll("\\D", "") keeps only the digits of the expected name, so "file2" expects
			// CCM-file2.txt and "before1" expects FPM-file1.txt as the stored file name.
			assertEquals(unit + "-file" + names[i].replaceAll("\\D", "") + ".txt", useFile.get("FILE_NAME"));
			// Only the start of the content is checked; new String decodes it with the platform
			// charset.
			assertTrue(new String((byte[]) useFile.get("blob_Value")).startsWith(unit + " file "));
		}
	}

	@Test
	public void supplierIntegrationCopiesOaSuppliers() {
		run(SupplierIntegrationService.class, "supplier");
		assertEquals(2, count("Supplier"));
		Map<String, Object> a100 = local("select * from Supplier where code = 'A100'").get(0);
		assertEquals("甲供应商", a100.get("name"));
		assertEquals("原材料供应商", a100.get("supplyType"));
		assertEquals("电子料,结构件", a100.get("materialType"));
		assertEquals("合格", a100.get("state"));
		assertEquals("指定供应商", local("select state from Supplier where code = 'B200'").get(0).get("state"));
		// The watermark must equal a fixed value rather than the clock, so the run stores a time
		// taken from the source rows.
		assertEquals(Timestamp.valueOf("2019-01-03 10:00:00"), local("select updateTime from UpdateTimestamp where tableName = 'supplier'").get(0).get("updateTime"));
		// null category columns; then the same code with spaces and a category, and A100 with an unmapped one
		String oa = "insert into oasys.qis_jtcg42_view_new(requestid, gysbm, sssyq1, wllb, DATEANDTIME) values (?, ?, '集团事业群', ?, ?)";
		// Row 5 has a padded code and a null category; the run between the inserts stores D400
		// first, so row 6 must update that supplier rather than add another.
		jdbc("OA").update(oa, 5, " D400 ", null, "2019-02-01 10:00:00");
		context.getBean(SupplierIntegrationService.class).beginIntegration(1L, "admin");
		jdbc("OA").update(oa, 6, " D400 ", "1", "2019-02-02 10:00:00");
		jdbc("OA").update(oa, 7, "A100", "9", "2019-02-03 10:00:00");
		context.getBean(SupplierIntegrationService.class).beginIntegration(1L, "admin");
		assertEquals(1, count("Supplier where code = 'D400'"));
		assertEquals("结构件", local("select materialType from Supplier where code = 'D400'").get(0).get("materialType"));
		// A100 receives category 9 in row 7 and must keep its earlier material types.
		assertEquals("电子料,结构件", local("select materialType from Supplier where code = 'A100'").get(0).get("materialType"));
		// Removes the added OA rows and the D400 supplier so other tests see the seeded data; this
		// cleanup is skipped if an assertion above fails.
		jdbc("OA").update("delete from oasys.qis_jtcg42_view_new where requestid > 4");
		jdbc("TP").update("delete from Supplier where code = 'D400'");
	}

	@Test
	public void supplierTotalCopiesAllUnits() {
		run(SupplierTotalService.class, "supplierAll");
		assertEquals(20, count("SupplierAll"));
		assertEquals("LCM-creator3", record("SupplierAll", "LCM", 3).get("creator"));
		touch("LCM", "SUPPLIER_SUPPLIER", "MODIFIER", 3);
		context.getBean(SupplierTotalService.class).beginIntegration(1L, "admin");
		// The count stays at 20 after the rerun, so the touched record replaces its copy instead
		// of adding a row.
		assertEquals(20, count("SupplierAll"));
		assertEquals("changed", record("SupplierAll", "LCM", 3).get("modifier"));
	}

	@Test
	public void supplierFileCopiesFilesAndAttachments() {
		run(SupplierFileService.class, "supplierFile");
		assertEquals(16, count("SupplierFile"));
		Map<String, Object> file = record("SupplierFile", "CCM", 2);
		assertEquals("CCM资料2", file.get("fileName"));
		assertEquals("S2", file.get("supplierCode"));
		// CCM record 2 names two attachments, checked in this order.
		assertIntegratedFiles("CCM", (String) file.get("materialsFile"), "file2", "file6");
		touch("CCM", "SUPPLIER_FILE", "FILE_NAME", 2);
		context.getBean(SupplierFileService.class).beginIntegration(1L, "admin");
		assertEquals(16, count("SupplierFile"));
		assertEquals("changed", record("SupplierFile", "CCM", 2).get("fileName"));
		// After the rerun the attachment string still resolves to the same two files.
		assertIntegratedFiles("CCM", (String) record("SupplierFile", "CCM", 2).get("materialsFile"), "file2", "file6");
	}

	@Test
	public void supplierEvaluateCopiesEvaluationRecords() {
		// The count is taken first because other tests may have filled ExceptionContact; the
		// evaluation run must leave it unchanged.
		long contacts = count("ExceptionContact");
		run(SupplierEvaluateTotalService.class, "supplierEvaluate");
		assertEquals(4, count("SupplierEvaluateTotalView where sourceUnit = 'CL'"));
		assertEquals("CL-creator1", record("SupplierEvaluateTotalView", "CL", 1).get("creator"));
		assertEquals(contacts, count("ExceptionContact"));
	}

	@Test
	public void supplierChangeCopiesChangesWithFiles() {
		run(SupplierChangeTotalService.class, "supplierChange");
		assertEquals(16, count("SupplierChange"));
		Map<String, Object> change = record("SupplierChange", "FPM", 1);
		assertIntegratedFiles("FPM", (String) change.get("beforeFile"), "before1");
		assertIntegratedFiles("FPM", (String) change.get("afterFile"), "after5");
		// A change without a report attachment stores null, not an empty string.
		assertNull(change.get("reportFile"));
		touch("FPM", "SUPPLIER_CHANGE", "MODIFIER", 1);
		context.getBean(SupplierChangeTotalService.class).beginIntegration(1L, "admin");
		assertEquals(16, count("SupplierChange"));
		assertEquals("changed", record("SupplierChange", "FPM", 1).get("modifier"));
	}

	@Test
	public void supplierAbnormalCopiesReportsAndDetails() {
		run(SupplierAbnormalTotalService.class, "supplierAbnormal");
		Map<String, Object> report = record("SupplierAbnormalAll", "TP", 2);
		assertEquals("TP-creator2-name", report.get("creatorName"));
		String details = "SupplierAbnormalDetail where supplierAbnormalAll_id = ?";
		assertEquals(2, count(details, report.get("id")));
		assertEquals("TP缺陷1", local("select * from " + details + " order by defectionItemNo", report.get("id")).get(0).get("defectionItemName"));
		touch("TP", "SUPPLIER_ABNORMAL", "MODIFIER", 2);
		// A detail value is nulled at the source along with touching its parent, so the rerun must
		// refresh the details too.
		jdbc("TP").update("update SUPPLIER_ABNORMAL_ITEM set DEFECTION_ITEM_VALUE = null where ID = 21");
		context.getBean(SupplierAbnormalTotalService.class).beginIntegration(1L, "admin");
		// The parent keeps its local id and still has two details, so the rerun neither duplicates
		// the parent nor its details.
		assertEquals(report.get("id"), record("SupplierAbnormalAll", "TP", 2).get("id"));
		assertEquals(2, count(details, report.get("id")));
		// Ordered by item number, the first detail must now hold null, as source item 21 does.
		assertNull(local("select * from " + details + " order by defectionItemNo", report.get("id")).get(0).get("defectionItemValue"));
	}

	@Test
	public void supplierAuditCopiesPlansAndReports() {
		run(SupplierAuditTotalService.class, "supplierAudit");
		assertEquals(20, count("SupplierYearInspectPlanAll"));
		assertEquals(20, count("SupplierYearInspectAll"));
		assertEquals("CCM-modifier4", record("SupplierYearInspectAll", "CCM", 4).get("modifier"));
		// Only the plan table is touched, so the plan copy must change while both counts stay at
		// 20.
		touch("CCM", "SUPPLIER_YEAR_INSPECT_PLAN", "MODIFIER", 4);
		context.getBean(SupplierAuditTotalService.class).beginIntegration(1L, "admin");
		assertEquals(20, count("SupplierYearInspectPlanAll"));
		assertEquals("changed", record("SupplierYearInspectPlanAll", "CCM", 4).get("modifier"));
	}

	@Test
	public void supplierAdmitCopiesAdmitsAndFiles() {
		run(SupplierAdmitTotalService.class, "supplierAdmit");
		assertEquals(20, count("SupplierAdmitAll"));
		assertEquals("DL", record("SupplierAdmitAll", "LCM", 3).get("adminState"));
		// LCM admit 3 has no RD file and stores null; admit 4 below has one.
		assertNull(record("SupplierAdmitAll", "LCM", 3).get("fileRD"));
		Map<String, Object> admit = record("SupplierAdmitAll", "LCM", 4);
		assertEquals("FDL", admit.get("adminState"));
		assertIntegratedFiles("LCM", (String) admit.get("fileRD"), "admit4");
		String files = "SupplierAdmitFileAll where supplierAdmitAll_id = ?";
		Map<String, Object> file = local("select * from " + files + " order by materialSort", admit.get("id")).get(0);
		assertEquals("BT1", file.get("fileBT"));
		assertIntegratedFiles("LCM", (String) file.get("materialFile"), "material5");
		touch("LCM", "SUPPLIER_SUPPLIER_ADMIT", "MODIFIER", 4);
		context.getBean(SupplierAdmitTotalService.class).beginIntegration(1L, "admin");
		assertEquals(20, count("SupplierAdmitAll"));
		// After the rerun admit 4 still has exactly two file rows, so its files are not copied
		// twice.
		assertEquals(2, count(files, admit.get("id")));
	}

	@Test
	public void supplierImproveCopiesContactsAndImprovements() {
		run(SupplierImproveTotalService.class, "supplierImprove");
		assertEquals(16, count("ExceptionContact"));
		assertEquals(16, count("ExceptionImprove"));
		Map<String, Object> contact = record("ExceptionContact", "CL", 3);
		assertIntegratedFiles("CL", (String) contact.get("descFile"), "desc3");
		// The contact copy has no supplier file, while the improvement with the same source id
		// carries its own.
		assertNull(contact.get("supplierFile"));
		assertIntegratedFiles("CL", (String) record("ExceptionImprove", "CL", 3).get("supplierFile"), "improve7");
		touch("CL", "SUPPLIER_EXCEPTION_IMPROVE", "MODIFIER", 3);
		context.getBean(SupplierImproveTotalService.class).beginIntegration(1L, "admin");
		assertEquals(16, count("ExceptionImprove"));
		assertEquals("changed", record("ExceptionImprove", "CL", 3).get("modifier"));
	}
}
