/*
 * Spring service that passes debug log entries, with an operation type, content and company ID,
 * straight to LogUtilDao; the class-level @Transactional wraps each call in a transaction.
 */
package com.obbelor.util.aop;

import com.norteksoft.acs.base.utils.log.LogUtilDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 记录日志切面处理类
 *
 */
@Service
@Transactional
public class LogAspectManager {

	@Autowired
	private LogUtilDao logUtilDao;
	
	public void debugLog(String operationTypeName, String operationContent, Long company){
		logUtilDao.debugLog(operationTypeName, operationContent,company);
       }
}
