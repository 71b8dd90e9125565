package com.obbelor.chartdesign.entity;

import javax.persistence.Entity;

/**
 * 列表视图
 */
@Entity
public class ChartListView extends ChartBaseEntity {
}
