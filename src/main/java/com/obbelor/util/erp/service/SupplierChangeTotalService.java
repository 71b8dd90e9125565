/*
 * Pulls supplier change rows modified since the last recorded pass from four source databases (CL,
 * LCM, CCM, FPM) into the local SupplierChange table, and does so only when the companyName
 * property is "TP". run() performs one pass and then schedules itself again, so the job repeats.
 * Each pass reads a cutoff from UpdateTimestamp and copies matching rows field by field, using the
 * column list from getFieldMap. It copies attached files through IntegrationManager, applies
 * pending SupplierDeleteMark deletions, and stores the pass start time as the next cutoff.
 * integrationFlag marks a running pass and is cleared whenever a pass ends.
 */
package com.obbelor.util.erp.service;

import com.obbelor.carmfg.entity.UpdateTimestamp;
import com.obbelor.supplier.baseInfo.dao.SupplierDeleteMarkDao;
import com.obbelor.supplier.entity.SupplierChange;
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
 * 供应商变更总表-数据集成
 */
@Service
public class SupplierChangeTotalService implements IntegrationService,Runnable{
	private Logger  log = Logger.getLogger(getClass());
	@Autowired
	private SupplierDeleteMarkDao supplierDeleteMarkDao;
	@Autowired
	private IntegrationManager integrationManager;

