/*
 * Gives company-scoped reads of ChartListView: paged via findPage, unpaged via find, and paged via
 * searchPageByHql. Each query filters on ContextUtils.getCompanyId() as its single bound
 * parameter.
 */
package com.obbelor.chartdesign.listview.dao;

import com.obbelor.chartdesign.entity.ChartListView;
import com.norteksoft.product.orm.Page;
import com.norteksoft.product.orm.hibernate.HibernateDao;
import com.norteksoft.product.util.ContextUtils;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * ChartListView的Dao类
 *
 */
@Repository
public class ChartListViewDao extends HibernateDao<ChartListView, Long> {
 
	/**
	 * 列表查询
	 */
	public Page<ChartListView> list(Page<ChartListView> page) {
		return findPage(page,"from ChartListView t where t.companyId=?", ContextUtils.getCompanyId());
	}
	
	/**
	 * 获取所有列表视图
	 * @return
	 */
	public List<ChartListView> getAllChartListView() {
		// Loads all of the company's list views in one unpaged query.
		return find("from ChartListView t where t.companyId=?", ContextUtils.getCompanyId());
	}
	

	/**
	 * 搜索查询
	 * @param page
	 * @return
	 */
	public Page<ChartListView> search(Page<ChartListView> page) {
		return searchPageByHql(page,"from ChartListView t where t.companyId=? ",ContextUtils.getCompanyId());
	}
}
