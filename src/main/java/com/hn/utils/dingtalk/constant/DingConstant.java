package com.hn.utils.dingtalk.constant;

import com.hn.config.HnConfigUtils;

/**
 * 钉钉常量
 */
public class DingConstant {

	/**
	 * 成功返回码
	 */
	public static final Long SUCCESS_CODE = 0L;

	/**
	 * 应用agentId(配置ding.agentId)
	 */
	public static final String AGENTID = HnConfigUtils.getConfig("ding.agentId");
}
