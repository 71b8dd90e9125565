package com.obbelor.util.erp.service;

/**
 * 集成服务类接口
 *
 */
public interface IntegrationService {

	/**
	 * 是否正在集成ERP数据
	 * 
	 * @return
	 */
	boolean isIntegration();

	/**
	 * 开始集成ERP数据
	 * 
	 * @param companyId
	 *            集团公司编号
	 * @param userLoginName
	 *            用户名称
	 */
	void beginIntegration(Long companyId, String userLoginName);

	/**
	 * 获取进度条
	 * 
	 * @return
	 */
	int getProgressbar();
}
