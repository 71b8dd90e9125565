/*
 * Reads ChartDatabaseSetting rows for one company through the inherited HibernateDao helpers.
 * Every query here binds ContextUtils.getCompanyId() to its single positional parameter, so only
 * rows whose companyId equals that value come back.
 */
package com.obbelor.chartdesign.baseinfo.database.dao;

import com.obbelor.chartdesign.entity.ChartDatabaseSetting;
import com.norteksoft.product.orm.Page;
import com.norteksoft.product.orm.hibernate.HibernateDao;
import com.norteksoft.product.util.ContextUtils;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * ChartDatabaseSetting的Dao类
 *
 */
@Repository
public class ChartDatabaseSettingDao extends HibernateDao<ChartDatabaseSetting, Long> {
 
	/**
	 * 列表查询
	 */
	public Page<ChartDatabaseSetting> list(Page<ChartDatabaseSetting> page) {
		// Fills the caller's page object via findPage, using the same company filter as the
		// unpaged query below.
		return findPage(page,"from ChartDatabaseSetting t where t.companyId=?", ContextUtils.getCompanyId());
	}
	
	/**
	 * 获取所有数据库设置
	 * @return
	 */
	public List<ChartDatabaseSetting> getAllDatabaseSetting() {
		return find("from ChartDatabaseSetting t where t.companyId=?", ContextUtils.getCompanyId());
	}
	

	/**
	 * 搜索查询
	 * @param page
	 * @return
	 */
	public Page<ChartDatabaseSetting> search(Page<ChartDatabaseSetting> page) {
		// Uses the same HQL as list, but routes it through searchPageByHql.
		return searchPageByHql(page,"from ChartDatabaseSetting t where t.companyId=?", ContextUtils.getCompanyId());
	}
}
