/*
 * A standalone JPA entity for a supplier. It does not extend SupplierBaseEntity, so it declares
 * its own generated id, creation and modification data and company ids, and it has no modifier,
 * sourceId or sourceUnit. Every field is a plain column read and written through its getter and
 * setter, and no method checks or derives a value. SupplierDao is the DAO bound to this type.
 */
package com.obbelor.supplier.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * 供应商
 */
@Entity
public class Supplier {
	/**
	 * The persistence provider fills this in on save, so it stays null on a new object until then.
	 */
	@Id
	@GeneratedValue
	private Long id;
	private Date createdTime;
	private String creator;
	private Date modifiedTime;
	/**
	 * companyId and subCompanyId are separate nullable Long columns, and nothing here ties one to
	 * the other.
	 */
	private Long companyId;
	private Long subCompanyId;
	/**
	 * Code and name are free strings, and this class enforces no uniqueness or format on them.
	 */
	private String code;
	private String name;
	private String supplyType;
	private String address;
	private String supplierEmail;
	private String linkPhone;
	private String shareGroup;
	private String materialType;
	private String supplyMaterial;
	/**
	 * checkUser, controlProductLimit and state are stored as given, and no set of allowed values
	 * is checked here.
	 */
	private String checkUser;
	private String controlProductLimit;
	private String state;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Date modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Long getSubCompanyId() {
		return subCompanyId;
	}

	public void setSubCompanyId(Long subCompanyId) {
		this.subCompanyId = subCompanyId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSupplyType() {
		return supplyType;
	}

	public void setSupplyType(String supplyType) {
		this.supplyType = supplyType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSupplierEmail() {
		return supplierEmail;
	}

	public void setSupplierEmail(String supplierEmail) {
		this.supplierEmail = supplierEmail;
	}

	public String getLinkPhone() {
		return linkPhone;
	}

	public void setLinkPhone(String linkPhone) {
		this.linkPhone = linkPhone;
	}

	public String getShareGroup() {
		return shareGroup;
	}

	public void setShareGroup(String shareGroup) {
		this.shareGroup = shareGroup;
	}

	public String getMaterialType() {
		return materialType;
	}

	public void setMaterialType(String materialType) {
		this.materialType = materialType;
	}

	public String getSupplyMaterial() {
		return supplyMaterial;
	}

	public void setSupplyMaterial(String supplyMaterial) {
		this.supplyMaterial = supplyMaterial;
	}

	public String getCheckUser() {
		return checkUser;
	}

	public void setCheckUser(String checkUser) {
		this.checkUser = checkUser;
	}

	public String getControlProductLimit() {
		return controlProductLimit;
	}

	public void setControlProductLimit(String controlProductLimit) {
		this.controlProductLimit = controlProductLimit;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
