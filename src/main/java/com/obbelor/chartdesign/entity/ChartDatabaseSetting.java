package com.obbelor.chartdesign.entity;

import javax.persistence.Entity;

/**
 * 数据库设置
 */
@Entity
public class ChartDatabaseSetting extends ChartBaseEntity {
}
