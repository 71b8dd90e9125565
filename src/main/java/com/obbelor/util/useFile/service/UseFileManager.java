/*
 * Runs HQL and session operations on UseFile inside a transaction that @Transactional opens for
 * each public call, using the session bound to that transaction.
 */
package com.obbelor.util.useFile.service;

import com.obbelor.util.useFile.entity.UseFile;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 附件通用服务
 */
@Service
@Transactional
public class UseFileManager {
	@Autowired
	private SessionFactory sessionFactory;

	private Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * 最大的附件编号, 没有附件时为0
	 */
	public Long selectMax() {
		Long max = (Long) getSession().createQuery("select max(u.id) from UseFile u").uniqueResult();
		return max == null ? 0L : max;
	}

	public boolean isExistUseFile(Long id) {
		return getSession().get(UseFile.class, id) != null;
	}

	public void delete(Long id) {
		// load returns a reference without reading the row first, and delete then removes the row
		// by that id.
		getSession().delete(getSession().load(UseFile.class, id));
	}
}
