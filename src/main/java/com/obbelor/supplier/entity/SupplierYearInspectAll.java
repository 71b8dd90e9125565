package com.obbelor.supplier.entity;

import javax.persistence.Entity;

/**
 * 供应商年度稽核报告汇总
 */
@Entity
public class SupplierYearInspectAll extends SupplierBaseEntity {
}
