/*
 * Copies supplier yearly inspection plans and reports from five source databases into consolidated
 * plan and report tables, then applies pending delete marks and advances a stored sync timestamp.
 * run is the scheduled entry point: it calls beginIntegration with the schedule's company and
 * user, then queues itself again for the next configured time. beginIntegration reads the last
 * timestamp and pulls rows modified after it from each source in turn. It upserts each row, keyed
 * by its source ID plus a source unit code, in its own transaction. Column-to-property mappings
 * come from getFieldMap, and the volatile integrationFlag marks a pass in progress for
 * isIntegration.
 */
package com.obbelor.util.erp.service;

import com.obbelor.carmfg.entity.UpdateTimestamp;
import com.obbelor.supplier.baseInfo.dao.SupplierDeleteMarkDao;
import com.obbelor.supplier.entity.SupplierDeleteMark;
import com.obbelor.supplier.entity.SupplierYearInspectAll;
import com.obbelor.supplier.entity.SupplierYearInspectPlanAll;
import com.obbelor.util.common.CommonUtil;
import com.obbelor.util.common.DateUtil;
import com.obbelor.util.erp.schedule.ScheduleJob;
import com.obbelor.util.exception.AmbFrameException;
import com.norteksoft.product.util.PropUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 供应商审核汇总集成接口处理类
 *
 *
 */
@Service
public class SupplierAuditTotalService implements IntegrationService, Runnable {

	private Logger log = Logger.getLogger(this.getClass());
	/**
	 * Supplies the Hibernate session factory; each pass opens one session from it and uses it for
	 * every read and write on the consolidated tables.
	 */
	@Autowired
	private SupplierDeleteMarkDao supplierDeleteMarkDao;	

