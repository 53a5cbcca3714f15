package com.hn.utils.dingtalk.domain;

import com.hn.utils.dingtalk.annotation.Process;

import lombok.Data;

/**
 * 明细行(名称-值)
 */
@Data
public class DingExt {

	/**
	 * 名称
	 */
	@Process(name = "名称")
	private String name;

	/**
	 * 值
	 */
	@Process(name = "值")
	private String value;
}
