/*
 * Binds values by position from 0; findPage prefixes "select count(*) " to the HQL, so queries
 * passed must start at their from clause.
 */
package com.norteksoft.product.orm.hibernate;

import com.norteksoft.product.orm.Page;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the platform's generic Hibernate DAO: runs HQL with positional ? values on the
 * Spring-managed session.
 */
@Transactional
public abstract class HibernateDao<T, PK extends Serializable> {
	@Autowired
	private SessionFactory sessionFactory;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	protected Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	protected Query createQuery(String hql, Object... values) {
		Query query = getSession().createQuery(hql);
		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query;
	}

	@SuppressWarnings("unchecked")
	public <X> List<X> find(String hql, Object... values) {
		return createQuery(hql, values).list();
	}

	@SuppressWarnings("unchecked")
	public Page<T> findPage(Page<T> page, String hql, Object... values) {
		Long count = (Long) createQuery("select count(*) " + hql, values).uniqueResult();
		page.setTotalCount(count);
		page.setResult(createQuery(hql, values).setFirstResult((page.getPageNo() - 1) * page.getPageSize())
				.setMaxResults(page.getPageSize()).list());
		return page;
	}

	public Page<T> searchPageByHql(Page<T> page, String hql, Object... values) {
		return findPage(page, hql, values);
	}
}
