/*
 * Header entity that owns a list of SupplierAbnormalDetail rows and also carries the shared
 * supplier fields and a creator name.
 */
package com.obbelor.supplier.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

/**
 * 供应商上线异常汇总
 */
@Entity
public class SupplierAbnormalAll extends SupplierBaseEntity {
	private String creatorName;
	/**
	 * The detail's supplierAbnormalAll field owns the foreign key, so each detail needs its back
	 * reference set for the link to be stored. CascadeType.ALL makes saving or deleting this
	 * header do the same to the listed details.
	 */
	@OneToMany(mappedBy = "supplierAbnormalAll", cascade = CascadeType.ALL)
	private List<SupplierAbnormalDetail> supplierAbnormalItems;

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public List<SupplierAbnormalDetail> getSupplierAbnormalItems() {
		return supplierAbnormalItems;
	}

	public void setSupplierAbnormalItems(List<SupplierAbnormalDetail> supplierAbnormalItems) {
		this.supplierAbnormalItems = supplierAbnormalItems;
	}
}
