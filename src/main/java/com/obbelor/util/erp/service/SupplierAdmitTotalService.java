/*
 * Copies supplier material admission records from five source databases (TP, CL, LCM, CCM, FPM)
 * into local SupplierAdmitAll rows and their SupplierAdmitFileAll attachment children. A saved
 * timestamp limits each run to rows modified since the previous run. run() is the scheduled entry:
 * it calls beginIntegration with the scheduler's company and user, then queues itself again.
 * beginIntegration opens one Hibernate session and handles each source in two passes: a state-only
 * pass for admin_State DL rows and a full pass for FDL rows. It then applies delete marks and
 * stores the new timestamp, while integrationFlag keeps isIntegration true during a run.
 */
package com.obbelor.util.erp.service;

import com.obbelor.carmfg.entity.UpdateTimestamp;
import com.obbelor.supplier.baseInfo.dao.SupplierDeleteMarkDao;
import com.obbelor.supplier.entity.SupplierAdmitAll;
import com.obbelor.supplier.entity.SupplierAdmitFileAll;
import com.obbelor.supplier.entity.SupplierDeleteMark;
import com.obbelor.util.common.CommonUtil;
import com.obbelor.util.common.DateUtil;
import com.obbelor.util.erp.schedule.ScheduleJob;
import com.obbelor.util.exception.AmbFrameException;
import com.obbelor.util.useFile.service.IntegrationManager;
import com.obbelor.util.useFile.service.UseFileManager;
import com.norteksoft.product.util.PropUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * @描述：   供应商材料承认汇总集成
 */
@Service
public class SupplierAdmitTotalService implements IntegrationService,Runnable{

