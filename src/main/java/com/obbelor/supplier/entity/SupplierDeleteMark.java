/*
 * Stores a source table name alongside the inherited source id and source unit, one row per mark.
 */
package com.obbelor.supplier.entity;

import javax.persistence.Entity;

/**
 * 供应商集成删除标记: 来源表(实体名), 来源编号, 来源单位
 */
@Entity
public class SupplierDeleteMark extends SupplierBaseEntity {
	private String sourceTable;

	public String getSourceTable() {
		return sourceTable;
	}

	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}
}
