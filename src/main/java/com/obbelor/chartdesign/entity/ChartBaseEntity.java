/*
 * Gives the chart design entities that extend it a generated id and a company id. As a mapped
 * superclass it has no table of its own, so its fields become columns of each subclass's table.
 */
package com.obbelor.chartdesign.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * 图形设计记录的公共字段: 编号与公司
 */
@MappedSuperclass
public abstract class ChartBaseEntity {
	@Id
	@GeneratedValue
	private Long id;
	private Long companyId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}
}
