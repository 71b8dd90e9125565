/*
 * Detail entity for one defect item, with a class, an item number, a name and an integer value,
 * linked to its SupplierAbnormalAll header.
 */
package com.obbelor.supplier.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * 供应商上线异常明细
 */
@Entity
public class SupplierAbnormalDetail extends SupplierBaseEntity {
	private String defectionClass;
	private String defectionItemNo;
	private String defectionItemName;
	/**
	 * This is Integer rather than int, so a missing value is stored as null instead of 0.
	 */
	private Integer defectionItemValue;
	/**
	 * This is the owning side of the header's mappedBy list, so the foreign key column comes from
	 * this field. setSupplierAbnormalAll must be called whenever a detail is added to a header's
	 * list.
	 */
	@ManyToOne
	private SupplierAbnormalAll supplierAbnormalAll;

	public String getDefectionClass() {
		return defectionClass;
	}

	public void setDefectionClass(String defectionClass) {
		this.defectionClass = defectionClass;
	}

	public String getDefectionItemNo() {
		return defectionItemNo;
	}

	public void setDefectionItemNo(String defectionItemNo) {
		this.defectionItemNo = defectionItemNo;
	}

	public String getDefectionItemName() {
		return defectionItemName;
	}

	public void setDefectionItemName(String defectionItemName) {
		this.defectionItemName = defectionItemName;
	}

	public Integer getDefectionItemValue() {
		return defectionItemValue;
	}

	public void setDefectionItemValue(Integer defectionItemValue) {
		this.defectionItemValue = defectionItemValue;
	}

	public SupplierAbnormalAll getSupplierAbnormalAll() {
		return supplierAbnormalAll;
	}

	public void setSupplierAbnormalAll(SupplierAbnormalAll supplierAbnormalAll) {
		this.supplierAbnormalAll = supplierAbnormalAll;
	}
}
