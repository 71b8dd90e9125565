/*
 * Gives company-scoped reads of ChartDefinition: a paged list through findPage, an unpaged list
 * through find, and a paged search through searchPageByHql. All three use the same HQL, whose one
 * parameter is ContextUtils.getCompanyId().
 */
package com.obbelor.chartdesign.chartdefinition.dao;

import com.obbelor.chartdesign.entity.ChartDefinition;
import com.norteksoft.product.orm.Page;
import com.norteksoft.product.orm.hibernate.HibernateDao;
import com.norteksoft.product.util.ContextUtils;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * ChartDefinition的Dao类
 *
 */
@Repository
public class ChartDefinitionDao extends HibernateDao<ChartDefinition, Long> {
 
	/**
	 * 列表查询
	 */
	public Page<ChartDefinition> list(Page<ChartDefinition> page) {
		return findPage(page,"from ChartDefinition t where t.companyId=?", ContextUtils.getCompanyId());
	}
	
	/**
	 * 获取所有图形定义
	 * @return
	 */
	public List<ChartDefinition> getAllChartDefinition() {
		// Returns every matching definition at once with no paging, so the list grows with the
		// company's row count.
		return find("from ChartDefinition t where t.companyId=?", ContextUtils.getCompanyId());
	}
	

	/**
	 * 查询
	 * @param page
	 * @return
	 */
	public Page<ChartDefinition> search(Page<ChartDefinition> page) {
		return searchPageByHql(page,"from ChartDefinition t where t.companyId=?",ContextUtils.getCompanyId());
	}
}
