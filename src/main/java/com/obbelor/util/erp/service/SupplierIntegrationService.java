/*
 * Imports supplier records from a view in one database into the local Supplier table, translating
 * coded fields through option groups read from a second database. run() performs a pass and queues
 * itself again, and beginIntegration allows only one pass at a time by using a volatile flag. A
 * pass reads the "supplier" UpdateTimestamp, fetches rows newer than it whose group columns match
 * the current company's mapped group, and creates or updates one Supplier per row, keyed by code.
 * The saved timestamp moves to the newest DATEANDTIME processed, not to the time the pass started.
 */
package com.obbelor.util.erp.service;

import com.obbelor.carmfg.entity.UpdateTimestamp;
import com.obbelor.supplier.archives.dao.SupplierDao;
import com.obbelor.supplier.entity.Supplier;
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

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class SupplierIntegrationService implements IntegrationService,Runnable{
	private Logger log = Logger.getLogger(getClass());
	@Autowired
	private SupplierDao supplierDao;
	
	/**
	 * Source of the supplier view rows.
	 */
	@Resource(name="oadbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Source of the option groups read by getFieldMap.
	 */
	@Resource(name="tpdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatetp;
	
	@Override
	public void run() {
		try {
			beginIntegration(ScheduleJob.getScheduleCompanyId(), ScheduleJob.getScheduleUserName());
		} catch (Exception e) {
			log.error("自动更新供应商信息失败!",e);
		}
		ScheduleJob.addSchedule(this, ScheduleJob.getSupplierScheduleDate().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}
	@Override
	public void beginIntegration(Long companyId, String userLoginName) {
		 synchronized (this) {
			 // Unlike the file service, this pass has no company-name gate.
			 if (integrationFlag) return;
			 integrationFlag = true;
		 }
		 Session session = null;
		 Transaction transaction = null;
		 try {
			String tableName = "supplier";//更新供应商 表名
			session = supplierDao.getSessionFactory().openSession();
			Query query = session.createQuery("from UpdateTimestamp u where u.tableName = ?");
			query.setParameter(0, tableName);
			List<UpdateTimestamp> updateStamp = query.list();
			Date updateTime = null;
			Date saveDate = null;
			if(!updateStamp.isEmpty()){
				updateTime = updateStamp.get(0).getUpdateTime();
				saveDate = updateTime;
			}else{//第一次集成
				updateTime = DateUtil.parseDate("2018-01-10");//根据业务需要自己填写时间
				saveDate = updateTime;
			}
			List<Object> search = new ArrayList<Object>();
			// Each map turns an option value into its option name, for example the row's wllb
			// value into the material-category name that is stored.
			Map<String,String> fieldMapGYSLB = getFieldMap("supplier_integeration_gyslb");//供应商类别
			Map<String,String> fieldMapWLLB = getFieldMap("supplier_integeration_wllb");//物料类别
			Map<String,String> fieldMapSYQ = getFieldMap("supplier_integeration_syq");//所属事业群
			String companyName = PropUtils.getProp("companyName");
			// The configured company name is turned into its group name through the syq option
			// group, and that name becomes the LIKE filter.
			companyName = fieldMapSYQ.get(companyName);
			// sssyq1 and SSSYQ89 are concatenated into one column. DATEANDTIME is text and goes
			// through to_date for the comparison, and rows without gysbm are skipped.
			String sql = "select v.gysmc as gysmc,v.gysbm as gysbm,v.requestid as requestid,v.gsdz as gsdz,v.gyslb as gyslb,v.yxdz as yxdz,v.pzfzr as pzfzr,v.sssyq1||v.SSSYQ89 as sssyq1,"
			+" v.gyscqgx as gyscqgx,v.wlmc as wlmc,v.gkcpclxz as gkcpclxz,v.wllb as wllb,v.cgtxqrcl1 as cgtxqrcl1,v.DATEANDTIME as DATEANDTIME"
			+" from oasys.qis_jtcg42_view_new v  where v.gysbm is not null  and to_date(v.DATEANDTIME,'yyyy-MM-dd hh24:mi:ss') > ? and (v.sssyq1 like ? or v.SSSYQ89 like ? )";
			search.add(saveDate);
			// The same '%name%' pattern goes into both group-column conditions, so a match in
			// either column is enough.
			search.add(new StringBuilder("%").append(companyName).append("%").toString());
			search.add(new StringBuilder("%").append(companyName).append("%").toString());
			List<?> supplierList = jdbcTemplate.queryForList(sql,search.toArray());
			for(Object obj : supplierList){
				Map<String,Object> map = (Map<String, Object>)obj;
				String suppliername = (String)map.get("gysmc");
				String suppliercode = (String)map.get("gysbm");
				String gsdz = (String)map.get("gsdz");
				// gyslb, gyscqgx and wllb may be numbers; a null one stays null.
				String gyslb = ObjectUtils.toString(map.get("gyslb"), null);
				String yxdz = (String)map.get("yxdz");
				String pzfzr = (String)map.get("pzfzr");
				String sssyq = (String)map.get("sssyq1");
				String gyscqgx = ObjectUtils.toString(map.get("gyscqgx"), null);
				String wlmc = (String)map.get("wlmc");
				String wllb = ObjectUtils.toString(map.get("wllb"), null);
				String cgtxqrcl = (String)map.get("cgtxqrcl1");
				String gkcpclxz = (String)map.get("gkcpclxz");
				Supplier supplier = null;
				String existHql = " from Supplier s where  s.code=? ";
				// A code with a hyphen is cut to the part before it, for example "S001-2" becomes
				// "S001", so the variants update one Supplier.
				if(!"".equals(suppliercode.trim())&&suppliercode.trim().indexOf("-")>-1){
					suppliercode = suppliercode.trim().split("-")[0];
				}
				List<?> list = session.createQuery(existHql).setParameter(0, suppliercode.trim()).list();
				if(!list.isEmpty()){
					supplier = (Supplier)list.get(0);
					String materialType = supplier.getMaterialType();
					String state = supplier.getState();
					// A new category is appended only if it is absent, for example "A,B" plus C
					// gives "A,B,C"; an unmapped category adds nothing.
					String[] strs = materialType==null?new String[0]:materialType.split(",");
					boolean flag=fieldMapWLLB.get(wllb)==null;
					for (String str : strs) {
						if(str.equals(fieldMapWLLB.get(wllb))){
							flag =true;
							break;
						}
					}
					if(!flag){
						materialType=materialType==null?fieldMapWLLB.get(wllb):materialType+","+fieldMapWLLB.get(wllb);
						supplier.setMaterialType(materialType);
					}
					// An existing supplier's state changes only while it is still "潜在" and
					// cgtxqrcl is present. Its name, address, email and other fields are never
					// refreshed here.
					if(state.equals("潜在")&&cgtxqrcl!=null){
						//是否合格风险
						if(cgtxqrcl.equals("条件合格")){
							supplier.setState("指定供应商");
						}else if(cgtxqrcl.equals("不合格")){
							supplier.setState("潜在");
						}else{
							supplier.setState("合格");
						}
					}
				}else{
					supplier=new Supplier();
					supplier.setCreatedTime(new Date());
					supplier.setCreator(userLoginName);
					supplier.setSubCompanyId(companyId);
					supplier.setCompanyId(companyId);
					supplier.setCode(suppliercode.trim());
					supplier.setName(suppliername);
					supplier.setModifiedTime(new Date());
					supplier.setSupplyType(fieldMapGYSLB.get(gyslb));//供应商类型
					supplier.setAddress(gsdz);//详细地址
					supplier.setSupplierEmail(yxdz);//供应商邮箱
					supplier.setLinkPhone(pzfzr);//批准负责人
					supplier.setShareGroup(sssyq);//所属事业群
					supplier.setMaterialType(fieldMapWLLB.get(wllb));//物料类别
					supplier.setSupplyMaterial(wlmc);//物料名称
					supplier.setCheckUser(cgtxqrcl);//是否风险合格
					supplier.setControlProductLimit(gkcpclxz);//禁用产品除去说明
					// A new supplier with no cgtxqrcl value starts as "潜在". Otherwise "条件合格" gives
					// "指定供应商", "不合格" gives "潜在" and any other value gives "合格".
					if(cgtxqrcl !=null){
						if(cgtxqrcl.equals("条件合格")){
							supplier.setState("指定供应商");
						}else if(cgtxqrcl.equals("不合格")){
							supplier.setState("潜在");
						}else{
							supplier.setState("合格");
						}
					}else{
						supplier.setState("潜在");
					}					
				}
				// One transaction per row; save also serves existing suppliers because they were
				// loaded in this same session.
				transaction = session.beginTransaction();
				session.save(supplier);
				transaction.commit();
				session.flush();
				session.clear();
				// The rows are unsorted, so the maximum is tracked. For example, a saved time of
				// 10:00 followed by rows at 10:05 and 10:03 leaves saveDate at 10:05.
				Date lastUpdateDate = DateUtil.parseDate(map.get("DATEANDTIME").toString());
				if(lastUpdateDate!=null&&lastUpdateDate.getTime()>saveDate.getTime()){
					saveDate = lastUpdateDate;
				}
			}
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
			// With no rows fetched, saveDate is still the time that was loaded, so the stored
			// point does not move.
			updateTimestamp.setUpdateTime(saveDate);
			transaction = session.beginTransaction();
			session.save(updateTimestamp);
			transaction.commit();
			session.flush();
			session.clear();
		} catch (Exception e) {
			 e.printStackTrace();
			 integrationFlag = false;
        	 // Rows committed before the failure stay saved, but the timestamp is not advanced, so
        	 // the next pass fetches them again.
        	 if(transaction != null && transaction.isActive())transaction.rollback();
        	 throw new AmbFrameException("获取供应商数据失败!", e);
		} finally {
			integrationFlag = false;
			if(session != null) session.close();
		}
	}

	//根据选项组编码获取 选项值->选项名称 的映射
	public Map<String,String> getFieldMap(String listCode){
		Map<String,String> fieldMap = new HashMap<String, String>();
		String sql = "SELECT m.code as code,t.name as name,t.value as value FROM  BS_OPTION_GROUP m , BS_OPTION t where m.code=? and t.FK_OPTION_GROUP_ID=m.id   ";
		List<Object> search = new ArrayList<Object>();
		search.add(listCode);
		List<?> list = jdbcTemplatetp.queryForList(sql,search.toArray());
		for(Object obj:list){
			Map<String,Object> map = (Map<String, Object>)obj;
			String name = (String)map.get("name");
			String value = (String)map.get("value");
			fieldMap.put(value, name);
		}
		return fieldMap;
	}
	
	/**
	 * Volatile so that isIntegration sees changes made by the scheduler thread.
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
