/*
 * Hibernate repository for UpdateTimestamp records; search fills the given page with every record
 * through an unfiltered, unordered HQL query, using the paging inherited from HibernateDao.
 */
package com.obbelor.util.erp.dao;

import com.obbelor.carmfg.entity.UpdateTimestamp;
import com.norteksoft.product.orm.Page;
import com.norteksoft.product.orm.hibernate.HibernateDao;

import org.springframework.stereotype.Repository;

/**
 * 更新时间戳访问处理类
 * 
 */
@Repository
public class UpdateTimestampDao extends HibernateDao<UpdateTimestamp, Long> {

	/**
	 * 查询模块
	 * 
	 * @param page
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Page<UpdateTimestamp> search(Page<UpdateTimestamp> page) {
		return searchPageByHql(page, "from UpdateTimestamp d ");
	}
}
