/*
 * Loads the Spring context from applicationContext.xml and schedules nine services as one-shot
 * Runnable tasks, each at the next occurrence of an HH:mm time read through PropUtils. Each getter
 * passes its own key to nextDate, schedule turns that date into a millisecond delay, and
 * addSchedule logs the run time and hands the task to a shared executor. Because each call
 * schedules a single run, a task runs again only if addSchedule is called again. The executor has
 * one thread, so tasks run one at a time and a long run delays any task due during it.
 */
package com.obbelor.util.erp.schedule;

import com.obbelor.util.erp.service.SupplierAbnormalTotalService;
import com.obbelor.util.erp.service.SupplierAdmitTotalService;
import com.obbelor.util.erp.service.SupplierAuditTotalService;
import com.obbelor.util.erp.service.SupplierChangeTotalService;
import com.obbelor.util.erp.service.SupplierEvaluateTotalService;
import com.obbelor.util.erp.service.SupplierFileService;
import com.obbelor.util.erp.service.SupplierImproveTotalService;
import com.obbelor.util.erp.service.SupplierIntegrationService;
import com.obbelor.util.erp.service.SupplierTotalService;
import com.norteksoft.product.util.PropUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 集成定时任务: 启动程序并安排九个集成服务, 每个服务执行后自行安排下次执行
 */
public class ScheduleJob {
	private static Logger log = Logger.getLogger(ScheduleJob.class);
	/**
	 * The single worker thread is created when the class loads. It is not a daemon thread, so the
	 * JVM stays up after main returns while tasks are pending.
	 */
	private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	public static void main(String[] args) {
		ApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		schedule(context.getBean(SupplierIntegrationService.class), getSupplierScheduleDate());
		schedule(context.getBean(SupplierTotalService.class), getSupplierAllScheduleDate());
		schedule(context.getBean(SupplierFileService.class), getSupplierFileScheduleDate());
		// The evaluate and improve services both start at the schedule.supplierImprove.time
		// setting.
		schedule(context.getBean(SupplierEvaluateTotalService.class), getSupplierImproveScheduleDate());
		schedule(context.getBean(SupplierImproveTotalService.class), getSupplierImproveScheduleDate());
		schedule(context.getBean(SupplierChangeTotalService.class), getSupplierChangeScheduleDate());
		schedule(context.getBean(SupplierAbnormalTotalService.class), getSupplierAbnormalScheduleDate());
		schedule(context.getBean(SupplierAuditTotalService.class), getSupplierAuditScheduleDate());
		schedule(context.getBean(SupplierAdmitTotalService.class), getSupplierAdmitScheduleDate());
	}

	private static void schedule(Runnable task, Date date) {
		// A date that has just passed gives a negative delay, which the executor treats as a run
		// right away.
		addSchedule(task, date.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * 在指定时长之后执行一次任务
	 */
	public static void addSchedule(Runnable task, long delay, TimeUnit unit) {
		// The logged time is recomputed from the delay, so it matches the scheduled run only to
		// within a few milliseconds.
		log.info(task.getClass().getSimpleName() + " 下次执行时间: " + new Date(System.currentTimeMillis() + unit.toMillis(delay)));
		executor.schedule(task, delay, unit);
	}

	public static Long getScheduleCompanyId() {
		// Long.valueOf throws NumberFormatException if the setting is not a whole number.
		return Long.valueOf(PropUtils.getProp("schedule.companyId"));
	}

	public static String getScheduleUserName() {
		return PropUtils.getProp("schedule.userName");
	}

	public static Date getSupplierScheduleDate() {
		return nextDate("schedule.supplier.time");
	}

	public static Date getSupplierAllScheduleDate() {
		return nextDate("schedule.supplierAll.time");
	}

	public static Date getSupplierFileScheduleDate() {
		return nextDate("schedule.supplierFile.time");
	}

	public static Date getSupplierImproveScheduleDate() {
		return nextDate("schedule.supplierImprove.time");
	}

	public static Date getSupplierChangeScheduleDate() {
		return nextDate("schedule.supplierChange.time");
	}

	public static Date getSupplierAbnormalScheduleDate() {
		return nextDate("schedule.supplierAbnormal.time");
	}

	public static Date getSupplierAuditScheduleDate() {
		return nextDate("schedule.supplierAudit.time");
	}

	public static Date getSupplierAdmitScheduleDate() {
		return nextDate("schedule.supplierAdmit.time");
	}

	/**
	 * 设置中时刻(HH:mm)的下一次到来: 今天未到则今天, 否则明天
	 */
	private static Date nextDate(String key) {
		// The setting must contain a colon, as in 08:30. A value without one leaves time[1]
		// missing and throws ArrayIndexOutOfBoundsException.
		String[] time = PropUtils.getProp(key).split(":");
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0].trim()));
		next.set(Calendar.MINUTE, Integer.parseInt(time[1].trim()));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// With 08:30 and the time now 09:00, today's 08:30 is not after now, so one day is added.
		// A time exactly equal to now also moves to tomorrow.
		if (!next.getTime().after(new Date())) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		return next.getTime();
	}
}
