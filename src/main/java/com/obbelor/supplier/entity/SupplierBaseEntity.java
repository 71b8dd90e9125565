/*
 * Mapped superclass for the supplier integration entities. It gives them a generated id, creation
 * and modification times and users, company and sub-company ids, and a source id with a source
 * unit. It has no table of its own, so its fields become columns of each subclass's table.
 */
package com.obbelor.supplier.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * 集成记录的公共字段: 编号, 创建/修改时间与人, 公司, 来源编号与来源单位
 */
@MappedSuperclass
public abstract class SupplierBaseEntity {
	/**
	 * The persistence provider generates this on save, so it is null on objects not yet persisted.
	 */
	@Id
	@GeneratedValue
	private Long id;
	private Date createdTime;
	private String creator;
	private Date modifiedTime;
	private String modifier;
	private Long companyId;
	private Long subCompanyId;
	/**
	 * sourceId together with sourceUnit identifies the row a record came from. SupplierDeleteMark
	 * uses the same pair together with a source table.
	 */
	private Long sourceId;
	private String sourceUnit;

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

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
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

	public Long getSourceId() {
		return sourceId;
	}

	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceUnit() {
		return sourceUnit;
	}

	public void setSourceUnit(String sourceUnit) {
		this.sourceUnit = sourceUnit;
	}
}
