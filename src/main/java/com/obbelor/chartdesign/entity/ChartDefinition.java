package com.obbelor.chartdesign.entity;

import javax.persistence.Entity;

/**
 * 图形定义
 */
@Entity
public class ChartDefinition extends ChartBaseEntity {
}
