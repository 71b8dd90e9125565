package com.obbelor.supplier.baseInfo.dao;

import com.obbelor.supplier.entity.SupplierDeleteMark;
import com.norteksoft.product.orm.hibernate.HibernateDao;

import org.springframework.stereotype.Repository;

/**
 * SupplierDeleteMark的Dao类
 *
 */
@Repository
public class SupplierDeleteMarkDao extends HibernateDao<SupplierDeleteMark, Long> {
}
