/*
 * Copies supplier abnormal reports and their items from five source databases (TP, CL, LCM, CCM,
 * FPM) into the SupplierAbnormalAll and SupplierAbnormalDetail entities through one Hibernate
 * session. run() calls beginIntegration and then schedules itself again through ScheduleJob.
 * beginIntegration reads a stored cutoff time and pulls source rows modified after it. For each
 * row it either reuses the report already stored for that source id and unit or creates a new one,
 * rebuilds its item list, and commits the report in its own transaction. It then applies pending
 * delete marks and stores the run's start time as the next cutoff, while integrationFlag keeps two
 * runs from overlapping.
 */
package com.obbelor.util.erp.service;

import com.obbelor.carmfg.entity.UpdateTimestamp;
import com.obbelor.supplier.baseInfo.dao.SupplierDeleteMarkDao;
import com.obbelor.supplier.entity.SupplierAbnormalAll;
import com.obbelor.supplier.entity.SupplierAbnormalDetail;
import com.obbelor.supplier.entity.SupplierDeleteMark;
import com.obbelor.util.common.CommonUtil;
import com.obbelor.util.common.DateUtil;
import com.obbelor.util.erp.schedule.ScheduleJob;
import com.obbelor.util.exception.AmbFrameException;
import com.obbelor.util.useFile.service.UseFileManager;
import com.norteksoft.product.util.PropUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class SupplierAbnormalTotalService implements IntegrationService, Runnable{
	
	/**
	 * Used only by run() to log a failed pass.
	 */
	private Logger log = Logger.getLogger(this.getClass());
	/**
	 * Used here only for its session factory, which gives beginIntegration its own session.
	 */
	@Autowired
	private SupplierDeleteMarkDao supplierDeleteMarkDao;
	@Autowired
	private UseFileManager useFileManager;

	/**
	 * Each of the five templates reads one source unit's SUPPLIER_ABNORMAL tables; the TP template
	 * also serves getFieldMap.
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
	

	/**
	 * Schedules itself again after each pass, so the job keeps repeating for as long as
	 * ScheduleJob accepts it.
	 */
	@Override
	public void run() {
		try {
			// beginIntegration wraps its failures in AmbFrameException; catching them here keeps
			// the rescheduling below reachable.
			beginIntegration(ScheduleJob.getScheduleCompanyId(),ScheduleJob.getScheduleUserName());
		} catch (Exception e) {
			log.error("自动更新上线异常数据集成数据失败!", e);
		}
		// The delay is the next scheduled date minus the current time in milliseconds, so the next
		// pass starts at that date.
		ScheduleJob.addSchedule(this, ScheduleJob.getSupplierAbnormalScheduleDate().getTime()-System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	
	/**
	 * Returns at once without doing anything unless the companyName property is TP and no other
	 * pass is running.
	 */
	@Override
	public void beginIntegration(Long companyId,String userLoginName) {
		String companyName = PropUtils.getProp("companyName");
		// The check and the set happen together under the lock, so if two threads call in at the
		// same moment, only one sets the flag and the other returns.
		synchronized(this){
			if(integrationFlag||!companyName.equals("TP")){
				return;
			}
			integrationFlag = true;
		}
		Session session = null;
		Transaction transaction = null;
		System.out.println("begin：SupplierAbnormalTotalService");
		try {
			String tableName="supplierAbnormal";
			session = supplierDeleteMarkDao.getSessionFactory().openSession();
			// The cutoff is kept in an UpdateTimestamp row keyed by the table name; only the first
			// match is used.
			Query query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
			query.setParameter(0, tableName);
			List<UpdateTimestamp> updateStamp = query.list();
			Date updateTime=null;
			Date saveDate=null;
			// Captured before any reading and saved as the next cutoff at the end, so a source row
			// modified while this pass runs is still newer than that cutoff and is picked up next
			// time.
			Date nowDate=new Date();
			if(!updateStamp.isEmpty()){
				updateTime = updateStamp.get(0).getUpdateTime();
				saveDate = updateTime;
			}else{
				// With no stored cutoff, the first pass takes every row modified after the fixed
				// start date parsed here.
				updateTime = DateUtil.parseDate("2018-1-1");
				saveDate = updateTime;
			}
			List<Object>  search =new ArrayList<>(); 

			// The comparison is strict, so a row whose MODIFIED_TIME equals the cutoff exactly is
			// not read again.
			String abnormalsql="SELECT * FROM SUPPLIER_ABNORMAL  v where  v.MODIFIED_TIME >? order by  v.MODIFIED_TIME asc";
			
			// The same parameter list, holding the one cutoff, is reused for all five source
			// queries.
			search.add(saveDate);
			
			// Maps list-view header labels to property names, read once from the TP database and
			// shared by all five loops; the entry labelled id is dropped so it is not copied onto
			// the report.
			Map<String,String> fieldMap =getFieldMap("SUPPLIER_ABNORMAL_ALL");
			fieldMap.remove("id");
		
			List<?> abnormalListTP = jdbcTemplatetp.queryForList(abnormalsql, search.toArray());
			for(Object obj:abnormalListTP){
				Map<String, Object> map=(Map<String, Object>) obj;
				// The source ID must print as a whole number, such as 123, for Long.valueOf; it
				// becomes the report's sourceId.
				Long reportid=Long.valueOf(map.get("ID").toString());
				
				SupplierAbnormalAll report = null;
				//判断是主表是否存在 存在则更新
				String existHql = "from SupplierAbnormalAll s where s.sourceId=? and s.sourceUnit=? ";
				// A report is identified by the pair of source id and unit, so the same id coming
				// from two units gives two separate reports.
				List<SupplierAbnormalAll>list=	session.createQuery(existHql).setParameter(0,reportid).setParameter(1,"TP").list();
				List<SupplierAbnormalDetail> supplierAbnormalItems = null;
				// An existing report keeps its own creation data, but all of its items are deleted
				// and rebuilt from the source. Running a row twice therefore replaces its items
				// rather than adding duplicates.
				if(!list.isEmpty()){
					report=list.get(0);
					supplierAbnormalItems = report.getSupplierAbnormalItems();				
					for(SupplierAbnormalDetail supplierAbnormalDetail : supplierAbnormalItems){
						session.delete(supplierAbnormalDetail);
					}
					// Clearing the loaded collection keeps the deleted items out of the list that
					// is refilled below and set back on the report.
					supplierAbnormalItems.clear();
				}else{
					// These defaults only apply to a report seen for the first time; creator can
					// still be replaced by the header copy further down.
					report = new SupplierAbnormalAll();
					report.setCreatedTime(new Date());//创建时间
					report.setCreator(userLoginName);//创建人登录名
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
//					报告表（创建、修改、修改人） 设置为当前时间及任务集成名称
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);//修改人
					supplierAbnormalItems = new ArrayList<>();
				}
				
				//新增明细表
				
				String itemsql="SELECT * FROM SUPPLIER_ABNORMAL_ITEM  v where  v.FK_SUPPLIER_DATA_ID =? ";
				List<Object>  itemsearch =new ArrayList<>(); 
				itemsearch.add(reportid);
				// Items are matched to the report by FK_SUPPLIER_DATA_ID equal to the source
				// report ID, and an empty result leaves the report with no items.
				List<?> itemList = jdbcTemplatetp.queryForList(itemsql, itemsearch.toArray());
				for(Object o:itemList){
					Map<String, Object> itemmap=(Map<String, Object>) o;
					
					String defectionClass = (String) itemmap.get("DEFECTION_CLASS");
					String defectionItemNo = (String) itemmap.get("DEFECTION_ITEM_NO");
					String defectionItemName = (String) itemmap.get("DEFECTION_ITEM_NAME");
					// A null DEFECTION_ITEM_VALUE stays null; a decimal one such as 2.00 gives its
					// whole part.
					String defectionItemValue = ObjectUtils.toString(itemmap.get("DEFECTION_ITEM_VALUE"), null);
					SupplierAbnormalDetail detail= new SupplierAbnormalDetail();
					
					detail.setCreatedTime(new Date());
					detail.setCreator(userLoginName);
					detail.setSubCompanyId(companyId);
					detail.setCompanyId(companyId);
					detail.setDefectionClass(defectionClass);
					detail.setDefectionItemNo(defectionItemNo);
					detail.setDefectionItemName(defectionItemName);
					// intValue drops the fraction toward zero, so -1.5 gives -1, and text that is
					// not a number makes BigDecimal throw, which ends the whole pass.
					detail.setDefectionItemValue(defectionItemValue==null?null:new BigDecimal(defectionItemValue).intValue());
					detail.setSourceId(reportid);
					detail.setSourceUnit("TP");
					// Each detail points back to its report and carries the same source id and
					// unit, which is how the delete-mark step finds it later.
					detail.setSupplierAbnormalAll(report);
					supplierAbnormalItems.add(detail);
					
				}
				
				// Adds creator and creatorName to the mapping, so for a new report the creator set
				// above is replaced by the value copied from the source row. Repeating the puts on
				// every row changes nothing after the first.
				fieldMap.put("创建人登录名", "creator");
				fieldMap.put("创建人", "creatorName");
				fieldMap.remove("ID");
				// For each mapped property, the value is read from the source row under the name
				// underscoreName gives. Spring's queryForList rows ignore the case of column
				// names, and a column the row lacks yields null.
				for(String key:fieldMap.values()){
					com.obbelor.util.common.CommonUtil.setProperty(report, key, map.get(com.obbelor.util.common.CommonUtil.underscoreName(key)));
				}
			
				report.setSupplierAbnormalItems(supplierAbnormalItems);
				// Set after the header copy, so these two always win over any copied value of the
				// same property.
				report.setSourceId(reportid);
				report.setSourceUnit("TP");
				// Each report commits on its own, so a failure later in the pass leaves the
				// earlier reports saved; those rows are read again on the next pass, because the
				// cutoff is not moved.
				transaction = session.beginTransaction();
				session.save(report);
				transaction.commit();
				session.flush();
				// Clearing after each commit detaches the saved objects, so the session does not
				// keep every report in memory, and the next lookup reads from the database.
				session.clear();
			}
			
			
			
			// The CL pass follows the TP steps with the CL template and unit code, using the same
			// cutoff and the shared field map.
			List<?> abnormalListCl = jdbcTemplatecl.queryForList(abnormalsql, search.toArray());
			for(Object obj:abnormalListCl){
				Map<String, Object> map=(Map<String, Object>) obj;
				Long reportid=Long.valueOf(map.get("ID").toString());
				
				SupplierAbnormalAll report = null;
				//判断是主表是否存在 存在则更新
				String existHql = "from SupplierAbnormalAll s where s.sourceId=? and s.sourceUnit=? ";
				// The unit code CL keeps these reports apart from TP reports that have the same
				// source id.
				List<SupplierAbnormalAll>list=	session.createQuery(existHql).setParameter(0,reportid).setParameter(1,"CL").list();
				List<SupplierAbnormalDetail> supplierAbnormalItems = null;
				if(!list.isEmpty()){
					report=list.get(0);
					supplierAbnormalItems = report.getSupplierAbnormalItems();				
					for(SupplierAbnormalDetail supplierAbnormalDetail : supplierAbnormalItems){
						session.delete(supplierAbnormalDetail);
					}
					supplierAbnormalItems.clear();
				}else{
					report = new SupplierAbnormalAll();
					report.setCreatedTime(new Date());//创建时间
					report.setCreator(userLoginName);//创建人登录名
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
//					报告表（创建、修改、修改人） 设置为当前时间及任务集成名称
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);//修改人
					supplierAbnormalItems = new ArrayList<>();
				}
				
				//新增明细表
				
				String itemsql="SELECT * FROM SUPPLIER_ABNORMAL_ITEM  v where  v.FK_SUPPLIER_DATA_ID =? ";
				List<Object>  itemsearch =new ArrayList<>(); 
				itemsearch.add(reportid);
				List<?> itemList = jdbcTemplatecl.queryForList(itemsql, itemsearch.toArray());
				for(Object o:itemList){
					Map<String, Object> itemmap=(Map<String, Object>) o;
					
					String defectionClass = (String) itemmap.get("DEFECTION_CLASS");
					String defectionItemNo = (String) itemmap.get("DEFECTION_ITEM_NO");
					String defectionItemName = (String) itemmap.get("DEFECTION_ITEM_NAME");
					// Null values stay null here just as in the TP pass.
					String defectionItemValue = ObjectUtils.toString(itemmap.get("DEFECTION_ITEM_VALUE"), null);
					SupplierAbnormalDetail detail= new SupplierAbnormalDetail();
					
					detail.setCreatedTime(new Date());
					detail.setCreator(userLoginName);
					detail.setSubCompanyId(companyId);
					detail.setCompanyId(companyId);
					detail.setDefectionClass(defectionClass);
					detail.setDefectionItemNo(defectionItemNo);
					detail.setDefectionItemName(defectionItemName);
					detail.setDefectionItemValue(defectionItemValue==null?null:new BigDecimal(defectionItemValue).intValue());
					detail.setSourceId(reportid);
					detail.setSourceUnit("CL");
					detail.setSupplierAbnormalAll(report);
					supplierAbnormalItems.add(detail);
					
				}
				
				// Same creator and creatorName mapping as the TP pass; the map already holds it,
				// so these puts change nothing.
				fieldMap.put("创建人登录名", "creator");
				fieldMap.put("创建人", "creatorName");
				fieldMap.remove("ID");
				for(String key:fieldMap.values()){
					com.obbelor.util.common.CommonUtil.setProperty(report, key, map.get(com.obbelor.util.common.CommonUtil.underscoreName(key)));
				}
			
				report.setSupplierAbnormalItems(supplierAbnormalItems);
				report.setSourceId(reportid);
				report.setSourceUnit("CL");
				transaction = session.beginTransaction();
				session.save(report);
				transaction.commit();
				session.flush();
				session.clear();
			}
			
			
			
			
			// The LCM pass uses the LCM template and the LCM unit code, with the same steps and
			// cutoff.
			List<?> abnormalListLcm = jdbcTemplatelcm.queryForList(abnormalsql, search.toArray());
			for(Object obj:abnormalListLcm){
				Map<String, Object> map=(Map<String, Object>) obj;
				Long reportid=Long.valueOf(map.get("ID").toString());
				
				SupplierAbnormalAll report = null;
				//判断是主表是否存在 存在则更新
				String existHql = "from SupplierAbnormalAll s where s.sourceId=? and s.sourceUnit=? ";
				// Matches on the LCM unit code.
				List<SupplierAbnormalAll>list=	session.createQuery(existHql).setParameter(0,reportid).setParameter(1,"LCM").list();
				List<SupplierAbnormalDetail> supplierAbnormalItems = null;
				if(!list.isEmpty()){
					report=list.get(0);
					supplierAbnormalItems = report.getSupplierAbnormalItems();				
					for(SupplierAbnormalDetail supplierAbnormalDetail : supplierAbnormalItems){
						session.delete(supplierAbnormalDetail);
					}
					supplierAbnormalItems.clear();
				}else{
					report = new SupplierAbnormalAll();
					report.setCreatedTime(new Date());//创建时间
					report.setCreator(userLoginName);//创建人登录名
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
//					报告表（创建、修改、修改人） 设置为当前时间及任务集成名称
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);//修改人
					supplierAbnormalItems = new ArrayList<>();
				}
				
				//新增明细表
				
				String itemsql="SELECT * FROM SUPPLIER_ABNORMAL_ITEM  v where  v.FK_SUPPLIER_DATA_ID =? ";
				List<Object>  itemsearch =new ArrayList<>(); 
				itemsearch.add(reportid);
				// Items are read from the same LCM database as their report.
				List<?> itemList = jdbcTemplatelcm.queryForList(itemsql, itemsearch.toArray());
				for(Object o:itemList){
					Map<String, Object> itemmap=(Map<String, Object>) o;
					
					String defectionClass = (String) itemmap.get("DEFECTION_CLASS");
					String defectionItemNo = (String) itemmap.get("DEFECTION_ITEM_NO");
					String defectionItemName = (String) itemmap.get("DEFECTION_ITEM_NAME");
					String defectionItemValue = ObjectUtils.toString(itemmap.get("DEFECTION_ITEM_VALUE"), null);
					SupplierAbnormalDetail detail= new SupplierAbnormalDetail();
					
					detail.setCreatedTime(new Date());
					detail.setCreator(userLoginName);
					detail.setSubCompanyId(companyId);
					detail.setCompanyId(companyId);
					detail.setDefectionClass(defectionClass);
					detail.setDefectionItemNo(defectionItemNo);
					detail.setDefectionItemName(defectionItemName);
					detail.setDefectionItemValue(defectionItemValue==null?null:new BigDecimal(defectionItemValue).intValue());
					detail.setSourceId(reportid);
					detail.setSourceUnit("LCM");
					detail.setSupplierAbnormalAll(report);
					supplierAbnormalItems.add(detail);
					
				}
				
				fieldMap.put("创建人登录名", "creator");
				fieldMap.put("创建人", "creatorName");
				fieldMap.remove("ID");
				for(String key:fieldMap.values()){
					com.obbelor.util.common.CommonUtil.setProperty(report, key, map.get(com.obbelor.util.common.CommonUtil.underscoreName(key)));
				}
			
				report.setSupplierAbnormalItems(supplierAbnormalItems);
				report.setSourceId(reportid);
				// Marks the report as coming from LCM, overriding any copied sourceUnit value.
				report.setSourceUnit("LCM");
				transaction = session.beginTransaction();
				session.save(report);
				transaction.commit();
				session.flush();
				session.clear();
			}
			
			
			
			
			// The CCM pass is the same again with its own template and unit code.
			List<?> abnormalListCcm = jdbcTemplateccm.queryForList(abnormalsql, search.toArray());
			for(Object obj:abnormalListCcm){
				Map<String, Object> map=(Map<String, Object>) obj;
				Long reportid=Long.valueOf(map.get("ID").toString());
				
				SupplierAbnormalAll report = null;
				//判断是主表是否存在 存在则更新
				String existHql = "from SupplierAbnormalAll s where s.sourceId=? and s.sourceUnit=? ";
				// Matches on the CCM unit code.
				List<SupplierAbnormalAll>list=	session.createQuery(existHql).setParameter(0,reportid).setParameter(1,"CCM").list();
				List<SupplierAbnormalDetail> supplierAbnormalItems = null;
				if(!list.isEmpty()){
					report=list.get(0);
					supplierAbnormalItems = report.getSupplierAbnormalItems();				
					for(SupplierAbnormalDetail supplierAbnormalDetail : supplierAbnormalItems){
						session.delete(supplierAbnormalDetail);
					}
					supplierAbnormalItems.clear();
				}else{
					report = new SupplierAbnormalAll();
					report.setCreatedTime(new Date());//创建时间
					report.setCreator(userLoginName);//创建人登录名
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
//					报告表（创建、修改、修改人） 设置为当前时间及任务集成名称
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);//修改人
					supplierAbnormalItems = new ArrayList<>();
				}
				
				//新增明细表
				
				String itemsql="SELECT * FROM SUPPLIER_ABNORMAL_ITEM  v where  v.FK_SUPPLIER_DATA_ID =? ";
				List<Object>  itemsearch =new ArrayList<>(); 
				itemsearch.add(reportid);
				// Items for a CCM report are read from the CCM database only.
				List<?> itemList = jdbcTemplateccm.queryForList(itemsql, itemsearch.toArray());
				for(Object o:itemList){
					Map<String, Object> itemmap=(Map<String, Object>) o;
					
					String defectionClass = (String) itemmap.get("DEFECTION_CLASS");
					String defectionItemNo = (String) itemmap.get("DEFECTION_ITEM_NO");
					String defectionItemName = (String) itemmap.get("DEFECTION_ITEM_NAME");
					String defectionItemValue = ObjectUtils.toString(itemmap.get("DEFECTION_ITEM_VALUE"), null);
					SupplierAbnormalDetail detail= new SupplierAbnormalDetail();
					
					detail.setCreatedTime(new Date());
					detail.setCreator(userLoginName);
					detail.setSubCompanyId(companyId);
					detail.setCompanyId(companyId);
					detail.setDefectionClass(defectionClass);
					detail.setDefectionItemNo(defectionItemNo);
					detail.setDefectionItemName(defectionItemName);
					detail.setDefectionItemValue(defectionItemValue==null?null:new BigDecimal(defectionItemValue).intValue());
					detail.setSourceId(reportid);
					detail.setSourceUnit("CCM");
					detail.setSupplierAbnormalAll(report);
					supplierAbnormalItems.add(detail);
					
				}
				
				fieldMap.put("创建人登录名", "creator");
				fieldMap.put("创建人", "creatorName");
				fieldMap.remove("ID");
				for(String key:fieldMap.values()){
					com.obbelor.util.common.CommonUtil.setProperty(report, key, map.get(com.obbelor.util.common.CommonUtil.underscoreName(key)));
				}
			
				report.setSupplierAbnormalItems(supplierAbnormalItems);
				report.setSourceId(reportid);
				// Marks the report as coming from CCM.
				report.setSourceUnit("CCM");
				transaction = session.beginTransaction();
				session.save(report);
				transaction.commit();
				session.flush();
				session.clear();
			}
			
			
			
			
			// The FPM pass is the last of the five; all five run before the delete marks are
			// applied.
			List<?> abnormalListFPM = jdbcTemplatefpm.queryForList(abnormalsql, search.toArray());
			for(Object obj:abnormalListFPM){
				Map<String, Object> map=(Map<String, Object>) obj;
				Long reportid=Long.valueOf(map.get("ID").toString());
				
				SupplierAbnormalAll report = null;
				//判断是主表是否存在 存在则更新
				String existHql = "from SupplierAbnormalAll s where s.sourceId=? and s.sourceUnit=? ";
				// Matches on the FPM unit code.
				List<SupplierAbnormalAll>list=	session.createQuery(existHql).setParameter(0,reportid).setParameter(1,"FPM").list();
				List<SupplierAbnormalDetail> supplierAbnormalItems = null;
				if(!list.isEmpty()){
					report=list.get(0);
					supplierAbnormalItems = report.getSupplierAbnormalItems();				
					for(SupplierAbnormalDetail supplierAbnormalDetail : supplierAbnormalItems){
						session.delete(supplierAbnormalDetail);
					}
					supplierAbnormalItems.clear();
				}else{
					report = new SupplierAbnormalAll();
					report.setCreatedTime(new Date());//创建时间
					report.setCreator(userLoginName);//创建人登录名
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
//					报告表（创建、修改、修改人） 设置为当前时间及任务集成名称
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);//修改人
					supplierAbnormalItems = new ArrayList<>();
				}
				
				//新增明细表
				
				String itemsql="SELECT * FROM SUPPLIER_ABNORMAL_ITEM  v where  v.FK_SUPPLIER_DATA_ID =? ";
				List<Object>  itemsearch =new ArrayList<>(); 
				itemsearch.add(reportid);
				// Items for an FPM report are read from the FPM database only.
				List<?> itemList = jdbcTemplatefpm.queryForList(itemsql, itemsearch.toArray());
				for(Object o:itemList){
					Map<String, Object> itemmap=(Map<String, Object>) o;
					
					String defectionClass = (String) itemmap.get("DEFECTION_CLASS");
					String defectionItemNo = (String) itemmap.get("DEFECTION_ITEM_NO");
					String defectionItemName = (String) itemmap.get("DEFECTION_ITEM_NAME");
					String defectionItemValue = ObjectUtils.toString(itemmap.get("DEFECTION_ITEM_VALUE"), null);
					SupplierAbnormalDetail detail= new SupplierAbnormalDetail();
					
					detail.setCreatedTime(new Date());
					detail.setCreator(userLoginName);
					detail.setSubCompanyId(companyId);
					detail.setCompanyId(companyId);
					detail.setDefectionClass(defectionClass);
					detail.setDefectionItemNo(defectionItemNo);
					detail.setDefectionItemName(defectionItemName);
					detail.setDefectionItemValue(defectionItemValue==null?null:new BigDecimal(defectionItemValue).intValue());
					detail.setSourceId(reportid);
					detail.setSourceUnit("FPM");
					detail.setSupplierAbnormalAll(report);
					supplierAbnormalItems.add(detail);
					
				}
				
				fieldMap.put("创建人登录名", "creator");
				fieldMap.put("创建人", "creatorName");
				fieldMap.remove("ID");
				for(String key:fieldMap.values()){
					com.obbelor.util.common.CommonUtil.setProperty(report, key, map.get(com.obbelor.util.common.CommonUtil.underscoreName(key)));
				}
			
				report.setSupplierAbnormalItems(supplierAbnormalItems);
				report.setSourceId(reportid);
				// Marks the report as coming from FPM.
				report.setSourceUnit("FPM");
				transaction = session.beginTransaction();
				session.save(report);
				transaction.commit();
				session.flush();
				session.clear();
			}
			
			
			
			
			// Delete marks are processed after all five imports, so a report re-imported in this
			// pass is still removed if a mark names its source id and unit.
			String delHql="from SupplierDeleteMark s  where s.sourceTable='SupplierAbnormalAll' ";
			List<SupplierDeleteMark>dellist=	session.createQuery(delHql).list();
			for(SupplierDeleteMark delreport:dellist){
				// The item delete, the report delete and the removal of the mark share one
				// transaction, so each mark is applied in full or not at all.
				transaction = session.beginTransaction();
				
				String delsql="";
					// Items go first, since each one refers to its report through the
					// supplierAbnormalAll link set during import.
					delsql = " delete from SupplierAbnormalDetail v where v.sourceId=? and v.sourceUnit=? ";
				session.createQuery(delsql).setParameter(0,delreport.getSourceId()).setParameter(1,delreport.getSourceUnit()).executeUpdate();
				
				// The entity name is taken from the mark's sourceTable, which the query above
				// limits to SupplierAbnormalAll.
				delsql = " delete from "+delreport.getSourceTable()+" v where v.sourceId=? and v.sourceUnit=? " ;
				session.createQuery(delsql).setParameter(0,delreport.getSourceId()).setParameter(1,delreport.getSourceUnit()).executeUpdate();
				
				// Removing the mark keeps it from being applied again on the next pass.
				session.delete(delreport);
				transaction.commit();
				session.flush();
				session.clear();
				}
			
			// Queried again because the session was cleared, so the earlier UpdateTimestamp object
			// is detached.
			query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
			query.setParameter(0, tableName);
			updateStamp = query.list();
			UpdateTimestamp updateTimestamp=null;
			// On the first pass no stamp row exists yet, so one is created for this table name and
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
			// Stores the start time captured at the beginning of the pass, not the current time,
			// as the next cutoff.
			updateTimestamp.setUpdateTime(nowDate);
			transaction = session.beginTransaction();
			session.save(updateTimestamp);
			transaction.commit();
			session.flush();
			session.clear();
		} catch (Exception e) {
			e.printStackTrace();
			integrationFlag = false;
			// Only a transaction still open is rolled back; reports committed earlier in the pass
			// stay saved.
			if(transaction != null && transaction.isActive()){
				transaction.rollback();
			}
			// The cutoff was not advanced, so the next pass reads the same source rows again.
			throw new AmbFrameException("获取上线异常数据失败!", e);
		} finally{
			// Runs on success and failure alike, so a failed pass does not block later ones.
			integrationFlag = false;
			if(session!=null) {session.close();}
		}
	}
		
	/**
	 * Builds a map from a list view's column header labels to its table column names, read through
	 * the TP template whichever unit is importing. An unknown list code gives an empty map.
	 */
	public Map<String, String> getFieldMap( String listCode) {
		Map<String, String> fieldMap = new HashMap<String, String>();
		String sql = "SELECT m.header_name as header_name,t.name as name FROM "
				+ " MMS_LIST_VIEW l , MMS_LIST_COLUMN m,MMS_TABLE_COLUMN t "
				+ " where l.code=? and m.FK_LIST_VIEW_ID=l.ID and m.FK_TABLE_COLUMN_ID=t.id ";
		List<Object> search = new ArrayList<Object>();
		search.add(listCode);
		List<?> list = jdbcTemplatetp.queryForList(sql, search.toArray());
		for (Object obj : list) {
			Map<String, Object> map = (Map<String, Object>) obj;
			String name = (String) map.get("header_name");
			String code = (String) map.get("name");
			// If two columns share a header label, the one read last replaces the earlier one.
			fieldMap.put(name, code);
		}
		return fieldMap;

	}

	/**
	 * Declared volatile so isIntegration, which reads it without the lock, sees the latest value.
	 */
	private volatile boolean integrationFlag = false;

	/**
	 * True while beginIntegration is running a pass.
	 */
	@Override
	public boolean isIntegration() {
		return integrationFlag;
	}
	
	/**
	 * Always 0; no progress is tracked for this job.
	 */
	@Override
	public int getProgressbar() {
		return 0;
	}
}
