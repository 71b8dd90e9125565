/*
 * Copies supplier rows from five source databases into SupplierAll through one Hibernate session,
 * then applies pending delete marks and stores the sync time. Each source is queried only for rows
 * modified after the time saved in UpdateTimestamp at the end of the previous successful run.
 * run() is the scheduled entry: it calls beginIntegration and then books its own next execution
 * through ScheduleJob. getFieldMap supplies the property names to copy, read from list-view
 * metadata in the TP database. The volatile integrationFlag is shared by run, beginIntegration and
 * isIntegration to report that a sync is in progress.
 */
package com.obbelor.util.erp.service;

import com.obbelor.carmfg.entity.UpdateTimestamp;
import com.obbelor.supplier.baseInfo.dao.SupplierDeleteMarkDao;
import com.obbelor.supplier.entity.SupplierAll;
import com.obbelor.supplier.entity.SupplierDeleteMark;
import com.obbelor.util.common.CommonUtil;
import com.obbelor.util.common.DateUtil;
import com.obbelor.util.erp.schedule.ScheduleJob;
import com.obbelor.util.exception.AmbFrameException;
import com.obbelor.util.useFile.service.IntegrationManager;
import com.obbelor.util.useFile.service.UseFileManager;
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
 * Implements Runnable so that the instance itself can be handed to ScheduleJob.addSchedule.
 */
