/*
 * Entity for a chart data source that adds a name to the shared id and company fields.
 */
package com.obbelor.chartdesign.entity;

import javax.persistence.Entity;

/**
 * 数据源
 */
@Entity
public class ChartDatasource extends ChartBaseEntity {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
