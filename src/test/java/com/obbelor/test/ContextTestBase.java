package com.obbelor.test;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The program's own Spring context (applicationContext.xml), shared by the tests; the local database
 * is an in-memory one (see the surefire settings in pom.xml).
 */
public abstract class ContextTestBase {
	protected static final ApplicationContext context;

	static {
		new File(System.getProperty("common.upload.file.path")).mkdirs();
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
	}

	protected static JdbcTemplate jdbc(String unit) {
		return context.getBean(unit.toLowerCase() + "dbDataJdbcTemplate", JdbcTemplate.class);
	}

	/** rows of the local database */
	protected static List<Map<String, Object>> local(String sql, Object... args) {
		return jdbc("TP").queryForList(sql, args);
	}

	/** forgets a service's watermark, so that its next run starts from its first-run date */
	protected static void resetWatermark(String tableName) {
		jdbc("TP").update("delete from UpdateTimestamp where tableName = ?", tableName);
	}

	protected static long count(String sql, Object... args) {
		return jdbc("TP").queryForObject("select count(*) from " + sql, Long.class, args);
	}

	/** the messages that reach the logger from now on */
	protected static List<String> capture(Logger logger) {
		final List<String> logged = new CopyOnWriteArrayList<String>();
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		return logged;
	}
}
