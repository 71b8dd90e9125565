package com.obbelor.supplier.entity;

import javax.persistence.Entity;

/**
 * 供应商年度稽核计划汇总
 */
@Entity
public class SupplierYearInspectPlanAll extends SupplierBaseEntity {
}
