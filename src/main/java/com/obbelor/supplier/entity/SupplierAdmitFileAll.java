/*
 * Entity for one material attachment row: a sort, a name, an audit department, a remark and two
 * file strings, plus the SupplierAdmitAll it belongs to.
 */
package com.obbelor.supplier.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * 供应商材料承认附件
 */
@Entity
public class SupplierAdmitFileAll extends SupplierBaseEntity {
	private String materialSort;
	private String materialName;
	private String auditDepartment;
	private String remark;
	/**
	 * fileBT and materialFile are plain strings, and this class gives them no format.
	 */
	private String fileBT;
	private String materialFile;
	/**
	 * This side stores the foreign key used by the header's supplierAdmitFiles list. An attachment
	 * placed in that list without this reference set is saved without a header link.
	 */
	@ManyToOne
	private SupplierAdmitAll supplierAdmitAll;

	public String getMaterialSort() {
		return materialSort;
	}

	public void setMaterialSort(String materialSort) {
		this.materialSort = materialSort;
	}

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	public String getAuditDepartment() {
		return auditDepartment;
	}

	public void setAuditDepartment(String auditDepartment) {
		this.auditDepartment = auditDepartment;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getFileBT() {
		return fileBT;
	}

	public void setFileBT(String fileBT) {
		this.fileBT = fileBT;
	}

	public String getMaterialFile() {
		return materialFile;
	}

	public void setMaterialFile(String materialFile) {
		this.materialFile = materialFile;
	}

	public SupplierAdmitAll getSupplierAdmitAll() {
		return supplierAdmitAll;
	}

	public void setSupplierAdmitAll(SupplierAdmitAll supplierAdmitAll) {
		this.supplierAdmitAll = supplierAdmitAll;
	}
}