	@Autowired
	private UseFileManager useFileManager;
	/**
	 * CL, LCM, CCM and FPM are read for change rows; TP is read only by getFieldMap for the column
	 * list.
	 */
	@Resource(name = "cldbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatecl;
	@Resource(name = "lcmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatelcm;
	@Resource(name = "tpdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatetp;
	@Resource(name = "ccmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplateccm;
	@Resource(name = "fpmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatefpm;
	
	@Override
	public void run() {
		//供应商变更总表-数据集成
		try {
			// Failures are logged and swallowed here so the rescheduling that follows still runs;
			// a failed pass does not advance the stored cutoff, so the next scheduled pass reads
			// the same rows again.
			beginIntegration(ScheduleJob.getScheduleCompanyId(), ScheduleJob.getScheduleUserName());
		} catch (Exception e) {
			log.error("自动更新供应商变更流程集成数据失败!",e);
		}
		
		//计算下次执行时间
		ScheduleJob.addSchedule(this, ScheduleJob.getSupplierChangeScheduleDate().getTime()-System.currentTimeMillis(),TimeUnit.MILLISECONDS);
	}
	@Override
	public void beginIntegration(Long companyId, String userLoginName) {
		// The property is read before the flag check; for any value other than "TP" the method
		// returns without work and without touching the flag.
		String companyName=PropUtils.getProp("companyName");
		// While another pass is running this returns at once, with no error and no work done.
		if(integrationFlag)
		{
			return;
		}
		if(companyName.equals("TP"))
		{
		// 进行根据时间对数据的集成
		integrationFlag = true;
		Session session = null;
		Transaction transaction = null;
		System.out.println("begin:SupplierChangeTotalService");
		try {
			String tableName="supplierChange";//表名
			// One session serves the whole pass: timestamp reads, existence lookups, saves,
			// deletes and the integrationFile calls; it is closed in finally.
			session = supplierDeleteMarkDao.getSessionFactory().openSession();
			Query query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
			query.setParameter(0,tableName);
			List<UpdateTimestamp> updateStamp = query.list();
			
			Date updateTime = null;
			Date saveDate = null;
			// nowDate is taken before any source is queried and becomes the next cutoff, so a row
			// changed while this pass runs is read again next time rather than missed; rereading
			// is harmless because records are matched by source id and unit.
			Date nowDate = new Date();
			
			// Only the first "supplierChange" timestamp row is used; with none, the fixed default
			// date below is the cutoff, so the first pass copies everything modified after it.
			if(!updateStamp.isEmpty())
			{//获取更新时间
				updateTime = updateStamp.get(0).getUpdateTime();
				saveDate = updateTime;
			}else
			{//未更新过取一个默认时间
				updateTime = DateUtil.parseDate("2018-1-1");
				saveDate = updateTime;
			}
			List<Object> search = new ArrayList<Object>();
			// The comparison is strict, so a row whose MODIFIED_TIME equals the stored cutoff
			// exactly is not read again.
			String changesql ="SELECT * FROM SUPPLIER_CHANGE  v where  v.MODIFIED_TIME >? order by  v.MODIFIED_TIME asc";
			// The field map pairs list header names with entity property names; the entry whose
			// header is "id" is dropped before copying, and the source ID goes to sourceId
			// instead.
			search.add(saveDate);
			//获取关联list
			Map<String,String> fieldMap =getFieldMap("SUPPLIER_CHANGE_ALL");
			//删除id字段
			fieldMap.remove("id");
			//文件字符串
			String fileString = "beforeFile,afterFile,reportFile";
			// These properties hold file references and get the file-copy handling below instead
			// of a plain copy.
			List<String> fileList = Arrays.asList(fileString.split(","));
			
			//CL数据源
			List<?> changeListCl = jdbcTemplatecl.queryForList(changesql,search.toArray());
			// Each CL row becomes one upsert keyed by sourceId (the row's ID) and sourceUnit "CL";
			// the LCM, CCM and FPM loops below repeat the same steps with their own template and
			// unit code.
			for(Object obj:changeListCl) {
				Map<String, Object> map = (Map<String, Object>)obj; 
				// A null ID or non-numeric text throws here, which ends the whole pass through the
				// catch block.
				Long reportid =  Long.valueOf(map.get("ID").toString());
				SupplierChange report = null;
				String existHql ="from SupplierChange s where s.sourceId=? and s.sourceUnit=? ";
				List<SupplierChange> list =session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "CL").list();
				Boolean isNew=false;
				// Creator, modifier, both timestamps and both company ids are set only on
				// creation; the copy loop may still overwrite any of them that the field map
				// lists.
				if(list.isEmpty()) {
					isNew=true;
					report = new SupplierChange();
					report.setCreatedTime(new Date());
					report.setCreator(userLoginName);
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);
				}else
				{
					report=list.get(0);
					//当同步数据,文件之前,先删除原有文件
					if(companyName!=null && !"CL".equals(companyName)) {
						for(String str:fileList) {
							String value=PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
							integrationManager.deleteOldFile(value);
						}
					}
				}
				// The loop runs over property names (the map's values); each source column is
				// CommonUtil.underscoreName of that name.
				for(String key:fieldMap.values()) {
					//非本单位数据时,集成文件字段
					if(fileList.contains(key)&&map.get(CommonUtil.underscoreName(key))!=null&&!"".equals(map.get(CommonUtil.underscoreName(key)))) {
						String value=map.get(CommonUtil.underscoreName(key)).toString();
						if(companyName!=null && !"CL".equals(companyName)) {
							value=integrationManager.integrationFile(value, jdbcTemplatecl,session);
						}
						CommonUtil.setProperty(report, key, value);
						continue;
					}
					// The raw JDBC value is handed to CommonUtil.setProperty, which does any
					// conversion.
					CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
				}
				report.setSourceId(reportid);
				report.setSourceUnit("CL");
				// Each row commits in its own transaction: if a later row fails, earlier rows stay
				// committed, and because the cutoff is not advanced the next pass rereads them and
				// updates them in place.
				transaction = session.beginTransaction();
				if(isNew)
				{
					session.save(report);
				}else
				{
					session.update(report);
				}
				transaction.commit();
				session.flush();
				// Clearing detaches every loaded entity so the session does not grow with the row
				// count.
				session.clear();
			}
			//LCM数据源
			List<?> changeListLCM = jdbcTemplatelcm.queryForList(changesql,search.toArray());
			for(Object obj:changeListLCM) {
				Map<String, Object> map = (Map<String, Object>)obj; 
				Long reportid =  Long.valueOf(map.get("ID").toString());
				SupplierChange report = null;
				String existHql ="from SupplierChange s where s.sourceId=? and s.sourceUnit=? ";
				List<SupplierChange> list =session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "LCM").list();
				Boolean isNew=false;
				if(list.isEmpty()) {
					isNew=true;
					report = new SupplierChange();
					report.setCreatedTime(new Date());
					report.setCreator(userLoginName);
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);
				}else
				{
					report=list.get(0);
					//当同步数据,文件之前,先删除原有文件
					if(companyName!=null && !"LCM".equals(companyName)) {
						for(String str:fileList) {
							String value=PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
							integrationManager.deleteOldFile(value);
						}
					}
				}
				for(String key:fieldMap.values()) {
					//非本单位数据时,集成文件字段
					if(fileList.contains(key)&&map.get(CommonUtil.underscoreName(key))!=null&&!"".equals(map.get(CommonUtil.underscoreName(key)))) {
						String value=map.get(CommonUtil.underscoreName(key)).toString();
						if(companyName!=null && !"LCM".equals(companyName)) {
							value=integrationManager.integrationFile(value, jdbcTemplatelcm,session);
						}
						CommonUtil.setProperty(report, key, value);
						continue;
					}
					CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
				}
				report.setSourceId(reportid);
				report.setSourceUnit("LCM");
				transaction = session.beginTransaction();
				if(isNew)
				{
					session.save(report);
				}else
				{
					session.update(report);
				}
				transaction.commit();
				session.flush();
				session.clear();
			}
			//CCM数据源
			List<?> changeListCCM = jdbcTemplateccm.queryForList(changesql,search.toArray());
			for(Object obj:changeListCCM) {
				Map<String, Object> map = (Map<String, Object>)obj; 
				Long reportid =  Long.valueOf(map.get("ID").toString());
				SupplierChange report = null;
				String existHql ="from SupplierChange s where s.sourceId=? and s.sourceUnit=? ";
				List<SupplierChange> list =session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "CCM").list();
				Boolean isNew=false;
				if(list.isEmpty()) {
					isNew=true;
					report = new SupplierChange();
					report.setCreatedTime(new Date());
					report.setCreator(userLoginName);
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);
				}else
				{
					report=list.get(0);
					//当同步数据,文件之前,先删除原有文件
					if(companyName!=null && !"CCM".equals(companyName)) {
						for(String str:fileList) {
							String value=PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
							integrationManager.deleteOldFile(value);
						}
					}
				}
				for(String key:fieldMap.values()) {
					//非本单位数据时,集成文件字段
					if(fileList.contains(key)&&map.get(CommonUtil.underscoreName(key))!=null&&!"".equals(map.get(CommonUtil.underscoreName(key)))) {
						String value=map.get(CommonUtil.underscoreName(key)).toString();
						if(companyName!=null && !"CCM".equals(companyName)) {
							value=integrationManager.integrationFile(value, jdbcTemplateccm,session);
						}
						CommonUtil.setProperty(report, key, value);
						continue;
					}
					CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
				}
				report.setSourceId(reportid);
				report.setSourceUnit("CCM");
				transaction = session.beginTransaction();
				if(isNew)
				{
					session.save(report);
				}else
				{
					session.update(report);
				}
				transaction.commit();
				session.flush();
				session.clear();
			}
			//FPM数据源
			List<?> changeListFPM = jdbcTemplatefpm.queryForList(changesql,search.toArray());
			for(Object obj:changeListFPM) {
				Map<String, Object> map = (Map<String, Object>)obj; 
				Long reportid =  Long.valueOf(map.get("ID").toString());
				SupplierChange report = null;
				String existHql ="from SupplierChange s where s.sourceId=? and s.sourceUnit=? ";
				List<SupplierChange> list =session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "FPM").list();
				Boolean isNew=false;
				if(list.isEmpty()) {
					isNew=true;
					report = new SupplierChange();
					report.setCreatedTime(new Date());
					report.setCreator(userLoginName);
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);
				}else
				{
					report=list.get(0);
					//当同步数据,文件之前,先删除原有文件
					if(companyName!=null && !"FPM".equals(companyName)) {
						for(String str:fileList) {
							String value=PropertyUtils.getProperty(report, str)==null?null:PropertyUtils.getProperty(report, str).toString();
							integrationManager.deleteOldFile(value);
						}
					}
				}
				for(String key:fieldMap.values()) {
					//非本单位数据时,集成文件字段
					if(fileList.contains(key)&&map.get(CommonUtil.underscoreName(key))!=null&&!"".equals(map.get(CommonUtil.underscoreName(key)))) {
						String value=map.get(CommonUtil.underscoreName(key)).toString();
						if(companyName!=null && !"FPM".equals(companyName)) {
							value=integrationManager.integrationFile(value, jdbcTemplatefpm,session);
						}
						CommonUtil.setProperty(report, key, value);
						continue;
					}
					CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
				}
				report.setSourceId(reportid);
				report.setSourceUnit("FPM");
				transaction = session.beginTransaction();
				if(isNew)
				{
					session.save(report);
				}else
				{
					session.update(report);
				}
				transaction.commit();
				session.flush();
				session.clear();
			}
			//删除更新
			String delHql="from SupplierDeleteMark s where s.sourceTable='SupplierChange' ";
			// Deletion marks are applied after all four sources are copied, so a record changed in
			// this pass and also marked is still removed.
			List<SupplierDeleteMark> dellist =session.createQuery(delHql).list();
			for(SupplierDeleteMark delreport:dellist) {
				transaction = session.beginTransaction();
				String delsql =new StringBuilder(" delete from ").append(delreport.getSourceTable()).append(" v where v.sourceId=? and v.sourceUnit=? ").toString();
				// The HQL entity name comes from the mark's sourceTable, fixed to SupplierChange
				// by the query above. All records with the mark's sourceId and sourceUnit are
				// removed, then the mark itself in the same transaction, so each mark is used
				// once; if no record matches, the mark is still removed.
				session.createQuery(delsql).setParameter(0, delreport.getSourceId()).setParameter(1, delreport.getSourceUnit()).executeUpdate();
				session.delete(delreport);
				transaction.commit();
				session.flush();
				session.clear();
			}
			//日志更新时间
			query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
			query.setParameter(0,tableName);
			updateStamp = query.list();
			
