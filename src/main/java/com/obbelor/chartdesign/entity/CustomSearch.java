package com.obbelor.chartdesign.entity;

import javax.persistence.Entity;

/**
 * 自定义查询
 */
@Entity
public class CustomSearch extends ChartBaseEntity {
}
