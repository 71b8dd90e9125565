/*
 * Entity with the same two string file fields as ExceptionContact, on top of the shared supplier
 * record fields, kept in its own table.
 */
package com.obbelor.supplier.entity;

import javax.persistence.Entity;

/**
 * 供应商异常改进汇总
 */
@Entity
public class ExceptionImprove extends SupplierBaseEntity {
	private String descFile;
	private String supplierFile;

	public String getDescFile() {
		return descFile;
	}

	public void setDescFile(String descFile) {
		this.descFile = descFile;
	}

	public String getSupplierFile() {
		return supplierFile;
	}

	public void setSupplierFile(String supplierFile) {
		this.supplierFile = supplierFile;
	}
}