			UpdateTimestamp updateTimestamp = null;
			if(updateStamp.isEmpty()){//创建一条时间日志
				updateTimestamp = new UpdateTimestamp();
				updateTimestamp.setTableName(tableName);
				updateTimestamp.setCompanyId(companyId);
			}else{//获取上次更新时间日志
				updateTimestamp = updateStamp.get(0);
			}
			updateTimestamp.setLastModifier(userLoginName);
			updateTimestamp.setLastModifiedTime(new Date());
			// updateTime gets the pass start time, not the current time; lastModifiedTime records
			// when the pass finished.
			updateTimestamp.setUpdateTime(nowDate);
			
			transaction = session.beginTransaction();
			session.save(updateTimestamp);
			transaction.commit();
			session.flush();
			session.clear();
		} catch (Exception e) {
			e.printStackTrace();
			// Earlier rows are already committed, so the rollback touches only the step that
			// failed. The wrapped exception reaches run(), which logs it.
			integrationFlag=false;
			if(transaction!=null && transaction.isActive()){
				transaction.rollback();
			}
			throw new AmbFrameException("获取来料检验单数据失败!", e);
		}finally{
			integrationFlag=false;
			if(session!=null )
			{
				session.close();
			}
		}
			
		}
	}
	
	//获取表格关联字段
	public Map<String,String> getFieldMap(String listCode){
		//字段集合
		Map<String,String> fieldMap = new HashMap<String,String>();
		// Joins list view, list column and table column for the given code on the TP template.
		// When two columns share a header name, the later row wins; an unknown code yields an
		// empty map, so no properties are copied.
		String sql ="SELECT m.header_name as header_name,t.name as name FROM  MMS_LIST_VIEW l , MMS_LIST_COLUMN m,MMS_TABLE_COLUMN t  where l.code=? and m.FK_LIST_VIEW_ID=l.ID and m.FK_TABLE_COLUMN_ID=t.id  ";
		List<Object> search = new ArrayList<Object>();
		search.add(listCode);
		List<?> list = jdbcTemplatetp.queryForList(sql,search.toArray());
		for(Object obj:list) {
			Map<String, Object> map = (Map<String, Object>)obj; 
			String name = (String)map.get("header_name");
			String code = (String)map.get("name");
			fieldMap.put(name, code);
		}
		return fieldMap;
	}

	
	/**
	 * Set at pass start and cleared in catch and finally; volatile so isIntegration sees the
	 * current value from any thread.
	 */
	private volatile boolean integrationFlag = false;
	@Override
	public boolean isIntegration() {
		return integrationFlag;
	}

	@Override
	public int getProgressbar() {
		// Always 0; no progress is tracked.
		return 0;
	}

}
