/*
 * A JPA entity holding, for a table name and a company, who last modified the data, when, and when
 * an update ran. The id is generated by the provider and every other field is a plain column. The
 * shared test base deletes rows by tableName so that a service's next run starts from its
 * first-run date.
 */
package com.obbelor.carmfg.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * 集成时间戳: 每个表上次集成到的时间
 */
@Entity
public class UpdateTimestamp {
	@Id
	@GeneratedValue
	private Long id;
	private String tableName;
	private Long companyId;
	private String lastModifier;
	private Date lastModifiedTime;
	private Date updateTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getLastModifier() {
		return lastModifier;
	}

	public void setLastModifier(String lastModifier) {
		this.lastModifier = lastModifier;
	}

	public Date getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
