/*
 * Entity that adds three string file fields (before, after and report) to the shared supplier
 * fields; none of them is checked or derived.
 */
package com.obbelor.supplier.entity;

import javax.persistence.Entity;

/**
 * 供应商变更汇总
 */
@Entity
public class SupplierChange extends SupplierBaseEntity {
	private String beforeFile;
	private String afterFile;
	private String reportFile;

	public String getBeforeFile() {
		return beforeFile;
	}

	public void setBeforeFile(String beforeFile) {
		this.beforeFile = beforeFile;
	}

	public String getAfterFile() {
		return afterFile;
	}

	public void setAfterFile(String afterFile) {
		this.afterFile = afterFile;
	}

	public String getReportFile() {
		return reportFile;
	}

	public void setReportFile(String reportFile) {
		this.reportFile = reportFile;
	}
}
