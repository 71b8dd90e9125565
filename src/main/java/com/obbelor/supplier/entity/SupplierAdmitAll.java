/*
 * Header entity with a state string and a file string, plus a list of SupplierAdmitFileAll
 * attachments.
 */
package com.obbelor.supplier.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

/**
 * 供应商材料承认汇总
 */
@Entity
public class SupplierAdmitAll extends SupplierBaseEntity {
	private String adminState;
	private String fileRD;
	/**
	 * The attachment's supplierAdmitAll field maps this list and holds the foreign key. With
	 * CascadeType.ALL, a save, merge or delete of this header reaches every attachment in the
	 * list.
	 */
	@OneToMany(mappedBy = "supplierAdmitAll", cascade = CascadeType.ALL)
	private List<SupplierAdmitFileAll> supplierAdmitFiles;

	public String getAdminState() {
		return adminState;
	}

	public void setAdminState(String adminState) {
		this.adminState = adminState;
	}

	public String getFileRD() {
		return fileRD;
	}

	public void setFileRD(String fileRD) {
		this.fileRD = fileRD;
	}

	public List<SupplierAdmitFileAll> getSupplierAdmitFiles() {
		return supplierAdmitFiles;
	}

	public void setSupplierAdmitFiles(List<SupplierAdmitFileAll> supplierAdmitFiles) {
		this.supplierAdmitFiles = supplierAdmitFiles;
	}
}