@Service
public class SupplierTotalService implements IntegrationService,Runnable {
	private Logger log=Logger.getLogger(this.getClass());
	@Autowired
    private SupplierDeleteMarkDao supplierDeleteMarkDao;
	@Autowired
	private IntegrationManager integrationManager;
	@Autowired
	private UseFileManager useFileManager;
	/**
	 * Five templates, one per source database, chosen by bean name. Each is queried with the same
	 * SQL, and jdbcTemplatetp also serves the metadata query in getFieldMap.
	 */
	@Resource(name = "cldbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatecl;
	@Resource(name = "lcmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatelcm;
	@Resource(name = "ccmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplateccm;
	@Resource(name = "fpmdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatefpm;
	@Resource(name = "tpdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatetp;
	@Override
	public void run() {
		try {			
			// The company id and user name come from ScheduleJob's static accessors, not from a
			// caller.
			beginIntegration(ScheduleJob.getScheduleCompanyId(),ScheduleJob.getScheduleUserName());
        }catch(Exception e) {
            // The exception is caught so that the rescheduling below is still reached after a
            // failed sync.
            log.error("自动更新供应商档案集成数据失败!",e);
        }
		// Rescheduled after every attempt, with a delay of the next supplier schedule date minus
		// the current time in milliseconds.
		ScheduleJob.addSchedule(this, ScheduleJob.getSupplierAllScheduleDate().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public void beginIntegration(Long companyId, String userLoginName) {
		
		String companyName=PropUtils.getProp("companyName");
		// The sync runs only when the companyName property is "TP" and integrationFlag is not
		// already set. Otherwise the method returns without doing anything.
		if(!this.integrationFlag&&companyName.equals("TP")){
		this.integrationFlag = true;
		Session session = null;
		Transaction transaction = null;	
		System.out.println("begin:SupplierTotalService");
		try{
			// Key of the UpdateTimestamp row that stores this sync's progress mark.
			String tableName = "supplierAll";
			//获取连接
			session = this.supplierDeleteMarkDao.getSessionFactory().openSession();
			//时间戳
			Query query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
			query.setParameter(0,tableName);
			List<UpdateTimestamp> updateStamp = query.list();
			Date updateTime = null;
			Date saveDate = null;
			// Captured before any source is read and saved as the new mark at the end. Rows
			// modified while the run is in progress are therefore newer than the mark and get
			// picked up next time.
			Date nowDate = new Date();
			// Only the first matching timestamp row is used. With no row, a fixed start date is
			// used, so the first run pulls every row modified after it.
			if(!updateStamp.isEmpty()) {
				updateTime = updateStamp.get(0).getUpdateTime();
				saveDate = updateTime;
			} else {
				//默认开始的时间
				updateTime = DateUtil.parseDate("2015-1-1");
				saveDate = updateTime;
			}
			List<Object> search = new ArrayList<Object>();
			// The strict ">" skips rows whose time equals the saved mark. Ascending order
			// processes older changes first.
			String messagesql="SELECT * FROM SUPPLIER_SUPPLIER  v where  v.MODIFIED_TIME >? order by  v.MODIFIED_TIME asc";
			search.add(saveDate);	
			Map<String,String> fieldMapAll=getFieldMap("SUPPLIER_SUPPLIER_ALL");
			// Drops the column whose header name is "id", so the copy loop never writes that field
			// onto the entity.
			fieldMapAll.remove("id");
			//获取数据
			List<?> listTP = this.jdbcTemplatetp.queryForList(messagesql,search.toArray());
		    for(Object obj : listTP) {
		    	Map<String, Object> map = (Map<String, Object>)obj;
		    		// The source ID column becomes sourceId. A value that isn't numeric throws and
		    		// aborts the whole run.
		    		Long messageId = Long.valueOf(map.get("ID").toString());
		    		//判断供应商是否已存在
		    		SupplierAll report  = null;
		    		String existHql = "from SupplierAll s where s.sourceId=? and s.sourceUnit=? ";
					// Existing rows are matched on sourceId together with sourceUnit, so equal IDs
					// from different sources stay separate rows.
					List<SupplierAll> list = session.createQuery(existHql).setParameter(0, messageId).setParameter(1, "TP").list();
					// Only new rows get company, modified time and modifier set here. Existing
					// rows keep their own values.
					if(list.isEmpty()){
					 report = new SupplierAll();
					 report.setSubCompanyId(companyId);
					 report.setCompanyId(companyId);
					 report.setModifiedTime(new Date());
					 report.setModifier(userLoginName);
					}else {
						report = list.get(0);
					}
					for(String key:fieldMapAll.values()){
		    			// Each property is read from the column named by underscoreName(property).
		    			// Spring's queryForList maps match keys case-insensitively, and a column
		    			// absent from the row sets null.
		    			CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
		    		  }
					// Set after the copy so that no mapped column can overwrite the source
					// identity.
					report.setSourceId(messageId);
		    		report.setSourceUnit("TP");
		    		// Each row commits in its own transaction, so rows committed before a failure
		    		// stay saved. Clearing detaches them, which keeps the session small and makes
		    		// the next lookup hit the database.
		    		transaction = session.beginTransaction();
		    		session.save(report);
		    		transaction.commit();
		       	    session.flush();
	       		    session.clear();
		    	  }
		    //获取数据
			List<?> listCL = this.jdbcTemplatecl.queryForList(messagesql,search.toArray());
		    for(Object obj : listCL) {
		    	Map<String, Object> map = (Map<String, Object>)obj;
		    		Long messageId = Long.valueOf(map.get("ID").toString());
		    		//判断供应商是否已存在
		    		SupplierAll report  = null;
		    		String existHql = "from SupplierAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAll> list = session.createQuery(existHql).setParameter(0, messageId).setParameter(1, "CL").list();
					if(list.isEmpty()){
					 report = new SupplierAll();
					 report.setSubCompanyId(companyId);
					 report.setCompanyId(companyId);
					 report.setModifiedTime(new Date());
					 report.setModifier(userLoginName);
					}else {
						report = list.get(0);
					}
					for(String key:fieldMapAll.values()){
		    			CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
		    		  }
					report.setSourceId(messageId);
		    		report.setSourceUnit("CL");
		    		transaction = session.beginTransaction();
		    		session.save(report);
		    		transaction.commit();
		       	    session.flush();
	       		    session.clear();
		    	  }
		  //获取数据
			List<?> listLCM = this.jdbcTemplatelcm.queryForList(messagesql,search.toArray());
		    for(Object obj : listLCM) {
		    	Map<String, Object> map = (Map<String, Object>)obj;
		    		Long messageId = Long.valueOf(map.get("ID").toString());
		    		//判断供应商是否已存在
		    		SupplierAll report  = null;
		    		String existHql = "from SupplierAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAll> list = session.createQuery(existHql).setParameter(0, messageId).setParameter(1, "LCM").list();
					if(list.isEmpty()){
					 report = new SupplierAll();
					 report.setSubCompanyId(companyId);
					 report.setCompanyId(companyId);
					 report.setModifiedTime(new Date());
					 report.setModifier(userLoginName);
					}else {
						report = list.get(0);
					}
					for(String key:fieldMapAll.values()){
		    			CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
		    		  }
					report.setSourceId(messageId);
		    		report.setSourceUnit("LCM");
		    		transaction = session.beginTransaction();
		    		session.save(report);
		    		transaction.commit();
		       	    session.flush();
	       		    session.clear();
		    	  }
		  //获取数据
			List<?> listFPM = this.jdbcTemplatefpm.queryForList(messagesql,search.toArray());
		    for(Object obj : listFPM) {
		    	Map<String, Object> map = (Map<String, Object>)obj;
		    		Long messageId = Long.valueOf(map.get("ID").toString());
		    		//判断供应商是否已存在
		    		SupplierAll report  = null;
		    		String existHql = "from SupplierAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAll> list = session.createQuery(existHql).setParameter(0, messageId).setParameter(1, "FPM").list();
					if(list.isEmpty()){
					 report = new SupplierAll();
					 report.setSubCompanyId(companyId);
					 report.setCompanyId(companyId);
					 report.setModifiedTime(new Date());
					 report.setModifier(userLoginName);
					}else {
						report = list.get(0);
					}
					for(String key:fieldMapAll.values()){
		    			CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
		    		  }
					report.setSourceId(messageId);
		    		report.setSourceUnit("FPM");
		    		transaction = session.beginTransaction();
		    		session.save(report);
		    		transaction.commit();
		       	    session.flush();
	       		    session.clear();
		    	  }
		 //获取数据
			List<?> listCCM = this.jdbcTemplateccm.queryForList(messagesql,search.toArray());
		    for(Object obj : listCCM) {
		    	Map<String, Object> map = (Map<String, Object>)obj;
		    		Long messageId = Long.valueOf(map.get("ID").toString());
		    		//判断供应商是否已存在
		    		SupplierAll report  = null;
		    		String existHql = "from SupplierAll s where s.sourceId=? and s.sourceUnit=? ";
					List<SupplierAll> list = session.createQuery(existHql).setParameter(0, messageId).setParameter(1, "CCM").list();
					if(list.isEmpty()){
					 report = new SupplierAll();
					 report.setSubCompanyId(companyId);
					 report.setCompanyId(companyId);
					 report.setModifiedTime(new Date());
					 report.setModifier(userLoginName);
					}else {
						report = list.get(0);
					}
					for(String key:fieldMapAll.values()){
		    			CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
		    		  }
					report.setSourceId(messageId);
		    		report.setSourceUnit("CCM");
		    		transaction = session.beginTransaction();
		    		session.save(report);
		    		transaction.commit();
		       	    session.flush();
	       		    session.clear();
		    	  }
			//同步erp报表删除标记
			String delHql = "from SupplierDeleteMark s where s.sourceTable='SupplierAll' ";
	        List<SupplierDeleteMark> dellist = session.createQuery(delHql).list();
	        for(SupplierDeleteMark delreport : dellist){
			    transaction = session.beginTransaction();
				String delsql = " delete from SupplierAll v where v.sourceId=? and v.sourceUnit=? ";
				// The bulk delete and the removal of the mark share one transaction, so a mark is
				// consumed only when its delete commits. A pair that matches no rows still
				// consumes the mark.
				session.createQuery(delsql).setParameter(0, delreport.getSourceId()).setParameter(1, delreport.getSourceUnit()).executeUpdate();
			    session.delete(delreport);
			    transaction.commit();
	            session.flush();
		        session.clear();
	        }
	        //更新时间戳
	       
	        query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
		    query.setParameter(0,tableName);
		    updateStamp = query.list();
			UpdateTimestamp updateTimestamp=null;
		          	// With no row yet, a new one is created for this table key and company.
		          	// Otherwise the first row is updated.
		          	if(updateStamp.isEmpty() ){
		          		updateTimestamp = new UpdateTimestamp();
		          		updateTimestamp.setTableName(tableName);
		          		updateTimestamp.setCompanyId(companyId);
		          	}else {
		          		updateTimestamp = updateStamp.get(0);
		          	}
		        	updateTimestamp.setLastModifier(userLoginName);
		        	updateTimestamp.setLastModifiedTime(new Date());
		        	// Stores the start-of-run time, not the finish time (see nowDate).
		        	updateTimestamp.setUpdateTime(nowDate);
		        	transaction = session.beginTransaction();
		 		    session.save(updateTimestamp);
	     		    transaction.commit();
		       	    session.flush();
	       		    session.clear();
		
			
	}catch(Exception e){
		e.printStackTrace();
		this.integrationFlag = false;
		// Only the transaction open at the moment of failure is rolled back. Earlier per-row
		// commits remain.
		if(transaction!=null && transaction.isActive()){
			transaction.rollback();
		}
		throw new AmbFrameException("获取供应商汇报资料数据失败!",e);
	}finally {
		// Cleared on every exit path so that a failed run doesn't block later ones.
		this.integrationFlag = false;
		if(session!=null){
			session.close();
		}
	}
	}
	}
	//获取视图列的友好名到字段名到映射
	public Map<String,String> getFieldMap(String listCode){
		Map<String,String> fieldMap=new HashMap<String,String>();
		String sql="SELECT m.header_name as header_name,t.name as name FROM  MMS_LIST_VIEW l , MMS_LIST_COLUMN m,MMS_TABLE_COLUMN t  where l.code=? and m.FK_LIST_VIEW_ID=l.ID and m.FK_TABLE_COLUMN_ID=t.id ";
        List<Object> search = new ArrayList<Object>();
        search.add(listCode);
		List<?> list = this.jdbcTemplatetp.queryForList(sql,search.toArray());
		 for(Object obj : list) {
		    	Map<String, Object> map = (Map<String, Object>)obj;
		    	String name=(String) map.get("header_name");
		    	String code=(String) map.get("name");
		    	//存入字段映射集合
		    	fieldMap.put(name, code);
		    	
		    }
		return fieldMap;
	}

	/**
	 * Set and cleared only inside beginIntegration and read by isIntegration. Volatile, so a
	 * reader on another thread sees the latest value.
	 */
	private volatile boolean integrationFlag = false;

	@Override
	public boolean isIntegration() {
		return this.integrationFlag;
	}

	@Override
	public int getProgressbar() {
		// No progress is tracked, so this always returns 0.
		return 0;
	}


}
