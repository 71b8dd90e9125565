/*
 * Copies supplier exception contact rows and supplier improvement rows from four subsidiary
 * databases (CL, LCM, CCM, FPM) into local ExceptionContact and ExceptionImprove entities. A local
 * copy is matched to its source row by the pair sourceId and sourceUnit. A run does nothing unless
 * the companyName property is TP and no run is already in progress. It reads the last sync time
 * from UpdateTimestamp, upserts each changed row in its own transaction, copies attached files
 * through IntegrationManager, applies group delete marks, and then stores the run's start time as
 * the next watermark. As a Runnable, the service reschedules itself through ScheduleJob after
 * every attempt, whether or not the attempt succeeded.
 */
package com.obbelor.util.erp.service;

import com.obbelor.carmfg.entity.UpdateTimestamp;
import com.obbelor.supplier.baseInfo.dao.SupplierDeleteMarkDao;
import com.obbelor.supplier.entity.ExceptionContact;
import com.obbelor.supplier.entity.ExceptionImprove;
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
 * A Spring service whose single instance is used both as a scheduled Runnable and as an
 * IntegrationService. Its progress is reported through isIntegration and getProgressbar.
 */
@Service
public class SupplierImproveTotalService implements IntegrationService,Runnable {

	private Logger log = Logger.getLogger(getClass());
	/**
	 * This DAO is used here only to reach its session factory. One Hibernate session is opened per
	 * run, and all local reads, writes and delete-mark handling go through that session.
	 */
	@Autowired
	private SupplierDeleteMarkDao supplierDeleteMarkDao;
	/**
	 * For each file property, this collaborator deletes the files an existing local record points
	 * to before they are replaced. It also copies each non-empty source file reference, using the
	 * source database template, and returns the value that is stored on the entity.
	 */
	@Autowired
	private IntegrationManager integrationManager;
	@Autowired
	private UseFileManager useFileManager;
	
	/**
	 *        下级客户端连接集团数据库视图
	 */
	
	@Resource(name = "cldbDataJdbcTemplate")
    private JdbcTemplate jdbcTemplatecl;
	
	/**
	 * Source for rows tagged LCM. Its file references are also resolved through this template.
	 */
	@Resource(name = "lcmdbDataJdbcTemplate")
    private JdbcTemplate jdbcTemplatelcm;
	
	/**
	 * The TP database is used only by getFieldMap. It supplies the list-view metadata that decides
	 * which columns are copied onto each entity.
	 */
	@Resource(name = "tpdbDataJdbcTemplate")
    private JdbcTemplate jdbcTemplatetp;
	
	/**
	 * Source for rows tagged CCM, and for resolving their attached files.
	 */
	@Resource(name = "ccmdbDataJdbcTemplate")
    private JdbcTemplate jdbcTemplateccm;
	
	/**
	 * Source for rows tagged FPM, and for resolving their attached files.
	 */
	@Resource(name = "fpmdbDataJdbcTemplate")
    private JdbcTemplate jdbcTemplatefpm;
	
