package com.obbelor.supplier.entity;

import javax.persistence.Entity;

/**
 * 供应商评价汇总
 */
@Entity
public class SupplierEvaluateTotalView extends SupplierBaseEntity {
}