	private Logger log = Logger.getLogger(getClass());
	/**
	 * Moves attachment references between systems. deleteOldFile and integrationFile are only
	 * reached when the row's source unit differs from the configured companyName.
	 */
	@Autowired
	private IntegrationManager integrationManager;
	/**
	 * Used here only for its session factory, from which beginIntegration opens and closes its own
	 * Hibernate session.
	 */
	@Autowired
	private SupplierDeleteMarkDao supplierDeleteMarkDao;
	@Autowired
	private UseFileManager useFileManager;
	/**
	 * Scheduled entry point. Each run calls beginIntegration once and then puts this same instance
	 * back on the ScheduleJob queue, so the job keeps repeating as long as scheduling succeeds.
	 */
	@Override
	public void run() {
		// Errors are logged and swallowed here, so an exception from beginIntegration, including
		// the AmbFrameException it wraps failures in, never stops the rescheduling below.
		try {
			beginIntegration(ScheduleJob.getScheduleCompanyId(), ScheduleJob.getScheduleUserName());
		} catch (Exception e) {
			log.error("自动更新供应商材料承认汇总集成数据失败!", e);
		}
		
		// Runs after the try/catch, so a failed run still schedules the next one. The delay is the
		// milliseconds from now until the date ScheduleJob.getSupplierAdmitScheduleDate() returns.
		// For example, a date 30 minutes ahead gives a delay of 1,800,000 ms.
		ScheduleJob.addSchedule(this, ScheduleJob.getSupplierAdmitScheduleDate().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		
	}
	
	/**
	 * Does the whole synchronisation in one call and returns nothing. Progress is committed row by
	 * row, so a failure part way keeps the rows already committed but does not advance the stored
	 * timestamp, and the next run reads the same range again.
	 */
	@Override
	public void beginIntegration(Long companyId, String userLoginName) {
		String companyName = PropUtils.getProp("companyName");
		// Work starts only when no run is in progress on this instance and the companyName
		// property is TP. Otherwise the call returns at once and does nothing.
		if(!integrationFlag && companyName.equals("TP")){
			// Set before any database work so isIntegration reports true for the whole run. Both
			// the catch and the finally block reset it.
			integrationFlag = true;
			Session session = null;
			Transaction transaction = null;
			System.out.println("begin:SupplierAdmitTotalService");
			try{

				String tableName = "supplierAdmit";
				// A session of its own rather than a shared one, which is why the finally block
				// must close it. Every query, save and delete below goes through this single
				// session.
				session = supplierDeleteMarkDao.getSessionFactory().openSession();
				// The UpdateTimestamp row keyed by the table name supplierAdmit holds the point up
				// to which the previous successful run read. If several rows match, only the first
				// is used.
				Query query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
				query.setParameter(0, tableName);
				List<UpdateTimestamp> updateStamp = query.list();
				Date updateTime = null;
				Date saveDate = null;
				// Captured before any source is queried and stored as the new timestamp at the
				// end. Rows modified while this run is in progress therefore fall after it and are
				// read again next time rather than skipped.
				Date nowDate = new Date();
				if(!updateStamp.isEmpty()){
					updateTime = updateStamp.get(0).getUpdateTime();
					saveDate = updateTime;
				}else{
					// With no stored timestamp, for example on the first run, reading starts from
					// a fixed date parsed by DateUtil.
					updateTime = DateUtil.parseDate("2018-1-1");
					saveDate = updateTime;
				}
				
				List<Object> search = new ArrayList<Object>();
				// The FDL query, used for the full copy. Both queries use a strict greater-than
				// and sort ascending by MODIFIED_TIME, so a row whose time equals the stored
				// timestamp exactly is not read again.
				String admitsql = "SELECT * FROM SUPPLIER_SUPPLIER_ADMIT  v where  v.MODIFIED_TIME >? and v.admin_State='FDL' order by  v.MODIFIED_TIME asc";
				String admitListsql = "SELECT * FROM SUPPLIER_SUPPLIER_ADMIT  v where  v.MODIFIED_TIME >? and v.admin_State='DL' order by  v.MODIFIED_TIME asc";
				// The single bind value, the stored timestamp, is reused for every DL and FDL
				// query against all five sources.
				search.add(saveDate);
				//文件字段
				String fileString = "fileRD";
				// Splitting on commas gives the list of report properties that hold attachment
				// references. For the string here that is the one-element list containing fileRD.
				List<String> fileList = Arrays.asList(fileString.split(","));
				
				//所有字段
				Map<String, String> fieldMapAll = getFieldMap("SUPPLIER_SUPPLIER_ADMIT_ALL");
				// getFieldMap is keyed by header name, so this drops the entry whose header is id,
				// keeping that column out of the copy loops below.
				fieldMapAll.remove("id");
				// Field list for the state-only DL pass, read from list-view metadata just like
				// the full list.
				Map<String, String> fieldMapState = getFieldMap("SUPPLIER_SUPPLIER_ADMIT_STATE");
				fieldMapState.remove("id");
				
				// DL pass for TP. Each row updates only the fields in fieldMapState, plus state
				// and source markers, on the matching local report.
				List<?> dlListTP = jdbcTemplatetp.queryForList(admitListsql,search.toArray());
				for(Object obj : dlListTP){
					Map<String, Object> map = (Map<String, Object>)obj;
					// The source primary key. Together with the source unit it identifies the
					// local copy, so the same ID from two different sources gives two separate
					// reports.
					Long reportid = Long.valueOf(map.get("ID").toString());
	
					SupplierAdmitAll report = null;
					String existHql = "from SupplierAdmitAll s where s.sourceId=? and s.sourceUnit=? ";
					// Looks for a copy by source id and source unit regardless of its current
					// admin state. A report first copied by the FDL pass is therefore found here
					// too and keeps its attachments.
					List<SupplierAdmitAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "TP").list();
					// A DL row with no local copy yet gets a new report holding only audit fields
					// and the state fields copied below.
					if(list.isEmpty()){
						report = new SupplierAdmitAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}else{
						report = list.get(0);
					}
					
					// Spring's queryForList returns case-insensitive maps, so the column name
					// derived by CommonUtil.underscoreName from each property matches the returned
					// column whatever its case. A column missing from the row gives null, which is
					// written to the property.
					for(String key : fieldMapState.values()){
						CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
					}
					
					// Set after the copy loop, so these three values win over anything the copied
					// columns held.
					report.setAdminState("DL");
					report.setSourceId(reportid);
					report.setSourceUnit("TP");
					
					// One transaction per source row. A failure rolls back only the current row,
					// and the earlier rows stay committed.
					transaction = session.beginTransaction();
					session.save(report);
					transaction.commit();
					// Clearing detaches everything after each row, so the next lookup re-reads
					// from the database and the session does not grow with the number of rows.
					session.flush();
					session.clear();
				}
				
				// FDL pass for TP. For each row it replaces the attachment children, copies every
				// mapped field and saves or updates the report.
				List<?> fdlListTP = jdbcTemplatetp.queryForList(admitsql,search.toArray());
				for(Object obj : fdlListTP){
					Map<String, Object> map = (Map<String, Object>)obj;
					Long reportid = Long.valueOf(map.get("ID").toString());
	
					SupplierAdmitAll report = null;
					String existHql = "from SupplierAdmitAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAdmitAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "TP").list();
					List<SupplierAdmitFileAll> supplierAdmitFiles = null;
					// Tells the final step whether to call save for a new report or update for one
					// found by the lookup.
					Boolean isNew = false;
					
					//修改数据
					if(!list.isEmpty()){
						report = list.get(0);
						
						// The existing children are emptied below and refilled from the source, so
						// after this pass the local attachments mirror the source's current set.
						supplierAdmitFiles = report.getSupplierAdmitFiles();
						//公司不是TP 原附件删除
						if(companyName!=null && !"TP".equals(companyName)){
							for(String str:fileList){
								
								// Read before the copy loop overwrites the property, so the value
								// deleted is the one stored by the previous run.
								String value = PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								integrationManager.deleteOldFile(value);
							}
							for(SupplierAdmitFileAll supplierAdmitFileAll:supplierAdmitFiles){
								String value = supplierAdmitFileAll.getMaterialFile();
								integrationManager.deleteOldFile(value);
							}
						}
						// Each child is deleted through the session rather than just dropped from
						// the collection. The clear afterwards empties the same collection object,
						// which is then reused for the new children.
						for(SupplierAdmitFileAll supplierAdmitFileAll:supplierAdmitFiles){
							session.delete(supplierAdmitFileAll);
						}
						supplierAdmitFiles.clear();
					}else{
						//新增数据
						isNew = true;
						report = new SupplierAdmitAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
						// A new report starts with an empty mutable list that the child loop
						// fills.
						supplierAdmitFiles = new ArrayList<SupplierAdmitFileAll>();
					}
					// The source's attachment rows are linked to their parent through
					// SUPPLIER_SUBLIST_ID, which holds the parent's ID.
					String itemsql = "SELECT * FROM SUPPLIER_ADMIT_FILE  v where  v.SUPPLIER_SUBLIST_ID =? ";
					List<Object> itemsearch = new ArrayList<Object>();
					itemsearch.add(reportid);
					List<?> itemList = jdbcTemplatetp.queryForList(itemsql,itemsearch.toArray());
					for(Object o2 : itemList){
						Map<String, Object> itemmap = (Map<String, Object>)o2;
						String materialSort = (String) itemmap.get("MATERIAL_SORT");
						String auditDepartment = (String) itemmap.get("AUDIT_DEPARTMENT");
						String materialName = (String) itemmap.get("MATERIAL_NAME");
						String materialFile = (String) itemmap.get("MATERIAL_FILE");
						String remark = (String) itemmap.get("REMARK");
						String fileBT = (String) itemmap.get("FILE_B_T");
						SupplierAdmitFileAll detail = new SupplierAdmitFileAll();
						detail.setCreatedTime(new Date());
						detail.setCreator(userLoginName);
						detail.setSubCompanyId(companyId);
						detail.setCompanyId(companyId);
						detail.setMaterialSort(materialSort);
						detail.setMaterialName(materialName);
						detail.setAuditDepartment(auditDepartment);
						detail.setRemark(remark);
						detail.setFileBT(fileBT);
						// Children carry the parent's source id and unit. The delete-mark handling
						// relies on this, removing children by the same sourceId and sourceUnit as
						// their parent.
						detail.setSourceId(reportid);
						detail.setSourceUnit("TP");
						//获取附件
						if(companyName!=null && !"TP".equals(companyName)){
							materialFile = integrationManager.integrationFile(materialFile,jdbcTemplatetp, session);
						}
						detail.setMaterialFile(materialFile);
						// Sets the child's side of the parent link before the child is added to
						// the report's list.
						detail.setSupplierAdmitAll(report);
						
						supplierAdmitFiles.add(detail);
					}
					

					// Copies every mapped column onto the report. File properties that have a
					// value non-null and not empty take the transfer path, and all other
					// properties, including empty file values, are copied directly.
					for(String key : fieldMapAll.values()){
						// Same condition as in the DL pass for the column lookup. A null or
						// empty-string attachment column skips the transfer and is written to the
						// property unchanged.
						if(fileList.contains(key) && map.get(CommonUtil.underscoreName(key))!=null && !"".equals(map.get(CommonUtil.underscoreName(key)))){
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if(companyName!=null && !"TP".equals(companyName)){
								value = integrationManager.integrationFile(value,jdbcTemplatetp, session);
							}
							CommonUtil.setProperty(report, key, value);
						}else{
							CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
						}
					}
					
					// For an existing report this sets back the same list that was cleared and
					// refilled above.
					report.setSupplierAdmitFiles(supplierAdmitFiles);
					report.setAdminState("FDL");
					report.setSourceId(reportid);
					report.setSourceUnit("TP");
					
					transaction = session.beginTransaction();
					// A new report is inserted with save. A report found by the lookup is already
					// attached to this session and goes through update, and the commit then writes
					// the changes.
					if(isNew)
						session.save(report);
					else
						session.update(report);
					transaction.commit();
					session.flush();
					// Detaches the report and its children so the next row starts from a fresh
					// lookup.
					session.clear();
				}
				// DL pass for CL. It is the same as the TP pass, with CL as the source unit in the
				// lookup and the markers.
				List<?> dlListCL = jdbcTemplatecl.queryForList(admitListsql,search.toArray());
				for(Object obj : dlListCL){
					Map<String, Object> map = (Map<String, Object>)obj;
					Long reportid = Long.valueOf(map.get("ID").toString());
	
					SupplierAdmitAll report = null;
					String existHql = "from SupplierAdmitAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAdmitAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "CL").list();
					if(list.isEmpty()){
						report = new SupplierAdmitAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}else{
						report = list.get(0);
					}
					
					for(String key : fieldMapState.values()){
						CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
					}
					
					report.setSourceId(reportid);
					report.setSourceUnit("CL");
					report.setAdminState("DL");
					
					transaction = session.beginTransaction();
					session.save(report);
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				// FDL pass for CL. It follows the TP logic, with CL as the source unit and
				// jdbcTemplatecl used for both queries and file transfers.
				List<?> fdlListCL = jdbcTemplatecl.queryForList(admitsql,search.toArray());
				for(Object obj : fdlListCL){
					Map<String, Object> map = (Map<String, Object>)obj;
					Long reportid = Long.valueOf(map.get("ID").toString());
	
					SupplierAdmitAll report = null;
					String existHql = "from SupplierAdmitAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAdmitAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "CL").list();
					List<SupplierAdmitFileAll> supplierAdmitFiles = null;
					Boolean isNew = false;
					//修改数据
					if(!list.isEmpty()){
						report = list.get(0);
						
						supplierAdmitFiles = report.getSupplierAdmitFiles();
						//公司不是CL 原附件删除
						if(companyName!=null && !"CL".equals(companyName)){
							for(String str:fileList){
								
								String value = PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								integrationManager.deleteOldFile(value);
							}
							for(SupplierAdmitFileAll supplierAdmitFileAll:supplierAdmitFiles){
								String value = supplierAdmitFileAll.getMaterialFile();
								integrationManager.deleteOldFile(value);
							}
						}
						for(SupplierAdmitFileAll supplierAdmitFileAll:supplierAdmitFiles){
							session.delete(supplierAdmitFileAll);
						}
						supplierAdmitFiles.clear();
					}else{
						//新增数据
						isNew = true;
						report = new SupplierAdmitAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
						supplierAdmitFiles = new ArrayList<SupplierAdmitFileAll>();
					}
					String itemsql = "SELECT * FROM SUPPLIER_ADMIT_FILE  v where  v.SUPPLIER_SUBLIST_ID =? ";
					List<Object> itemsearch = new ArrayList<Object>();
					itemsearch.add(reportid);
					List<?> itemList = jdbcTemplatecl.queryForList(itemsql,itemsearch.toArray());
					for(Object o2 : itemList){
						Map<String, Object> itemmap = (Map<String, Object>)o2;
						String materialSort = (String) itemmap.get("MATERIAL_SORT");
						String auditDepartment = (String) itemmap.get("AUDIT_DEPARTMENT");
						String materialName = (String) itemmap.get("MATERIAL_NAME");
						String materialFile = (String) itemmap.get("MATERIAL_FILE");
						String remark = (String) itemmap.get("REMARK");
						String fileBT = (String) itemmap.get("FILE_B_T");
						SupplierAdmitFileAll detail = new SupplierAdmitFileAll();
						detail.setCreatedTime(new Date());
						detail.setCreator(userLoginName);
						detail.setSubCompanyId(companyId);
						detail.setCompanyId(companyId);
						detail.setMaterialSort(materialSort);
						detail.setMaterialName(materialName);
						detail.setAuditDepartment(auditDepartment);
						detail.setRemark(remark);
						detail.setFileBT(fileBT);
						detail.setSourceId(reportid);
						detail.setSourceUnit("CL");
						// Attachment references from CL are passed through integrationFile using
						// the CL template, so the stored value is whatever that call returns.
						if(companyName!=null && !"CL".equals(companyName)){
							materialFile = integrationManager.integrationFile(materialFile,jdbcTemplatecl, session);
						}
						detail.setMaterialFile(materialFile);
						detail.setSupplierAdmitAll(report);
						
						supplierAdmitFiles.add(detail);
					}
					

					for(String key : fieldMapAll.values()){
						if(fileList.contains(key) && map.get(CommonUtil.underscoreName(key))!=null && !"".equals(map.get(CommonUtil.underscoreName(key)))){
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							// Non-empty report-level file fields from CL are transferred the same
							// way before being set on the report.
							if(companyName!=null && !"CL".equals(companyName)){
								value = integrationManager.integrationFile(value,jdbcTemplatecl, session);
							}
							CommonUtil.setProperty(report, key, value);
						}else{
							CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
						}
					}
					
					report.setSupplierAdmitFiles(supplierAdmitFiles);
					report.setSourceId(reportid);
					report.setSourceUnit("CL");
					report.setAdminState("FDL");
					
					transaction = session.beginTransaction();
					if(isNew)
						session.save(report);
					else
						session.update(report);
					transaction.commit();
					session.flush();
					session.clear();
				}
				// DL pass for LCM, matching rows by the LCM source unit.
				List<?> dlListLCM = jdbcTemplatelcm.queryForList(admitListsql,search.toArray());
				for(Object obj : dlListLCM){
					Map<String, Object> map = (Map<String, Object>)obj;
					Long reportid = Long.valueOf(map.get("ID").toString());
	
					SupplierAdmitAll report = null;
					String existHql = "from SupplierAdmitAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAdmitAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "LCM").list();
					if(list.isEmpty()){
						report = new SupplierAdmitAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}else{
						report = list.get(0);
					}
					
					for(String key : fieldMapState.values()){
						CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
					}
					
					report.setSourceId(reportid);
					report.setSourceUnit("LCM");
					report.setAdminState("DL");
					
					transaction = session.beginTransaction();
					session.save(report);
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				// FDL pass for LCM. Attachments are replaced and file values are transferred
				// through jdbcTemplatelcm when LCM differs from companyName.
				List<?> fdlListLCM = jdbcTemplatelcm.queryForList(admitsql,search.toArray());
				for(Object obj : fdlListLCM){
					Map<String, Object> map = (Map<String, Object>)obj;
					Long reportid = Long.valueOf(map.get("ID").toString());
	
					SupplierAdmitAll report = null;
					String existHql = "from SupplierAdmitAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAdmitAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "LCM").list();
					List<SupplierAdmitFileAll> supplierAdmitFiles = null;
					Boolean isNew = false;
					//修改数据
					if(!list.isEmpty()){
						report = list.get(0);
						
						supplierAdmitFiles = report.getSupplierAdmitFiles();
						//公司不是LCM 原附件删除
						if(companyName!=null && !"LCM".equals(companyName)){
							for(String str:fileList){
								
								String value = PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								integrationManager.deleteOldFile(value);
							}
							for(SupplierAdmitFileAll supplierAdmitFileAll:supplierAdmitFiles){
								String value = supplierAdmitFileAll.getMaterialFile();
								integrationManager.deleteOldFile(value);
							}
						}
						for(SupplierAdmitFileAll supplierAdmitFileAll:supplierAdmitFiles){
							session.delete(supplierAdmitFileAll);
						}
						supplierAdmitFiles.clear();
					}else{
						//新增数据
						isNew = true;
						report = new SupplierAdmitAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
						supplierAdmitFiles = new ArrayList<SupplierAdmitFileAll>();
					}
					String itemsql = "SELECT * FROM SUPPLIER_ADMIT_FILE  v where  v.SUPPLIER_SUBLIST_ID =? ";
					List<Object> itemsearch = new ArrayList<Object>();
					itemsearch.add(reportid);
					List<?> itemList = jdbcTemplatelcm.queryForList(itemsql,itemsearch.toArray());
					for(Object o2 : itemList){
						Map<String, Object> itemmap = (Map<String, Object>)o2;
						String materialSort = (String) itemmap.get("MATERIAL_SORT");
						String auditDepartment = (String) itemmap.get("AUDIT_DEPARTMENT");
						String materialName = (String) itemmap.get("MATERIAL_NAME");
						String materialFile = (String) itemmap.get("MATERIAL_FILE");
						String remark = (String) itemmap.get("REMARK");
						String fileBT = (String) itemmap.get("FILE_B_T");
						SupplierAdmitFileAll detail = new SupplierAdmitFileAll();
						detail.setCreatedTime(new Date());
						detail.setCreator(userLoginName);
						detail.setSubCompanyId(companyId);
						detail.setCompanyId(companyId);
						detail.setMaterialSort(materialSort);
						detail.setMaterialName(materialName);
						detail.setAuditDepartment(auditDepartment);
						detail.setRemark(remark);
						detail.setFileBT(fileBT);
						detail.setSourceId(reportid);
						detail.setSourceUnit("LCM");
						if(companyName!=null && !"LCM".equals(companyName)){
							materialFile = integrationManager.integrationFile(materialFile,jdbcTemplatelcm, session);
						}
						detail.setMaterialFile(materialFile);
						detail.setSupplierAdmitAll(report);
						
						supplierAdmitFiles.add(detail);
					}
					

					for(String key : fieldMapAll.values()){
						if(fileList.contains(key) && map.get(CommonUtil.underscoreName(key))!=null && !"".equals(map.get(CommonUtil.underscoreName(key)))){
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if(companyName!=null && !"LCM".equals(companyName)){
								value = integrationManager.integrationFile(value,jdbcTemplatelcm, session);
							}
							CommonUtil.setProperty(report, key, value);
						}else{
							CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
						}
					}
					
					report.setSupplierAdmitFiles(supplierAdmitFiles);
					report.setSourceId(reportid);
					report.setAdminState("FDL");
					report.setSourceUnit("LCM");
					
					transaction = session.beginTransaction();
					if(isNew)
						session.save(report);
					else
						session.update(report);
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				// DL pass for CCM, matching rows by the CCM source unit.
				List<?> dlListCCM = jdbcTemplateccm.queryForList(admitListsql,search.toArray());
				for(Object obj : dlListCCM){
					Map<String, Object> map = (Map<String, Object>)obj;
					Long reportid = Long.valueOf(map.get("ID").toString());
	
					SupplierAdmitAll report = null;
					String existHql = "from SupplierAdmitAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAdmitAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "CCM").list();
					if(list.isEmpty()){
						report = new SupplierAdmitAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}else{
						report = list.get(0);
					}
					
					for(String key : fieldMapState.values()){
						CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
					}
					
					report.setSourceId(reportid);
					report.setSourceUnit("CCM");
					report.setAdminState("DL");
					
					transaction = session.beginTransaction();
					session.save(report);
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				// FDL pass for CCM, using jdbcTemplateccm for both the parent and child queries.
				List<?> fdlListCCM = jdbcTemplateccm.queryForList(admitsql,search.toArray());
				for(Object obj : fdlListCCM){
					Map<String, Object> map = (Map<String, Object>)obj;
					Long reportid = Long.valueOf(map.get("ID").toString());
	
					SupplierAdmitAll report = null;
					String existHql = "from SupplierAdmitAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAdmitAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "CCM").list();
					List<SupplierAdmitFileAll> supplierAdmitFiles = null;
					Boolean isNew = false;
					//修改数据
					if(!list.isEmpty()){
						report = list.get(0);
						
						supplierAdmitFiles = report.getSupplierAdmitFiles();
						//公司不是CCM 原附件删除
						if(companyName!=null && !"CCM".equals(companyName)){
							for(String str:fileList){
								
								String value = PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								integrationManager.deleteOldFile(value);
							}
							for(SupplierAdmitFileAll supplierAdmitFileAll:supplierAdmitFiles){
								String value = supplierAdmitFileAll.getMaterialFile();
								integrationManager.deleteOldFile(value);
							}
						}
						for(SupplierAdmitFileAll supplierAdmitFileAll:supplierAdmitFiles){
							session.delete(supplierAdmitFileAll);
						}
						supplierAdmitFiles.clear();
					}else{
						//新增数据
						isNew = true;
						report = new SupplierAdmitAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
						supplierAdmitFiles = new ArrayList<SupplierAdmitFileAll>();
					}
					String itemsql = "SELECT * FROM SUPPLIER_ADMIT_FILE  v where  v.SUPPLIER_SUBLIST_ID =? ";
					List<Object> itemsearch = new ArrayList<Object>();
					itemsearch.add(reportid);
					List<?> itemList = jdbcTemplateccm.queryForList(itemsql,itemsearch.toArray());
					for(Object o2 : itemList){
						Map<String, Object> itemmap = (Map<String, Object>)o2;
						String materialSort = (String) itemmap.get("MATERIAL_SORT");
						String auditDepartment = (String) itemmap.get("AUDIT_DEPARTMENT");
						String materialName = (String) itemmap.get("MATERIAL_NAME");
						String materialFile = (String) itemmap.get("MATERIAL_FILE");
						String remark = (String) itemmap.get("REMARK");
						String fileBT = (String) itemmap.get("FILE_B_T");
						SupplierAdmitFileAll detail = new SupplierAdmitFileAll();
						detail.setCreatedTime(new Date());
						detail.setCreator(userLoginName);
						detail.setSubCompanyId(companyId);
						detail.setCompanyId(companyId);
						detail.setMaterialSort(materialSort);
						detail.setMaterialName(materialName);
						detail.setAuditDepartment(auditDepartment);
						detail.setRemark(remark);
						detail.setFileBT(fileBT);
						detail.setSourceId(reportid);
						detail.setSourceUnit("CCM");
						// Child attachment references from CCM are transferred using the CCM
						// template when CCM differs from companyName.
						if(companyName!=null && !"CCM".equals(companyName)){
							materialFile = integrationManager.integrationFile(materialFile,jdbcTemplateccm, session);
						}
						detail.setMaterialFile(materialFile);
						detail.setSupplierAdmitAll(report);
						
						supplierAdmitFiles.add(detail);
					}
					

					for(String key : fieldMapAll.values()){
						if(fileList.contains(key) && map.get(CommonUtil.underscoreName(key))!=null && !"".equals(map.get(CommonUtil.underscoreName(key)))){
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if(companyName!=null && !"LCM".equals(companyName)){
								value = integrationManager.integrationFile(value,jdbcTemplateccm, session);
							}
							CommonUtil.setProperty(report, key, value);
						}else{
							CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
						}
					}
					
					report.setSupplierAdmitFiles(supplierAdmitFiles);
					report.setSourceId(reportid);
					report.setAdminState("FDL");
					report.setSourceUnit("CCM");
					
					transaction = session.beginTransaction();
					if(isNew)
						session.save(report);
					else
						session.update(report);
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				// DL pass for FPM, the last source processed.
				List<?> dlListFPM = jdbcTemplatefpm.queryForList(admitListsql,search.toArray());
				for(Object obj : dlListFPM){
					Map<String, Object> map = (Map<String, Object>)obj;
					Long reportid = Long.valueOf(map.get("ID").toString());
	
					SupplierAdmitAll report = null;
					String existHql = "from SupplierAdmitAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAdmitAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "FPM").list();
					if(list.isEmpty()){
						report = new SupplierAdmitAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}else{
						report = list.get(0);
					}
					
					for(String key : fieldMapState.values()){
						CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
					}
					
					report.setSourceId(reportid);
					report.setSourceUnit("FPM");
					report.setAdminState("DL");
					
					transaction = session.beginTransaction();
					session.save(report);
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				// FDL pass for FPM, using jdbcTemplatefpm and the FPM source unit throughout.
				List<?> fdlListFPM = jdbcTemplatefpm.queryForList(admitsql,search.toArray());
				for(Object obj : fdlListFPM){
					Map<String, Object> map = (Map<String, Object>)obj;
					Long reportid = Long.valueOf(map.get("ID").toString());
	
					SupplierAdmitAll report = null;
					String existHql = "from SupplierAdmitAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAdmitAll> list = session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "FPM").list();
					List<SupplierAdmitFileAll> supplierAdmitFiles = null;
					Boolean isNew = false;
					//修改数据
					if(!list.isEmpty()){
						report = list.get(0);
						
						supplierAdmitFiles = report.getSupplierAdmitFiles();
						//公司不是FPM 原附件删除
						if(companyName!=null && !"FPM".equals(companyName)){
							for(String str:fileList){
								
								String value = PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								integrationManager.deleteOldFile(value);
							}
							for(SupplierAdmitFileAll supplierAdmitFileAll:supplierAdmitFiles){
								String value = supplierAdmitFileAll.getMaterialFile();
								integrationManager.deleteOldFile(value);
							}
						}
						for(SupplierAdmitFileAll supplierAdmitFileAll:supplierAdmitFiles){
							session.delete(supplierAdmitFileAll);
						}
						supplierAdmitFiles.clear();
					}else{
						//新增数据
						isNew = true;
						report = new SupplierAdmitAll();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
						supplierAdmitFiles = new ArrayList<SupplierAdmitFileAll>();
					}
					String itemsql = "SELECT * FROM SUPPLIER_ADMIT_FILE  v where  v.SUPPLIER_SUBLIST_ID =? ";
					List<Object> itemsearch = new ArrayList<Object>();
					itemsearch.add(reportid);
					List<?> itemList = jdbcTemplatefpm.queryForList(itemsql,itemsearch.toArray());
					for(Object o2 : itemList){
						Map<String, Object> itemmap = (Map<String, Object>)o2;
						String materialSort = (String) itemmap.get("MATERIAL_SORT");
						String auditDepartment = (String) itemmap.get("AUDIT_DEPARTMENT");
						String materialName = (String) itemmap.get("MATERIAL_NAME");
						String materialFile = (String) itemmap.get("MATERIAL_FILE");
						String remark = (String) itemmap.get("REMARK");
						String fileBT = (String) itemmap.get("FILE_B_T");
						SupplierAdmitFileAll detail = new SupplierAdmitFileAll();
						detail.setCreatedTime(new Date());
						detail.setCreator(userLoginName);
						detail.setSubCompanyId(companyId);
						detail.setCompanyId(companyId);
						detail.setMaterialSort(materialSort);
						detail.setMaterialName(materialName);
						detail.setAuditDepartment(auditDepartment);
						detail.setRemark(remark);
						detail.setFileBT(fileBT);
						detail.setSourceId(reportid);
						detail.setSourceUnit("FPM");
						// Child attachment references from FPM go through integrationFile with the
						// FPM template when FPM differs from companyName.
						if(companyName!=null && !"FPM".equals(companyName)){
							materialFile = integrationManager.integrationFile(materialFile,jdbcTemplatefpm, session);
						}
						detail.setMaterialFile(materialFile);
						detail.setSupplierAdmitAll(report);
						
						supplierAdmitFiles.add(detail);
					}
					

					for(String key : fieldMapAll.values()){
						if(fileList.contains(key) && map.get(CommonUtil.underscoreName(key))!=null && !"".equals(map.get(CommonUtil.underscoreName(key)))){
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if(companyName!=null && !"FPM".equals(companyName)){
								value = integrationManager.integrationFile(value,jdbcTemplatefpm, session);
							}
							CommonUtil.setProperty(report, key, value);
						}else{
							CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
						}
					}
					
					report.setSupplierAdmitFiles(supplierAdmitFiles);
					report.setSourceId(reportid);
					report.setAdminState("FDL");
					report.setSourceUnit("FPM");
					
					transaction = session.beginTransaction();
					if(isNew)
						session.save(report);
					else
						session.update(report);
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				//处理前台物理删除
				String delHql = "from SupplierDeleteMark s  where s.sourceTable='SupplierAdmitAll' ";
				// Delete marks run after all five sources, so a record updated earlier in this run
				// is still removed if a mark for it exists.
				List<SupplierDeleteMark> dellist=session.createQuery(delHql).list();
				for(SupplierDeleteMark delreport:dellist){
					// Each mark is handled in its own transaction: children, then parent, then the
					// mark itself. A failure leaves that mark in place for the next run.
					transaction = session.beginTransaction();
					String delsql = "";
					// Bulk HQL delete of attachments by the parent's source id and unit. This
					// works because each child was given the same sourceId and sourceUnit as its
					// report.
					delsql =" delete from SupplierAdmitFileAll v where v.sourceId=? and v.sourceUnit=? ";
					session.createQuery(delsql).setParameter(0, delreport.getSourceId()).setParameter(1, delreport.getSourceUnit()).executeUpdate();
					
					// The entity name comes from the mark's sourceTable. Given the filter above,
					// that is SupplierAdmitAll, so this removes the local report for the marked
					// source row.
					delsql =new StringBuilder(" delete from ").append(delreport.getSourceTable()).append(" v where v.sourceId=? and v.sourceUnit=? ").toString();
					session.createQuery(delsql).setParameter(0, delreport.getSourceId()).setParameter(1, delreport.getSourceUnit()).executeUpdate();
					// Deleting the mark after the bulk deletes keeps it from being applied again
					// on later runs.
					session.delete(delreport);
					transaction.commit();
					session.flush();
					session.clear();
				}		
				// Queried again because earlier clears detached the timestamp row that was read at
				// the start.
				query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
				query.setParameter(0, tableName);
				updateStamp = query.list();
				UpdateTimestamp updateTimestamp = null;
				// With no stored row yet, a new one is created for this table name and the current
				// company.
				if(updateStamp.isEmpty()){
					updateTimestamp = new UpdateTimestamp();
					updateTimestamp.setTableName(tableName);
					updateTimestamp.setCompanyId(companyId);
				}else{
					updateTimestamp = updateStamp.get(0);
				}
				updateTimestamp.setLastModifier(userLoginName);
				updateTimestamp.setLastModifiedTime(new Date());
				// Stores the time captured at the start of the run, not the finish time, so the
				// next run reads from that point.
				updateTimestamp.setUpdateTime(nowDate);
				transaction = session.beginTransaction();
				// The timestamp is saved only after every source and delete mark succeeds. Any
				// exception before this leaves the previous value in place.
				session.save(updateTimestamp);
				transaction.commit();
				session.flush();
				session.clear();
			}catch(Exception e){
				e.printStackTrace();
				// The flag is also reset in finally. Resetting it here as well lets isIntegration
				// report false before the exception leaves the method.
				integrationFlag = false;
				// Rolls back only the transaction of the row or mark being processed. Earlier
				// commits stay in place.
				if(transaction != null && transaction.isActive())transaction.rollback();
				// Wraps the failure so run() sees it, logs it and still reschedules.
				throw new AmbFrameException("获取供应商材料承认汇总数据失败!", e);
			}finally{
				integrationFlag = false;
				// The session is closed on every path, successful or failed, once the flag is
				// cleared.
				if(session != null)session.close();
			}
		}
	
	}
		
	/**
	 * Builds a map from list-column header name to table column name for the list view with the
	 * given code, read from metadata in the TP database. The values are used as report property
	 * names in the copy loops.
	 */
	public Map<String, String> getFieldMap(String listCode){
		Map<String, String> fieldMap = new HashMap<String, String>();
		String sql = "SELECT m.header_name as header_name,t.name as name FROM  MMS_LIST_VIEW l , MMS_LIST_COLUMN m,MMS_TABLE_COLUMN t  where l.code=? and m.FK_LIST_VIEW_ID=l.ID and m.FK_TABLE_COLUMN_ID=t.id ";
		List<Object> search = new ArrayList<Object>();
		search.add(listCode);
		// Always reads through the TP template, so all five sources are copied using field lists
		// defined in TP.
		List<?> list = jdbcTemplatetp.queryForList(sql,search.toArray());
		for(Object obj : list){
			Map<String, Object> map = (Map<String, Object>)obj;
			String name = (String)map.get("header_name");
			String code = (String)map.get("name");
			// If two columns share a header name, the later one overwrites the earlier, so only
			// one of them is copied.
			fieldMap.put(name, code);
		}
		return fieldMap;
	}
	
	//数据源：TP、CL、LCM、CCM、FPM
	@Resource(name = "tpdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatetp;
	/**
	 * Each template is the JDBC source for one source unit. A source's queries, and the
	 * integrationFile calls for its attachments, always use its own template.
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
	 * volatile so the scheduler thread and callers of isIntegration see updates. It is true only
	 * while beginIntegration is past its guard.
	 */
	private volatile boolean integrationFlag = false;
	@Override
	public boolean isIntegration() {
		return integrationFlag;
	}

	/**
	 * Always returns 0, since no progress is tracked during a run.
	 */
	@Override
	public int getProgressbar() {
		return 0;
	}

}
