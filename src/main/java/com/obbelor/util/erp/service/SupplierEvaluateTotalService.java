/*
 * Copies supplier evaluation total rows modified since the last recorded pass from the CL database
 * into the local SupplierEvaluateTotalView entity, then applies pending deletion marks and
 * advances the stored cutoff. run() performs one pass and schedules the next. It reads one source
 * only, checks no company property and does no file handling. The running flag is checked and set
 * under the instance lock.
 */
package com.obbelor.util.erp.service;

import com.obbelor.carmfg.entity.UpdateTimestamp;
import com.obbelor.supplier.baseInfo.dao.SupplierDeleteMarkDao;
import com.obbelor.supplier.entity.SupplierEvaluateTotalView;
import com.obbelor.supplier.entity.SupplierDeleteMark;
import com.obbelor.util.common.CommonUtil;
import com.obbelor.util.common.DateUtil;
import com.obbelor.util.erp.schedule.ScheduleJob;
import com.obbelor.util.exception.AmbFrameException;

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
 * 供应商评价总表-数据集成
 */
@Service
public class SupplierEvaluateTotalService implements IntegrationService,Runnable{
	private Logger  log = Logger.getLogger(getClass());
	@Autowired
	private SupplierDeleteMarkDao supplierDeleteMarkDao;
	/**
	 * CL supplies the rows; TP is read only by getFieldMap.
	 */
	@Resource(name = "cldbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatecl;
	@Resource(name = "tpdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatetp;
	
	@Override
	public void run() {
		//供应商评价总表-数据集成
		try {
			// Errors are logged and swallowed so the rescheduling that follows still runs; the
			// next pass uses the same cutoff, since a failure leaves it unchanged.
			beginIntegration(ScheduleJob.getScheduleCompanyId(), ScheduleJob.getScheduleUserName());
		} catch (Exception e) {
			log.error("自动更新供应商评价汇总表集成数据失败!",e);
		}
		
		//计算下次执行时间
		ScheduleJob.addSchedule(this, ScheduleJob.getSupplierImproveScheduleDate().getTime()-System.currentTimeMillis(),TimeUnit.MILLISECONDS);
	}
	@Override
	public void beginIntegration(Long companyId, String userLoginName) {
		// Check and set happen under the lock, so of two concurrent callers only one proceeds and
		// the other returns without error. The lock is released before the long-running work.
		synchronized(this)
		{
			if(integrationFlag)
			{
				return;
			}
			// 进行根据时间对数据的集成
			integrationFlag = true;
		}
		Session session = null;
		Transaction transaction = null;
		System.out.println("begin:SupplierEvaluateTotalService");
		try {
			String tableName="supplierEvaluate";//表名
			session = supplierDeleteMarkDao.getSessionFactory().openSession();
			Query query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
			query.setParameter(0,tableName);
			List<UpdateTimestamp> updateStamp = query.list();
			
			Date updateTime = null;
			Date saveDate = null;
			// Captured before CL is read and stored as the next cutoff, so rows changed during the
			// pass are read again next time.
			Date nowDate = new Date();
			if(!updateStamp.isEmpty())
			{//获取更新时间
				updateTime = updateStamp.get(0).getUpdateTime();
				saveDate = updateTime;
			}else
			{//未更新过取一个默认时间
				// Cutoff used when no "supplierEvaluate" timestamp row exists yet.
				updateTime = DateUtil.parseDate("2018-8-25");
				saveDate = updateTime;
			}
			List<Object> search = new ArrayList<Object>();
			String sql ="SELECT * FROM SUPPLIER_EVALUATE_TOTAL_VIEW  v where  v.MODIFIED_TIME >? order by  v.MODIFIED_TIME asc";
			// The field map's entry with header "id" is dropped; the source ID is kept in
			// sourceId.
			search.add(saveDate);
			//获取关联list
			Map<String,String> fieldMap =getFieldMap("SUPPLIER_EVALUATE_TOTAL_VIEW_ALL");
			//删除id字段
			fieldMap.remove("id");
			//CL数据源
			List<?> listSql = jdbcTemplatecl.queryForList(sql,search.toArray());
			for(Object obj:listSql) {
				Map<String, Object> map = (Map<String, Object>)obj; 
				Long reportid =  Long.valueOf(map.get("ID").toString());
				SupplierEvaluateTotalView report = null;
				String existHql ="from SupplierEvaluateTotalView s where s.sourceId=? and s.sourceUnit=? ";
				List<SupplierEvaluateTotalView> list =session.createQuery(existHql).setParameter(0, reportid).setParameter(1, "CL").list();
				// Audit fields and company ids are set only for new records, unless the field map
				// overwrites them.
				if(list.isEmpty()) {
					report = new SupplierEvaluateTotalView();
					report.setCreatedTime(new Date());
					report.setCreator(userLoginName);
					report.setSubCompanyId(companyId);
					report.setCompanyId(companyId);
					report.setModifiedTime(new Date());
					report.setModifier(userLoginName);
				}else
				{
					report=list.get(0);
				}
				// Every mapped property is copied raw, null source values included; each source
				// column is CommonUtil.underscoreName of the property name.
				for(String key:fieldMap.values()) {
					CommonUtil.setProperty(report, key, map.get(CommonUtil.underscoreName(key)));
				}
				report.setSourceId(reportid);
				report.setSourceUnit("CL");
				transaction = session.beginTransaction();
				// save serves new and existing records alike; an existing one was loaded in this
				// session, so its changes are written when the transaction commits.
				session.save(report);
				transaction.commit();
				session.flush();
				session.clear();
			}
			//删除更新
			String delHql="from SupplierDeleteMark s  where s.sourceTable='SupplierEvaluateTotalView' ";
			List<SupplierDeleteMark> dellist =session.createQuery(delHql).list();
			for(SupplierDeleteMark delreport:dellist) {
				transaction = session.beginTransaction();
				// Removes every record matching the mark's sourceId and sourceUnit, then the mark
				// itself, in one transaction.
				String delsql =new StringBuilder(" delete from ").append(delreport.getSourceTable()).append(" v where v.sourceId=? and v.sourceUnit=? ").toString();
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
			// The next cutoff is the pass start time.
			updateTimestamp.setUpdateTime(nowDate);
			
			transaction = session.beginTransaction();
			session.save(updateTimestamp);
			transaction.commit();
			session.flush();
			session.clear();
		} catch (Exception e) {
			e.printStackTrace();
			// The flag is cleared here and in finally, and only the failing step's transaction is
			// rolled back.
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
	
	//获取表格关联字段
	public Map<String,String> getFieldMap(String listCode){
		//字段集合
		Map<String,String> fieldMap = new HashMap<String,String>();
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
