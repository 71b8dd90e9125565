package com.obbelor.supplier.entity;

import javax.persistence.Entity;

/**
 * 供应商档案汇总
 */
@Entity
public class SupplierAll extends SupplierBaseEntity {
}
