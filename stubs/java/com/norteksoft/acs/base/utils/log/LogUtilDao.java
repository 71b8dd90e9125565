package com.norteksoft.acs.base.utils.log;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the platform's log service: writes a debug entry to the application log.
 */
@Repository
public class LogUtilDao {
	private Logger log = Logger.getLogger(getClass());

	public void debugLog(String operationTypeName, String operationContent, Long companyId) {
		log.debug("[" + companyId + "] " + operationTypeName + ": " + operationContent);
	}
}
