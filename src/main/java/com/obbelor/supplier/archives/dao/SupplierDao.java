package com.obbelor.supplier.archives.dao;

import com.obbelor.supplier.entity.Supplier;
import com.norteksoft.product.orm.hibernate.HibernateDao;

import org.springframework.stereotype.Repository;

/**
 * Supplier的Dao类
 *
 */
@Repository
public class SupplierDao extends HibernateDao<Supplier, Long> {
}
