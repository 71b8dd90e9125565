/*
 * Reads ChartDatasource rows for the current company, either as a page, as a full list, or as a
 * page filtered by a name fragment. Each query binds ContextUtils.getCompanyId(), so only rows
 * with that companyId are returned.
 */
package com.obbelor.chartdesign.baseinfo.datasource.dao;

import com.obbelor.chartdesign.entity.ChartDatasource;
import com.norteksoft.product.orm.Page;
import com.norteksoft.product.orm.hibernate.HibernateDao;
import com.norteksoft.product.util.ContextUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * ChartDatasource的Dao类
 *
 */
@Repository
public class ChartDatasourceDao extends HibernateDao<ChartDatasource, Long> {
 
	/**
	 * 列表查询
	 */
	public Page<ChartDatasource> list(Page<ChartDatasource> page) {
		return findPage(page,"from ChartDatasource t where t.companyId=?", ContextUtils.getCompanyId());
	}
	
	/**
	 * 获取所有数据源
	 * @return
	 */
	public List<ChartDatasource> getAllGoalDatasource() {
		return find("from ChartDatasource t where t.companyId=?", ContextUtils.getCompanyId());
	}
	

	/**
	 * 数据源名称模糊查询
	 * @param page
	 * @return
	 */
	public Page<ChartDatasource> search(Page<ChartDatasource> page,String name) {
		// StringUtils.isEmpty is true for both null and "", so either one drops the name
		// condition; a blank such as " " still filters.
		if(StringUtils.isEmpty(name)){
			return searchPageByHql(page,"from ChartDatasource t where t.companyId=?",ContextUtils.getCompanyId());
		}
		// Placeholders bind in array order, with the name pattern first; "abc" becomes "%abc%" and
		// matches any name containing abc, while % or _ inside the name act as LIKE wildcards.
		return searchPageByHql(page,"from ChartDatasource t where t.name like ? and t.companyId=?",new Object[]{"%"+name+"%", ContextUtils.getCompanyId()});
	}
}
