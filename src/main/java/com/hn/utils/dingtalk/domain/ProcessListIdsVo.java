package com.hn.utils.dingtalk.domain;

import lombok.Data;

/**
 * 批量获取审批实例id参数
 */
@Data
public class ProcessListIdsVo {

	/**
	 * 审批模板唯一码
	 */
	private String processCode;

	/**
	 * 开始时间(毫秒)
	 */
	private Long startTime;

	/**
	 * 结束时间(毫秒)
	 */
	private Long endTime;

	/**
	 * 分页大小
	 */
	private Long size;

	/**
	 * 分页游标
	 */
	private Long cursor;

	/**
	 * 发起人userid列表(逗号分隔)
	 */
	private String userIdList;
}