	/**
	 * Scheduler entry point. The catch keeps a failed run from stopping the chain, so addSchedule
	 * is always reached. The delay is the next scheduled time minus now; for example, a next time
	 * 30 minutes away gives 1,800,000 ms.
	 */
	@Override
	public void run() {
		try {
			beginIntegration(ScheduleJob.getScheduleCompanyId(),ScheduleJob.getScheduleUserName());
		} catch (Exception e) {
			log.error("自动更新供应商改进流程集成数据失败!",e);
		}
		// 执行下一次定时任务，在指定的时长之后执行
		ScheduleJob.addSchedule(this, ScheduleJob.getSupplierImproveScheduleDate()
                .getTime() - System.currentTimeMillis(),
				TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Performs one incremental sync for the given company and login name, which are written as
	 * creator and modifier on new records and on the timestamp row. Exceptions are rethrown
	 * wrapped in AmbFrameException after the active transaction is rolled back.
	 */
	@Override
	public void beginIntegration(Long companyId,String userLoginName) {
		// The guard requires companyName to equal TP. Because of that, every later check of the
		// form companyName not equal to CL, LCM, CCM or FPM always passes inside this block. As a
		// result, old files are always deleted and new files are always copied.
		String companyName = PropUtils.getProp("companyName");
		if (!integrationFlag&&companyName.equals("TP")) {
			// The flag is raised before any work starts. The finally block lowers it on every exit
			// path, so isIntegration reports true only while a run is active.
			integrationFlag = true;
			Session session = null;
			Transaction transaction = null;
			System.out.println("begin:SupplierImproveTotalService");
			try {
				// Key of the UpdateTimestamp row that stores this sync's watermark.
				String tableName = "supplierImprove";
				session = supplierDeleteMarkDao.getSessionFactory().openSession();
				Query query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
				query.setParameter(0, tableName);
				List<UpdateTimestamp> updateStamp = query.list();
				Date updateTime = null;
				Date saveDate = null;
				// The start time is captured before any source is read and later saved as the new
				// watermark. A row modified after this moment has a later MODIFIED_TIME, so the
				// next run picks it up.
				Date nowDate = new Date();
				if (!updateStamp.isEmpty()) {
					updateTime = updateStamp.get(0).getUpdateTime();
					saveDate = updateTime;
				} else {
					// With no stored timestamp, the first run takes every source row modified
					// after this fixed start date.
					updateTime = DateUtil.parseDate("2018-8-25");
					saveDate = updateTime;
				}
				List<Object> search = new ArrayList<Object>();
				// The strict greater-than means a row whose MODIFIED_TIME equals the watermark
				// exactly is not read again. Ascending order processes older changes first.
				String contactsql = "SELECT * FROM SUPPLIER_EXCEPTION_CONTACT "+" v where " +
						" v.MODIFIED_TIME >? order by  v.MODIFIED_TIME asc";
				String improvesql = "SELECT * FROM SUPPLIER_EXCEPTION_IMPROVE "+" v where " +
						" v.MODIFIED_TIME >? order by  v.MODIFIED_TIME asc";
				search.add(saveDate);
				// Properties that hold file references. Instead of being copied as plain values,
				// they are routed through IntegrationManager.
				String fileString ="descFile,supplierFile";
				List<String> fileList = Arrays.asList(fileString.split(","));
				// Maps header name to entity property name. Only the values are used, as property
				// names. An empty map means only the audit and source fields get set.
				Map<String, String> fieldMapContact = getFieldMap("SUPPLIER_EXCEPTION_CONTACT_ALL"); 
				Map<String, String> fieldMapImprove = getFieldMap("SUPPLIER_EXCEPTION_IMPROVE_ALL");
				// Removes the entry whose header name is id. The source ID is kept in sourceId
				// instead.
				fieldMapContact.remove("id");
				fieldMapImprove.remove("id");
				//供应商改进联系人表
				List<?> contactListCl = jdbcTemplatecl.queryForList(contactsql,search.toArray());
				//循环数据
				for (Object obj : contactListCl) {
					// Each row arrives as a column-name-to-value map from queryForList.
					Map<String, Object> map = (Map<String, Object>) obj;
					// The source row's primary key. Together with the unit tag CL it identifies
					// the local copy. A missing ID column makes toString fail and aborts the run.
					Long exceptionContactid=Long.valueOf(map.get("ID").toString());//本地ID
					ExceptionContact report = null;
					// Looks up an earlier copy of this source row. The first match is updated;
					// otherwise a new entity is created.
					String existHql = "from ExceptionContact s where s.sourceId=? and s.sourceUnit=? ";
					List<ExceptionContact> list  = session.createQuery(existHql)
							.setParameter(0, exceptionContactid)
							.setParameter(1, "CL").list();
					Boolean isNew = false;
					// Audit and company fields are set only on creation, so re-syncing an existing
					// record keeps its original creator and company.
					if (list.isEmpty()) {
						isNew = true;
						report= new ExceptionContact();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}
					else {
						// For an existing record, the files it currently references are deleted
						// before the mapped fields overwrite them. A null property passes null to
						// deleteOldFile.
						report= list.get(0);
						if (companyName!=null&&!"CL".equals(companyName)) {
							for(String str : fileList){
								String value =PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								if (companyName!=null&&!"CL".equals(companyName)) {
									integrationManager.deleteOldFile(value);
								}
							}
						}
					}
					// The source column for each property comes from
					// CommonUtil.underscoreName(key), and the result is used to read the row map.
					for (String key : fieldMapContact.values()) {
						// A file property with a non-null, non-empty source value is copied
						// through integrationFile using the CL template. Every other case,
						// including a null or empty file column, sets the raw map value directly.
						if (fileList.contains(key) && map.get(CommonUtil.underscoreName(key)) != null && !"".equals(map.get(CommonUtil.underscoreName(key)))) {
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if (companyName!=null&&!"CL".equals(companyName)) {
								value =integrationManager.integrationFile(value,jdbcTemplatecl,session);
							}
							CommonUtil.setProperty(report,key,value);
						}else {
							CommonUtil.setProperty(report,key,map.get(CommonUtil.underscoreName(key)));
						}
					}
					
					// The source key and unit are set after the field copy, so a mapped column
					// with the same property name cannot replace them.
					report.setSourceId( exceptionContactid);
					report.setSourceUnit("CL");
					
					// Each row commits in its own transaction. Rows committed before a failure
					// stay saved, and because the watermark is only advanced at the end, the next
					// run reads them again and updates them through the lookup. The clear call
					// detaches the entity so the session does not grow across rows.
					transaction = session.beginTransaction();
					if (isNew) {
						session.save(report);
					} else {
						session.update(report);
					}
					transaction.commit();
					session.flush();
					session.clear();
				
				}
				
				//供应商改进表
				List<?> improveListCl = jdbcTemplatecl.queryForList(improvesql,search.toArray());
				//循环数据
				for(Object obj : improveListCl) {
					// Improvement rows from CL follow the same upsert steps as contacts, using
					// ExceptionImprove and the improvement field map.
					Map<String, Object> map =(Map<String, Object>) obj;
			        Long exceptionImproveid=Long.valueOf(map.get("ID").toString());//本地ID
					ExceptionImprove report = null;
					String existHql = "from ExceptionImprove s where s.sourceId=? and s.sourceUnit=? ";
					List<ExceptionImprove> list  = session.createQuery(existHql)
							.setParameter(0, exceptionImproveid)
							.setParameter(1, "CL").list();
					Boolean isNew = false;
					if (list.isEmpty()) {
						isNew = true;
						report= new ExceptionImprove();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}
					else {
						report= list.get(0);
						if (companyName!=null&&!"CL".equals(companyName)) {
							for(String str : fileList){
								String value =PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								if (companyName!=null&&!"CL".equals(companyName)) {
									integrationManager.deleteOldFile(value);
								}
							}
						}
					}
					for (String key : fieldMapImprove.values()) {
						if (fileList.contains(key) && map.get(CommonUtil.underscoreName(key)) != null && !"".equals(map.get(CommonUtil.underscoreName(key)))) {
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if (companyName!=null&&!"CL".equals(companyName)) {
								value =integrationManager.integrationFile(value,jdbcTemplatecl,session);
							}
							CommonUtil.setProperty(report,key,value);
						}else {
							CommonUtil.setProperty(report,key,map.get(CommonUtil.underscoreName(key)));
						}
					}
					report.setSourceId( exceptionImproveid);
					report.setSourceUnit("CL");
					transaction = session.beginTransaction();
					if (isNew) {
						session.save(report);
					} else {
						session.update(report);
					}
					transaction.commit();
					session.flush();
					session.clear();
				}
				//供应商改进联系人表
				List<?> contactListLcm = jdbcTemplatelcm.queryForList(contactsql,search.toArray());
				//循环数据
				for (Object obj : contactListLcm) {
					// Same contact upsert, reading from LCM. Since the lookup includes sourceUnit,
					// the same numeric ID from CL and LCM produces two separate local records.
					Map<String, Object> map = (Map<String, Object>) obj;
					Long exceptionContactid=Long.valueOf(map.get("ID").toString());//本地ID
					ExceptionContact report = null;
					String existHql = "from ExceptionContact s where s.sourceId=? and s.sourceUnit=? ";
					List<ExceptionContact> list  = session.createQuery(existHql)
							.setParameter(0, exceptionContactid)
							.setParameter(1, "LCM").list();
					Boolean isNew = false;
					if (list.isEmpty()) {
						isNew = true;
						report= new ExceptionContact();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}
					else {
						report= list.get(0);
						// The files of the existing record are deleted before new ones are copied
						// from the LCM database.
						if (companyName!=null&&!"LCM".equals(companyName)) {
							for(String str : fileList){
								String value =PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								if (companyName!=null&&!"LCM".equals(companyName)) {
									integrationManager.deleteOldFile(value);
								}
							}
						}
					}
					for (String key : fieldMapContact.values()) {
						if (fileList.contains(key) && map.get(CommonUtil.underscoreName(key)) != null && !"".equals(map.get(CommonUtil.underscoreName(key)))) {
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if (companyName!=null&&!"LCM".equals(companyName)) {
								// File values are resolved against the LCM template, the same
								// database the row came from.
								value =integrationManager.integrationFile(value,jdbcTemplatelcm,session);
							}
							CommonUtil.setProperty(report,key,value);
						}else {
							CommonUtil.setProperty(report,key,map.get(CommonUtil.underscoreName(key)));
						}
					}
					report.setSourceId( exceptionContactid);
					report.setSourceUnit("LCM");
					transaction = session.beginTransaction();
					if (isNew) {
						session.save(report);
					} else {
						session.update(report);
					}
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				//供应商改进表
				List<?> improveListLcm = jdbcTemplatelcm.queryForList(improvesql,search.toArray());
				//循环数据
				for(Object obj : improveListLcm) {
					// LCM improvement rows, processed like the CL improvement loop, with the unit
					// tag LCM.
					Map<String, Object> map =(Map<String, Object>) obj;
			        Long exceptionImproveid=Long.valueOf(map.get("ID").toString());//本地ID
					ExceptionImprove report = null;
					String existHql = "from ExceptionImprove s where s.sourceId=? and s.sourceUnit=? ";
					List<ExceptionImprove> list  = session.createQuery(existHql)
							.setParameter(0, exceptionImproveid)
							.setParameter(1, "LCM").list();
					Boolean isNew = false;
					if (list.isEmpty()) {
						isNew = true;
						report= new ExceptionImprove();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}
					else {
						report= list.get(0);
						if (companyName!=null&&!"LCM".equals(companyName)) {
							for(String str : fileList){
								String value =PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								if (companyName!=null&&!"LCM".equals(companyName)) {
									integrationManager.deleteOldFile(value);
								}
							}
						}
					}
					for (String key : fieldMapImprove.values()) {
						if (fileList.contains(key) && map.get(CommonUtil.underscoreName(key)) != null && !"".equals(map.get(CommonUtil.underscoreName(key)))) {
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if (companyName!=null&&!"LCM".equals(companyName)) {
								value =integrationManager.integrationFile(value,jdbcTemplatelcm,session);
							}
							CommonUtil.setProperty(report,key,value);
						}else {
							CommonUtil.setProperty(report,key,map.get(CommonUtil.underscoreName(key)));
						}
					}
					report.setSourceId( exceptionImproveid);
					report.setSourceUnit("LCM");
					
					transaction = session.beginTransaction();
					if (isNew) {
						session.save(report);
					} else {
						session.update(report);
					}
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				//供应商改进联系人表
				List<?> contactListCCM = jdbcTemplateccm.queryForList(contactsql,search.toArray());
				//循环数据
				for (Object obj : contactListCCM) {
					// CCM contact rows. Sources run in the order CL, LCM, CCM, FPM, with contacts
					// before improvements for each source.
					Map<String, Object> map = (Map<String, Object>) obj;
					Long exceptionContactid=Long.valueOf(map.get("ID").toString());//本地ID
					ExceptionContact report = null;
					String existHql = "from ExceptionContact s where s.sourceId=? and s.sourceUnit=? ";
					List<ExceptionContact> list  = session.createQuery(existHql)
							.setParameter(0, exceptionContactid)
							.setParameter(1, "CCM").list();
					Boolean isNew = false;
					if (list.isEmpty()) {
						isNew = true;
						report= new ExceptionContact();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}
					else {
						report= list.get(0);
						if (companyName!=null&&!"CCM".equals(companyName)) {
							for(String str : fileList){
								String value =PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								if (companyName!=null&&!"CCM".equals(companyName)) {
									integrationManager.deleteOldFile(value);
								}
							}
						}
					}
					for (String key : fieldMapContact.values()) {
						if (fileList.contains(key) && map.get(CommonUtil.underscoreName(key)) != null && !"".equals(map.get(CommonUtil.underscoreName(key)))) {
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if (companyName!=null&&!"CCM".equals(companyName)) {
								// Files for CCM rows are fetched through the CCM template.
								value =integrationManager.integrationFile(value,jdbcTemplateccm,session);
							}
							CommonUtil.setProperty(report,key,value);
						}else {
							CommonUtil.setProperty(report,key,map.get(CommonUtil.underscoreName(key)));
						}
					}
					report.setSourceId( exceptionContactid);
					report.setSourceUnit("CCM");
					transaction = session.beginTransaction();
					if (isNew) {
						session.save(report);
					} else {
						session.update(report);
					}
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				//供应商改进表
				List<?> improveListCCM = jdbcTemplateccm.queryForList(improvesql,search.toArray());
				//循环数据
				for(Object obj : improveListCCM) {
					// CCM improvement rows, upserted with the unit tag CCM.
					Map<String, Object> map =(Map<String, Object>) obj;
			        Long exceptionImproveid=Long.valueOf(map.get("ID").toString());//本地ID
					ExceptionImprove report = null;
					String existHql = "from ExceptionImprove s where s.sourceId=? and s.sourceUnit=? ";
					List<ExceptionImprove> list  = session.createQuery(existHql)
							.setParameter(0, exceptionImproveid)
							.setParameter(1, "CCM").list();
					Boolean isNew = false;
					if (list.isEmpty()) {
						isNew = true;
						report= new ExceptionImprove();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}
					else {
						report= list.get(0);
						if (companyName!=null&&!"CCM".equals(companyName)) {
							for(String str : fileList){
								String value =PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								if (companyName!=null&&!"CCM".equals(companyName)) {
									integrationManager.deleteOldFile(value);
								}
							}
						}
					}
					for (String key : fieldMapImprove.values()) {
						if (fileList.contains(key) && map.get(CommonUtil.underscoreName(key)) != null && !"".equals(map.get(CommonUtil.underscoreName(key)))) {
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if (companyName!=null&&!"CCM".equals(companyName)) {
								value =integrationManager.integrationFile(value,jdbcTemplateccm,session);
							}
							CommonUtil.setProperty(report,key,value);
						}else {
							CommonUtil.setProperty(report,key,map.get(CommonUtil.underscoreName(key)));
						}
					}
					report.setSourceId( exceptionImproveid);
					report.setSourceUnit("CCM");
					transaction = session.beginTransaction();
					if (isNew) {
						session.save(report);
					} else {
						session.update(report);
					}
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				//供应商改进联系人表
				List<?> contactListFPM = jdbcTemplatefpm.queryForList(contactsql,search.toArray());
				//循环数据
				for (Object obj : contactListFPM) {
					// FPM contact rows, upserted with the unit tag FPM.
					Map<String, Object> map = (Map<String, Object>) obj;
					Long exceptionContactid=Long.valueOf(map.get("ID").toString());//本地ID
					ExceptionContact report = null;
					String existHql = "from ExceptionContact s where s.sourceId=? and s.sourceUnit=? ";
					List<ExceptionContact> list  = session.createQuery(existHql)
							.setParameter(0, exceptionContactid)
							.setParameter(1, "FPM").list();
					Boolean isNew = false;
					if (list.isEmpty()) {
						isNew = true;
						report= new ExceptionContact();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}
					else {
						report= list.get(0);
						if (companyName!=null&&!"FPM".equals(companyName)) {
							for(String str : fileList){
								String value =PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								if (companyName!=null&&!"FPM".equals(companyName)) {
									integrationManager.deleteOldFile(value);
								}
							}
						}
					}
					for (String key : fieldMapContact.values()) {
						if (fileList.contains(key) && map.get(CommonUtil.underscoreName(key)) != null && !"".equals(map.get(CommonUtil.underscoreName(key)))) {
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if (companyName!=null&&!"FPM".equals(companyName)) {
								// Files for FPM rows are fetched through the FPM template.
								value =integrationManager.integrationFile(value,jdbcTemplatefpm,session);
							}
							CommonUtil.setProperty(report,key,value);
						}else {
							CommonUtil.setProperty(report,key,map.get(CommonUtil.underscoreName(key)));
						}
					}
					report.setSourceId( exceptionContactid);
					report.setSourceUnit("FPM");
					transaction = session.beginTransaction();
					if (isNew) {
						session.save(report);
					} else {
						session.update(report);
					}
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				//供应商改进表
				List<?> improveListFPM = jdbcTemplatefpm.queryForList(improvesql,search.toArray());
				//循环数据
				for(Object obj : improveListFPM) {
					// FPM improvement rows. This is the last upsert loop before delete marks are
					// applied.
					Map<String, Object> map =(Map<String, Object>) obj;
			        Long exceptionImproveid=Long.valueOf(map.get("ID").toString());//本地ID
					ExceptionImprove report = null;
					String existHql = "from ExceptionImprove s where s.sourceId=? and s.sourceUnit=? ";
					List<ExceptionImprove> list  = session.createQuery(existHql)
							.setParameter(0, exceptionImproveid)
							.setParameter(1, "FPM").list();
					Boolean isNew = false;
					if (list.isEmpty()) {
						isNew = true;
						report= new ExceptionImprove();
						report.setCreatedTime(new Date());
						report.setCreator(userLoginName);
						report.setSubCompanyId(companyId);
						report.setCompanyId(companyId);
						report.setModifiedTime(new Date());
						report.setModifier(userLoginName);
					}
					else {
						report= list.get(0);
						if (companyName!=null&&!"FPM".equals(companyName)) {
							for(String str : fileList){
								String value =PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
								if (companyName!=null&&!"FPM".equals(companyName)) {
									integrationManager.deleteOldFile(value);
								}
							}
						}
					}
					for (String key : fieldMapImprove.values()) {
						if (fileList.contains(key) && map.get(CommonUtil.underscoreName(key)) != null && !"".equals(map.get(CommonUtil.underscoreName(key)))) {
							String value = map.get(CommonUtil.underscoreName(key)).toString();
							if (companyName!=null&&!"FPM".equals(companyName)) {
								value =integrationManager.integrationFile(value,jdbcTemplatefpm,session);
							}
							CommonUtil.setProperty(report,key,value);
						}else {
							CommonUtil.setProperty(report,key,map.get(CommonUtil.underscoreName(key)));
						}
					}
					report.setSourceId( exceptionImproveid);
					report.setSourceUnit("FPM");
					
					transaction = session.beginTransaction();
					if (isNew) {
						session.save(report);
					} else {
						session.update(report);
					}
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				//删除集团的 删除标记表中下发的相适应的数据
				String delHql = "from SupplierDeleteMark s where (s.sourceTable='ExceptionContact' or s.sourceTable='ExceptionImprove') ";
				// Reads every delete mark aimed at either entity type, from all source units. The
				// filter limits the table names that are later spliced into the delete statement.
				List<SupplierDeleteMark> dellist = 	session.createQuery(delHql).list();
				for (SupplierDeleteMark delreport : dellist) {
					// The bulk delete and the removal of the mark share one transaction, so a
					// committed mark is handled exactly once.
					transaction = session.beginTransaction();
					// Builds an HQL bulk delete against the entity named by sourceTable. For
					// example, ExceptionContact with sourceId 42 and unit LCM removes that unit's
					// copy of row 42. When no local copy matches, nothing is deleted but the mark
					// is still removed.
					String delsql=new StringBuilder(" delete from ").append(delreport.getSourceTable()).append(" v where v.sourceId=? and v.sourceUnit=? ").toString();
					session.createQuery(delsql).setParameter(0, delreport.getSourceId()).setParameter(1, delreport.getSourceUnit()).executeUpdate();
					session.delete(delreport);
					transaction.commit();
					session.flush();
					session.clear();
				}
				
				//update UpdateTimestamp
				query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
				query.setParameter(0, tableName);
				updateStamp = query.list();
				UpdateTimestamp updateTimestamp = null;
				if (updateStamp.isEmpty()) {
					updateTimestamp = new UpdateTimestamp();
					updateTimestamp.setTableName(tableName);
					updateTimestamp.setCompanyId(companyId);
				} else {
					updateTimestamp = updateStamp.get(0);
				}
				// The timestamp row is created with the company id on the first run. Later runs
				// update only the modifier, the modification time and the watermark.
				updateTimestamp.setLastModifier(userLoginName);
				updateTimestamp.setLastModifiedTime(new Date());
				// Stores the run's start time, not the end time, as the next lower bound for
				// MODIFIED_TIME.
				updateTimestamp.setUpdateTime(nowDate);
				transaction = session.beginTransaction();
				session.save(updateTimestamp);
				transaction.commit();
				session.flush();
				session.clear();
				
			}catch(Exception e) {
				// Only the transaction currently open can be rolled back. Earlier per-row commits
				// and delete marks stay in place, and the watermark is left unchanged.
				e.printStackTrace();
				integrationFlag = false;
				if (transaction != null && transaction.isActive()) {
					transaction.rollback();
				}
				throw new AmbFrameException("自动更新供应商改进流程集成数据失败!", e);
			}finally {
				// Runs on success and on failure. It releases the in-progress flag and closes the
				// session opened at the start.
				integrationFlag = false;
				if (session != null) {
					session.close();
				}
			}
		}
	}
	
	 /**
	  * Joins list view, list column and table column in the TP database for the given list code,
	  * and returns header name mapped to column name. If two rows share a header name, the later
	  * row overwrites the earlier one. An unknown code returns an empty map. Results are read from
	  * the header_name and name aliases in the SQL.
	  */
	 public Map<String, String> getFieldMap(String listCode){
        Map<String, String> fieldMap = new HashMap<String, String>();
        String sql = "SELECT m.header_name as header_name,t.name as name FROM  MMS_LIST_VIEW l , MMS_LIST_COLUMN m,MMS_TABLE_COLUMN t " +
                " where l.code=? and m.FK_LIST_VIEW_ID=l.ID and m.FK_TABLE_COLUMN_ID=t.id  ";
        List<Object> search = new ArrayList<Object>();
        search.add(listCode);
        List<?> list = jdbcTemplatetp.queryForList(sql,search.toArray());
        for(Object obj : list){
            Map<String, Object> map = (Map<String, Object>) obj;
            String name = (String) map.get("header_name");
            String code = (String) map.get("name");
            fieldMap.put(name, code);
        }
        return fieldMap;
    }

	/**
	 * Volatile, so a thread calling isIntegration sees the value most recently written by the
	 * thread running beginIntegration.
	 */
	private volatile boolean integrationFlag = false;
	
	@Override
	public boolean isIntegration() {
		return integrationFlag;
	}

	/**
	 * Always reports 0. No progress is tracked while a run is in progress.
	 */
	@Override
	public int getProgressbar() {
		return 0;
	}
	
}
