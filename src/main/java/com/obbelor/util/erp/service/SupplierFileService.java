/*
 * Copies supplier report-file records from four source databases into the local SupplierFile
 * table. It then deletes records that carry a delete mark and moves a stored sync timestamp
 * forward. run() performs one pass with the scheduler's company and user, logs any failure and
 * queues itself for the next scheduled time. beginIntegration reads the last UpdateTimestamp for
 * "supplierFile" and fetches rows modified after it from each source in turn, matching local rows
 * by sourceId plus sourceUnit. Each row commits in its own transaction, so a failure midway keeps
 * earlier rows saved while the timestamp stays where it was.
 */
package com.obbelor.util.erp.service;

import com.obbelor.carmfg.entity.UpdateTimestamp;
import com.obbelor.supplier.baseInfo.dao.SupplierDeleteMarkDao;
import com.obbelor.supplier.entity.SupplierDeleteMark;
import com.obbelor.supplier.entity.SupplierFile;
import com.obbelor.util.common.DateUtil;
import com.obbelor.util.erp.schedule.ScheduleJob;
import com.obbelor.util.exception.AmbFrameException;
import com.obbelor.util.useFile.service.IntegrationManager;
import com.obbelor.util.useFile.service.UseFileManager;
import com.norteksoft.product.util.PropUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class SupplierFileService implements IntegrationService,Runnable{
	private Logger log = Logger.getLogger(getClass());
	
	@Autowired
	private SupplierDeleteMarkDao supplierDeleteMarkDao;
	@Autowired
	private IntegrationManager integrationManager;
	
	@Autowired
	private UseFileManager useFileManager;
	
	/**
	 * Four templates, one per source database; the same query runs against each of them in turn.
	 */
	@Resource(name="cldbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatecl;
	
	@Resource(name="lcmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatelcm;
	
	@Resource(name="ccmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplateccm;
	
	@Resource(name="fpmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatefpm;
	
	@Override
	public void run() {
		try {
			// Company id and user name come from ScheduleJob, because a scheduled run has no
			// caller to supply them.
			beginIntegration(ScheduleJob.getScheduleCompanyId(), ScheduleJob.getScheduleUserName());
		} catch (Exception e) {
			log.error("自动更新供应商汇报资料集成数据失败!",e);
		}
		// The delay is the next scheduled time minus now, in milliseconds. It sits after the try,
		// so the job is queued again even when the pass failed.
		ScheduleJob.addSchedule(this, ScheduleJob.getSupplierFileScheduleDate().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}
	@Override
	public void beginIntegration(Long companyId, String userLoginName) {
		 // The property is read before the lock, and a pass goes ahead only when it equals "TP".
		 String companyName = PropUtils.getProp("companyName");
		 // Checking and setting the flag inside one synchronized block stops two callers from both
		 // seeing false and starting overlapping passes.
		 synchronized (this) {
			 if (integrationFlag||!companyName.equals("TP")) return;
			 integrationFlag = true;
		 }
		 // These are declared outside the try so that the catch can roll back and the finally can
		 // close the session.
		 Session session = null;
		 Transaction transaction = null;
		 System.out.println("begin:SupplierFileService");
		 try {
			String tableName = "supplierFile";//更新供应商 供应商汇报资料
			session = supplierDeleteMarkDao.getSessionFactory().openSession();
			Query query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
			query.setParameter(0, tableName);
			List<UpdateTimestamp> updateStamp = query.list();
			Date updateTime = null;
			Date saveDate = null;
			Date nowDate = new Date();
			if(!updateStamp.isEmpty()){
				updateTime = updateStamp.get(0).getUpdateTime();
				saveDate = updateTime;
			}else{//第一次集成
				// When no timestamp row exists yet, this fixed start date decides how far back the
				// first pass reads.
				updateTime = DateUtil.parseDate("2018-9-1");//根据业务需要自己填写时间
				saveDate = updateTime;
			}
			List<Object> search = new ArrayList<Object>();
			// The comparison is strictly greater, so a row whose MODIFIED_TIME equals the saved
			// time is not fetched again.
			String messagesql = "SELECT * FROM SUPPLIER_FILE  v where  v.MODIFIED_TIME >? order by  v.MODIFIED_TIME asc";
			// This one parameter list is reused for all four source queries.
			search.add(saveDate);
			List<?> messageListCL = jdbcTemplatecl.queryForList(messagesql,search.toArray());
			for(Object obj : messageListCL){
				Map<String,Object> map = (Map<String, Object>)obj;
				// Going through toString lets Long.valueOf accept whatever numeric type the driver
				// returns for ID.
				Long messageId = Long.valueOf(map.get("ID").toString());
				SupplierFile report=null;
				String existHql = "from SupplierFile s where s.sourceId=? and s.sourceUnit=? ";
				// The source unit is part of the key, so the same ID coming from two sources maps
				// to two separate local rows.
				List<SupplierFile> list = session.createQuery(existHql).setParameter(0, messageId).setParameter(1, "CL").list();
				Boolean isNew = false;
				if(list.isEmpty()){
					// Company, modifier and modified time are set only when a record is created;
					// an existing record keeps its values.
					report = new SupplierFile();
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);
					isNew=true;
				}else{
					report = list.get(0);
					// The attachments linked earlier are removed before new ones are imported, so
					// an update replaces the attachments rather than adding to them.
					String value = report.getMaterialsFile();
					if(StringUtils.isNotEmpty(value)){
						integrationManager.deleteOldFile(value);
					}
				}
				report.setFileName((String)map.get("FILE_NAME"));
				report.setSupplierName((String)map.get("SUPPLIER_NAME"));
				report.setFileName((String)map.get("FILE_NAME"));
				report.setSupplierCode((String)map.get("SUPPLIER_CODE"));
				report.setCreatedTime((Date)map.get("CREATED_TIME"));
				String files= (String)map.get("MATERIALS_FILE");
				if(files!=null){
					// This returns the attachment-service ids stored in the record. A null
					// MATERIALS_FILE stays null and clears the field.
					files =integrationManager.integrationFile(files, jdbcTemplatecl, session);//重新集成附件,返回附件通用服务的ids
				}
				report.setMaterialsFile(files);
				report.setSourceId(messageId);
				report.setSourceUnit("CL");
				// Each row gets its own transaction, so one failing row does not undo the rows
				// already committed.
				transaction = session.beginTransaction();
				if(isNew){
					session.save(report);
				}else{
					session.update(report);
				}
				transaction.commit();
				// Clearing after each commit keeps the session cache from growing across rows. It
				// also detaches loaded entities, which is why each row is queried again.
				session.flush();
				session.clear();
			}			
			
			// Same steps as the CL block, with "LCM" as the source unit; a change to one block
			// needs the same change in the other three.
			List<?> messageListLCM = jdbcTemplatelcm.queryForList(messagesql,search.toArray());
			for(Object obj : messageListLCM){
				Map<String,Object> map = (Map<String, Object>)obj;
				Long messageId = Long.valueOf(map.get("ID").toString());
				SupplierFile report=null;
				String existHql = "from SupplierFile s where s.sourceId=? and s.sourceUnit=? ";
				List<SupplierFile> list = session.createQuery(existHql).setParameter(0, messageId).setParameter(1, "LCM").list();
				Boolean isNew = false;
				if(list.isEmpty()){
					report = new SupplierFile();
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);
					isNew=true;
				}else{
					report = list.get(0);
					String value = report.getMaterialsFile();
					if(StringUtils.isNotEmpty(value)){
						integrationManager.deleteOldFile(value);
					}
				}
				report.setFileName((String)map.get("FILE_NAME"));
				report.setSupplierName((String)map.get("SUPPLIER_NAME"));
				report.setFileName((String)map.get("FILE_NAME"));
				report.setSupplierCode((String)map.get("SUPPLIER_CODE"));
				report.setCreatedTime((Date)map.get("CREATED_TIME"));
				String files= (String)map.get("MATERIALS_FILE");
				if(files!=null){
					files =integrationManager.integrationFile(files, jdbcTemplatelcm, session);//重新集成附件,返回附件通用服务的ids
				}
				report.setMaterialsFile(files);
				report.setSourceId(messageId);
				report.setSourceUnit("LCM");
				transaction = session.beginTransaction();
				if(isNew){
					session.save(report);
				}else{
					session.update(report);
				}		
				transaction.commit();
				session.flush();
				session.clear();
			}	
			// Same steps again for the "CCM" source.
			List<?> messageListCCM = jdbcTemplateccm.queryForList(messagesql,search.toArray());
			for(Object obj : messageListCCM){
				Map<String,Object> map = (Map<String, Object>)obj;
				Long messageId = Long.valueOf(map.get("ID").toString());
				SupplierFile report=null;
				String existHql = "from SupplierFile s where s.sourceId=? and s.sourceUnit=? ";
				List<SupplierFile> list = session.createQuery(existHql).setParameter(0, messageId).setParameter(1, "CCM").list();
				Boolean isNew = false;
				if(list.isEmpty()){
					report = new SupplierFile();
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);
					isNew=true;
				}else{
					report = list.get(0);
					String value = report.getMaterialsFile();
					if(StringUtils.isNotEmpty(value)){
						integrationManager.deleteOldFile(value);
					}
				}
				report.setFileName((String)map.get("FILE_NAME"));
				report.setSupplierName((String)map.get("SUPPLIER_NAME"));
				report.setFileName((String)map.get("FILE_NAME"));
				report.setSupplierCode((String)map.get("SUPPLIER_CODE"));
				report.setCreatedTime((Date)map.get("CREATED_TIME"));
				String files= (String)map.get("MATERIALS_FILE");
				if(files!=null){
					files =integrationManager.integrationFile(files, jdbcTemplateccm, session);//重新集成附件,返回附件通用服务的ids
				}
				report.setMaterialsFile(files);
				report.setSourceId(messageId);
				report.setSourceUnit("CCM");
				transaction = session.beginTransaction();
				if(isNew){
					session.save(report);
				}else{
					session.update(report);
				}
				transaction.commit();
				session.flush();
				session.clear();
			}		
			// Same steps again for the "FPM" source.
			List<?> messageListFPM = jdbcTemplatefpm.queryForList(messagesql,search.toArray());
			for(Object obj : messageListFPM){
				Map<String,Object> map = (Map<String, Object>)obj;
				Long messageId = Long.valueOf(map.get("ID").toString());
				SupplierFile report=null;
				String existHql = "from SupplierFile s where s.sourceId=? and s.sourceUnit=? ";
				List<SupplierFile> list = session.createQuery(existHql).setParameter(0, messageId).setParameter(1, "FPM").list();
				Boolean isNew = false;
				if(list.isEmpty()){
					report = new SupplierFile();
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);
					isNew=true;
				}else{
					report = list.get(0);
					String value = report.getMaterialsFile();
					if(StringUtils.isNotEmpty(value)){
						integrationManager.deleteOldFile(value);
					}
				}
				report.setFileName((String)map.get("FILE_NAME"));
				report.setSupplierName((String)map.get("SUPPLIER_NAME"));
				report.setFileName((String)map.get("FILE_NAME"));
				report.setSupplierCode((String)map.get("SUPPLIER_CODE"));
				report.setCreatedTime((Date)map.get("CREATED_TIME"));
				String files= (String)map.get("MATERIALS_FILE");
				if(files!=null){
					files =integrationManager.integrationFile(files, jdbcTemplatefpm, session);//重新集成附件,返回附件通用服务的ids
				}
				report.setMaterialsFile(files);
				report.setSourceId(messageId);
				report.setSourceUnit("FPM");
				transaction = session.beginTransaction();
				if(isNew){
					session.save(report);
				}else{
					session.update(report);
				}
				transaction.commit();
				session.flush();
				session.clear();
			}	
			
			// Delete marks run after all imports, so a record that was both updated and marked in
			// the same pass ends up deleted.
			String delHql = "from SupplierDeleteMark s where s.sourceTable='SupplierFile' ";
			List<SupplierDeleteMark> dellist = session.createQuery(delHql).list();
			for(SupplierDeleteMark delreport : dellist){
				// The bulk delete of matching SupplierFile rows and the removal of the mark share
				// one transaction, so either both happen or neither does.
				transaction = session.beginTransaction();
				String delsql = " delete from SupplierFile v where v.sourceId=? and v.sourceUnit=? ";	
				session.createQuery(delsql).setParameter(0, delreport.getSourceId()).setParameter(1,delreport.getSourceUnit()).executeUpdate();
				session.delete(delreport);
				transaction.commit();
				session.flush();
				session.clear();
			}
			// The timestamp is read again because the earlier clear() detached the copy loaded at
			// the start.
			query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
			query.setParameter(0, tableName);
			updateStamp = query.list();
			UpdateTimestamp updateTimestamp = null;
			if(updateStamp.isEmpty()){
				updateTimestamp = new UpdateTimestamp();
				updateTimestamp.setTableName(tableName);
				updateTimestamp.setCompanyId(companyId);
			}else{
				updateTimestamp = updateStamp.get(0);
			}
			updateTimestamp.setLastModifier(userLoginName);
			updateTimestamp.setLastModifiedTime(new Date());
			// This stores nowDate, taken before any source was queried, so rows changed while the
			// pass ran fall after it and are fetched again next time.
			updateTimestamp.setUpdateTime(nowDate);
			transaction = session.beginTransaction();
			session.save(updateTimestamp);
			transaction.commit();
			session.flush();
			session.clear();
		} catch (Exception e) {
			 e.printStackTrace();
			 integrationFlag = false;
        	 // Only the transaction that is still active is rolled back; rows committed before the
        	 // failure remain saved.
        	 if(transaction != null && transaction.isActive())transaction.rollback();
        	 // The wrapped exception reaches run(), which logs it and still reschedules.
        	 throw new AmbFrameException("获取供应商汇报资料数据失败!", e);
		} finally {
			// The flag is cleared on every exit from the try, so the next pass can start.
			integrationFlag = false;
			if(session != null) session.close();
		}
		
	}

	/**
	 * Volatile so that isIntegration, called from other threads, sees the current value.
	 */
	private volatile boolean integrationFlag = false;
	@Override
	public boolean isIntegration() {
		return integrationFlag;
	}
	@Override
	public int getProgressbar() {
		// Progress is not tracked; this always reports 0.
		return 0;
	}

}
