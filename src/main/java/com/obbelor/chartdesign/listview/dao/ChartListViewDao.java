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
		// No companyId condition here, so list views of every company are returned. Only search
		// limits rows to the current company.
		return findPage(page,"from ChartListView t");
	}
	
	/**
	 * 获取所有列表视图
	 * @return
	 */
	public List<ChartListView> getAllChartListView() {
		// Loads all rows of every company unpaged.
		return find("from ChartListView t");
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
