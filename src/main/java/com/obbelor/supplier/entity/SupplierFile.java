/*
 * Entity for a reported file: a file name, a supplier name and code copied as strings, and a
 * materials file string, on top of the shared supplier fields.
 */
package com.obbelor.supplier.entity;

import javax.persistence.Entity;

/**
 * 供应商汇报资料汇总
 */
@Entity
public class SupplierFile extends SupplierBaseEntity {
	private String fileName;
	/**
	 * The supplier name and code are plain strings, not a link to Supplier, so changing a Supplier
	 * does not update them.
	 */
	private String supplierName;
	private String supplierCode;
	private String materialsFile;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public String getSupplierCode() {
		return supplierCode;
	}

	public void setSupplierCode(String supplierCode) {
		this.supplierCode = supplierCode;
	}

	public String getMaterialsFile() {
		return materialsFile;
	}

	public void setMaterialsFile(String materialsFile) {
		this.materialsFile = materialsFile;
	}
}
