/*
 * Gives company-scoped reads of CustomSearch: paged via findPage, unpaged via find, and paged via
 * searchPageByHql. Each query binds ContextUtils.getCompanyId() as its only parameter.
 */
package com.obbelor.chartdesign.customsearch.dao;

import com.obbelor.chartdesign.entity.CustomSearch;
import com.norteksoft.product.orm.Page;
import com.norteksoft.product.orm.hibernate.HibernateDao;
import com.norteksoft.product.util.ContextUtils;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * CustomSearch的Dao类
 *
 */
@Repository
public class CustomSearchDao extends HibernateDao<CustomSearch, Long> {
 
	/**
	 * 列表查询
	 */
	public Page<CustomSearch> list(Page<CustomSearch> page) {
		return findPage(page,"from CustomSearch t where t.companyId=?", ContextUtils.getCompanyId());
	}
	
	/**
	 * 获取所有自定义查询
	 * @return
	 */
	public List<CustomSearch> getAllCustomSearch() {
		return find("from CustomSearch t where t.companyId=?", ContextUtils.getCompanyId());
	}
	

	/**
	 * 搜索查询
	 * @param page
	 * @return
	 */
	public Page<CustomSearch> search(Page<CustomSearch> page) {
		// Takes no criteria of its own; its HQL matches list and differs only in the inherited
		// method it calls.
		return searchPageByHql(page,"from CustomSearch t where t.companyId=?",ContextUtils.getCompanyId());
	}
}