	/**
	 * Source connection for unit TP; it is also the only connection getFieldMap reads mapping
	 * metadata from.
	 */
	@Resource(name = "tpdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatetp;
	/**
	 * Each of the remaining templates feeds one more source unit: cl for CL, lcm for LCM, ccm for
	 * CCM and fpm for FPM.
	 */
	@Resource(name = "cldbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatecl;
	@Resource(name = "lcmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatelcm;
	@Resource(name = "ccmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplateccm;
	@Resource(name = "fpmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatefpm;

	/**
	 * Scheduled task body. Failures are logged and swallowed so the reschedule below still runs;
	 * the next delay is the configured supplier audit schedule time minus the current time, in
	 * milliseconds.
	 */
	@Override
	public void run() {
		try {
			beginIntegration(ScheduleJob.getScheduleCompanyId(), ScheduleJob.getScheduleUserName());
		} catch (Exception e) {
			log.error("自动更新供应商审核汇总集成数据失败!", e);
		}
		ScheduleJob.addSchedule(this, ScheduleJob.getSupplierAuditScheduleDate().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}
	/**
	 * Runs one sync pass only when the companyName property is TP and no pass is in progress;
	 * otherwise it returns at once. On success the timestamp is set to the time captured at the
	 * start. On any exception the open transaction is rolled back, already committed rows stay,
	 * and an AmbFrameException is thrown. companyId and userLoginName are stamped on newly created
	 * target rows and on a newly created timestamp record.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beginIntegration(Long companyId, String userLoginName) {
		String companyName = PropUtils.getProp("companyName");
		if(!integrationFlag && companyName.equals("TP")){
			// Set before any work and cleared in both catch and finally, so isIntegration reports
			// true for the whole pass, including a failing one.
			integrationFlag = true;	
			Session session=null;
			Transaction transaction=null;

			System.out.println("begin:SupplierAuditTotalService");
			try {
				String tableName = "supplierAudit";
				// 从时间戳表获取时间戳
				session=this.supplierDeleteMarkDao.getSessionFactory().openSession();

				// Reads the stored timestamp for the supplierAudit key; if several records share
				// the key, the first one returned is used.
				Query query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
				query.setParameter(0, tableName);
				List<UpdateTimestamp> updateStamp = query.list();
				Date updateTime = null;
				Date saveDate = null;
				// Captured before any source query and saved as the new timestamp at the end, so
				// rows modified while this pass runs are read again by the next pass. Example:
				// stored time T, pass starts at N; rows changed after T are copied now, and rows
				// changed after N are picked up next time.
				Date nowDate=new Date();
				if (!updateStamp.isEmpty()) {
					updateTime = updateStamp.get(0).getUpdateTime();
					saveDate = updateTime;
				} else {
					// With no stored timestamp, a fixed start date is used, so the first pass
					// copies every row modified after it.
					updateTime = DateUtil.parseDate("2018-1-1");
					saveDate = updateTime;
				}
	
				List<Object> search = new ArrayList();
				// The comparison is strict, so a row whose MODIFIED_TIME equals the stored
				// timestamp is not read again; ascending order applies the oldest changes first.
				String plansql = "SELECT * FROM SUPPLIER_YEAR_INSPECT_PLAN  v where  v.MODIFIED_TIME >? order by  v.MODIFIED_TIME asc";
				String reportsql = "SELECT * FROM SUPPLIER_YEAR_INSPECT  v where  v.MODIFIED_TIME >? order by  v.MODIFIED_TIME asc";

				// The single bind value shared by every plan and report query below.
				search.add(saveDate);

				// Both maps go from list-view header names to property names of the consolidated
				// entities; only the values are used when copying.
				Map<String, String> fieldMap = getFieldMap("SUPPLIER_YEAR_INSPECT_ALL");
				Map<String, String> fieldMapPlan = getFieldMap("SUPPLIER_YEAR_INSPECT_PLAN_ALL");

				// Drops the entries whose header name is id, so the copy loops do not write that
				// mapped property; the source ID goes into sourceId instead.
				fieldMap.remove("id");
				fieldMapPlan.remove("id");
				// TP plans. Each source block below repeats this pattern, plans first and then
				// reports, and differs only in the template and the unit code.
				List<?> planListTP = jdbcTemplatetp.queryForList(plansql, search.toArray());
				for (Object obj : planListTP) {
					Map<String, Object> map = (Map<String, Object>) obj;					

					// The ID column must be present and numeric; a null value or a non-numeric one
					// throws and aborts the rest of the pass.
					Long planid = Long.valueOf(map.get("ID").toString());
					
					SupplierYearInspectPlanAll plan = null;
					String existHql = "from SupplierYearInspectPlanAll s where s.sourceId=? and s.sourceUnit=? ";
					// Existing target rows are matched on source ID plus unit code, so the same ID
					// from two sources maps to two rows. Example: plan ID 42 from TP and ID 42
					// from CL are looked up with (42, TP) and (42, CL) and stay separate.
					List<SupplierYearInspectPlanAll> list = session.createQuery(existHql).setParameter(0, planid).setParameter(1, "TP").list();
					// Audit fields and both company IDs are filled only on creation; an existing
					// row keeps its original creator and creation time.
					if (list.isEmpty()) {
						plan = new SupplierYearInspectPlanAll();
						plan.setCreatedTime(new Date());
						plan.setCreator(userLoginName);
						plan.setSubCompanyId(companyId);
						plan.setCompanyId(companyId);
						plan.setModifiedTime(new Date());
						plan.setModifier(userLoginName);
					} else {
						plan = list.get(0);
					}
					
					// Copies each mapped property from the source row, reading the value under the
					// key CommonUtil.underscoreName gives for the property name; a key missing
					// from the row passes null for that property.
					for (String key : fieldMapPlan.values()) {
						CommonUtil.setProperty(plan, key, map.get(CommonUtil.underscoreName(key)));
					}
					// Set after the copy so these keys cannot be overwritten by a mapped column.
					plan.setSourceId(planid);
					plan.setSourceUnit("TP");
					// Each row is committed in its own transaction, so a later failure leaves
					// earlier rows saved. A rerun then updates those rows rather than duplicating
					// them, because the timestamp was not advanced and rows are matched by source
					// key.
					transaction=session.beginTransaction();
					session.save(plan);
					transaction.commit();
					session.flush();
					// Clearing detaches the saved entity, so the session does not hold every
					// copied row in memory and the next lookup reads from the database.
					session.clear();
					
					
				}			
				
				// TP reports, upserted into the consolidated report entity with fieldMap in the
				// same way.
				List<?> reportListTP = jdbcTemplatetp.queryForList(reportsql, search.toArray());
				for (Object obj : reportListTP) {
					Map<String, Object> map = (Map<String, Object>) obj;					

					Long reportid = Long.valueOf(map.get("ID").toString());

					
					SupplierYearInspectAll report = null;
					String existHql = "from SupplierYearInspectAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierYearInspectAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "TP").list();
					if (list.isEmpty()) {
						report = new SupplierYearInspectAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					} else {
						report = list.get(0);					
					}
					
					for (String key : fieldMap.values()) {
						CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
					}
					report.setSourceId(reportid);
					report.setSourceUnit("TP");
					transaction=session.beginTransaction();
					session.save(report);
					transaction.commit();
					session.flush();
					session.clear();
					
					
				}	
				
				// CL source, plans then reports, tagged CL.
				List<?> planListCl=jdbcTemplatecl.queryForList(plansql, search.toArray());
				for (Object obj : planListCl) {
					Map<String, Object> map = (Map<String, Object>) obj;					

					Long planid = Long.valueOf(map.get("ID").toString());
					
					SupplierYearInspectPlanAll plan = null;
					String existHql = "from SupplierYearInspectPlanAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierYearInspectPlanAll> list = session.createQuery(existHql).setParameter(0, planid).setParameter(1, "CL").list();
					if (list.isEmpty()) {
						plan = new SupplierYearInspectPlanAll();
						plan.setCreatedTime(new Date());
						plan.setCreator(userLoginName);
						plan.setSubCompanyId(companyId);
						plan.setCompanyId(companyId);
						plan.setModifiedTime(new Date());
						plan.setModifier(userLoginName);
					} else {
						plan = list.get(0);
					}
					
					for (String key : fieldMapPlan.values()) {
						CommonUtil.setProperty(plan, key, map.get(CommonUtil.underscoreName(key)));
					}
					plan.setSourceId(planid);
					plan.setSourceUnit("CL");
					transaction=session.beginTransaction();
					session.save(plan);
					transaction.commit();
					session.flush();
					session.clear();
					
					
				}			
				
				List<?> reportListCl = jdbcTemplatecl.queryForList(reportsql, search.toArray());
				for (Object obj : reportListCl) {
					Map<String, Object> map = (Map<String, Object>) obj;					

					Long reportid = Long.valueOf(map.get("ID").toString());
					
					SupplierYearInspectAll report = null;
					String existHql = "from SupplierYearInspectAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierYearInspectAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "CL").list();
					if (list.isEmpty()) {
						report = new SupplierYearInspectAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					} else {
						report = list.get(0);					
					}
					
					for (String key : fieldMap.values()) {
						CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
					}
					report.setSourceId(reportid);
					report.setSourceUnit("CL");
					transaction=session.beginTransaction();
					session.save(report);
					transaction.commit();
					session.flush();
					session.clear();
					
					
				}	
				
				// LCM source, plans then reports, tagged LCM.
				List<?> planListLCM=jdbcTemplatelcm.queryForList(plansql, search.toArray());
				for (Object obj : planListLCM) {
					Map<String, Object> map = (Map<String, Object>) obj;					

					Long planid = Long.valueOf(map.get("ID").toString());
					
					SupplierYearInspectPlanAll plan = null;
					String existHql = "from SupplierYearInspectPlanAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierYearInspectPlanAll> list = session.createQuery(existHql).setParameter(0, planid).setParameter(1, "LCM").list();
					if (list.isEmpty()) {
						plan = new SupplierYearInspectPlanAll();
						plan.setCreatedTime(new Date());
						plan.setCreator(userLoginName);
						plan.setSubCompanyId(companyId);
						plan.setCompanyId(companyId);
						plan.setModifiedTime(new Date());
						plan.setModifier(userLoginName);
					} else {
						plan = list.get(0);
					}
					
					for (String key : fieldMapPlan.values()) {
						CommonUtil.setProperty(plan, key, map.get(CommonUtil.underscoreName(key)));
					}
					plan.setSourceId(planid);
					plan.setSourceUnit("LCM");
					transaction=session.beginTransaction();
					session.save(plan);
					transaction.commit();
					session.flush();
					session.clear();
					
					
				}			
				
				List<?> reportListLCM = jdbcTemplatelcm.queryForList(reportsql, search.toArray());
				for (Object obj : reportListLCM) {
					Map<String, Object> map = (Map<String, Object>) obj;					

					Long reportid = Long.valueOf(map.get("ID").toString());
					
					SupplierYearInspectAll report = null;
					String existHql = "from SupplierYearInspectAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierYearInspectAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "LCM").list();
					if (list.isEmpty()) {
						report = new SupplierYearInspectAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					} else {
						report = list.get(0);					
					}
					
					for (String key : fieldMap.values()) {
						CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
					}
					report.setSourceId(reportid);
					report.setSourceUnit("LCM");
					transaction=session.beginTransaction();
					session.save(report);
					transaction.commit();
					session.flush();
					session.clear();
					
					
				}	
				
				// CCM source, plans then reports, tagged CCM.
				List<?> planListCCM=jdbcTemplateccm.queryForList(plansql, search.toArray());
				for (Object obj : planListCCM) {
					Map<String, Object> map = (Map<String, Object>) obj;					

					Long planid = Long.valueOf(map.get("ID").toString());
					
					SupplierYearInspectPlanAll plan = null;
					String existHql = "from SupplierYearInspectPlanAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierYearInspectPlanAll> list = session.createQuery(existHql).setParameter(0, planid).setParameter(1, "CCM").list();
					if (list.isEmpty()) {
						plan = new SupplierYearInspectPlanAll();
						plan.setCreatedTime(new Date());
						plan.setCreator(userLoginName);
						plan.setSubCompanyId(companyId);
						plan.setCompanyId(companyId);
						plan.setModifiedTime(new Date());
						plan.setModifier(userLoginName);
					} else {
						plan = list.get(0);
					}
					
					for (String key : fieldMapPlan.values()) {
						CommonUtil.setProperty(plan, key, map.get(CommonUtil.underscoreName(key)));
					}
					plan.setSourceId(planid);
					plan.setSourceUnit("CCM");
					transaction=session.beginTransaction();
					session.save(plan);
					transaction.commit();
					session.flush();
					session.clear();
					
					
				}			
				
				List<?> reportListCCM = jdbcTemplateccm.queryForList(reportsql, search.toArray());
				for (Object obj : reportListCCM) {
					Map<String, Object> map = (Map<String, Object>) obj;					

					Long reportid = Long.valueOf(map.get("ID").toString());
					
					SupplierYearInspectAll report = null;
					String existHql = "from SupplierYearInspectAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierYearInspectAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "CCM").list();
					if (list.isEmpty()) {
						report = new SupplierYearInspectAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					} else {
						report = list.get(0);					
					}
					
					for (String key : fieldMap.values()) {
						CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
					}
					report.setSourceId(reportid);
					report.setSourceUnit("CCM");
					transaction=session.beginTransaction();
					session.save(report);
					transaction.commit();
					session.flush();
					session.clear();
				
				}	
				
				// FPM source, the last of the five, plans then reports, tagged FPM.
				List<?> planListFPM=jdbcTemplatefpm.queryForList(plansql, search.toArray());
				for (Object obj : planListFPM) {
					Map<String, Object> map = (Map<String, Object>) obj;					

					Long planid = Long.valueOf(map.get("ID").toString());
				
					SupplierYearInspectPlanAll plan = null;
					String existHql = "from SupplierYearInspectPlanAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierYearInspectPlanAll> list = session.createQuery(existHql).setParameter(0, planid).setParameter(1, "FPM").list();
					if (list.isEmpty()) {
						plan = new SupplierYearInspectPlanAll();
						plan.setCreatedTime(new Date());
						plan.setCreator(userLoginName);
						plan.setSubCompanyId(companyId);
						plan.setCompanyId(companyId);
						plan.setModifiedTime(new Date());
						plan.setModifier(userLoginName);
					} else {
						plan = list.get(0);
					}
					
					for (String key : fieldMapPlan.values()) {
						CommonUtil.setProperty(plan, key, map.get(CommonUtil.underscoreName(key)));
					}
					plan.setSourceId(planid);
					plan.setSourceUnit("FPM");
					transaction=session.beginTransaction();
					session.save(plan);
					transaction.commit();
					session.flush();
					session.clear();
					
					
				}			
				
				List<?> reportListFPM = jdbcTemplatefpm.queryForList(reportsql, search.toArray());
				for (Object obj : reportListFPM) {
					Map<String, Object> map = (Map<String, Object>) obj;					

					Long reportid = Long.valueOf(map.get("ID").toString());
					
					SupplierYearInspectAll report = null;
					String existHql = "from SupplierYearInspectAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierYearInspectAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "FPM").list();
					if (list.isEmpty()) {
						report = new SupplierYearInspectAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					} else {
						report = list.get(0);					
					}
					
					for (String key : fieldMap.values()) {
						CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
					}
					report.setSourceId(reportid);
					report.setSourceUnit("FPM");
					transaction=session.beginTransaction();
					session.save(report);
					transaction.commit();
					session.flush();
					session.clear();
					
				}	
				
				// Delete marks are applied after all upserts, so a row that is both changed and
				// marked in the same window ends up removed. Only marks naming one of the two
				// consolidated entities are read.
				String delHql = "from SupplierDeleteMark s  where (s.sourceTable='SupplierYearInspectPlanAll' or s.sourceTable='SupplierYearInspectAll') ";
				List<SupplierDeleteMark> dellist = session.createQuery(delHql).list();
				for(SupplierDeleteMark delreport:dellist){					
					transaction=session.beginTransaction();
					// The entity name comes from the mark itself and is one of the two values the
					// query above filters on.
					String delsql=new StringBuilder(" delete from ").append(delreport.getSourceTable()).
							append(" v where v.sourceId=? and v.sourceUnit=? ").toString();
					// HQL bulk delete by source ID and unit; if the row was never copied it
					// removes nothing, and the mark is still consumed.
					session.createQuery(delsql).setParameter(0, delreport.getSourceId()).setParameter(1, delreport.getSourceUnit()).executeUpdate();
					// Deleting the mark in the same transaction as the bulk delete means a mark
					// goes away only together with its target rows.
					session.delete(delreport);
					transaction.commit();
					session.flush();
					session.clear();
				}
	
				// 更新时间戳
				query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
				// The session was cleared after each row, so the timestamp record is loaded again
				// instead of reusing the earlier result.
				query.setParameter(0, tableName);
				updateStamp = query.list();
				UpdateTimestamp updateTimestamp = null;
				// The first successful pass creates the record for this key with the caller's
				// company.
				if (updateStamp.isEmpty()) {
					updateTimestamp = new UpdateTimestamp();
					updateTimestamp.setTableName(tableName);
					updateTimestamp.setCompanyId(companyId);
				} else {
					updateTimestamp = updateStamp.get(0);
				}
				updateTimestamp.setLastModifier(userLoginName);
				updateTimestamp.setLastModifiedTime(new Date());
				// Stores the start-of-pass time rather than the current time, for the reason given
				// at nowDate.
				updateTimestamp.setUpdateTime(nowDate);
				transaction=session.beginTransaction();
				session.save(updateTimestamp);
				transaction.commit();
				session.flush();
				session.clear();
				// The finally block still runs after this return, clearing the flag and closing
				// the session.
				return;
			} catch (Exception e) {
				e.printStackTrace();
				integrationFlag = false;
				// Only a transaction still open at the failure is rolled back; rows from earlier
				// committed transactions remain.
				if(transaction!=null && transaction.isActive()){
					transaction.rollback();
				}			
				// Wrapped and rethrown; run logs it, while direct callers receive it.
				throw new AmbFrameException("自动更新供应商审核汇总集成数据失败!", e);
			} finally {
				// Always cleared, and the session closed, whether the pass succeeds or fails.
				integrationFlag = false;
				if(session!=null){					
					session.close();
				}				
			}
		}
	}
	
	/**
	 * Builds a header-name to column-name map for a list-view code by joining the list view, its
	 * columns and their table columns in the TP database. An unknown code gives an empty map, so
	 * the copy loops copy no mapped properties. If two columns share a header name, the later row
	 * overwrites the earlier one.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getFieldMap(String listCode) {
		Map<String, String> fieldMap = new HashMap<String, String>();

		String sql = "SELECT m.header_name as header_name,t.name as name FROM  MMS_LIST_VIEW l , MMS_LIST_COLUMN m,MMS_TABLE_COLUMN t  where l.code=? and m.FK_LIST_VIEW_ID=l.ID and m.FK_TABLE_COLUMN_ID=t.id  ";

		List<Object> search = new ArrayList();

		search.add(listCode);
		List<?> list = jdbcTemplatetp.queryForList(sql, search.toArray());
		for (Object obj : list) {
			Map<String, Object> map = (Map<String, Object>) obj;
			String name = (String) map.get("header_name");
			String code = (String) map.get("name");
			fieldMap.put(name, code);
		}
		return fieldMap;
	}

	/**
	 * Volatile so that a thread polling isIntegration sees the value written by the thread running
	 * the pass.
	 */
	private volatile boolean integrationFlag = false;

	@Override
	public boolean isIntegration() {
		return integrationFlag;
	}

	/**
	 * Always returns 0; no progress is tracked during a pass.
	 */
	@Override
	public int getProgressbar() {
		return 0;
	}

}
