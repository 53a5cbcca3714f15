/*
 * Collects name/value pairs as the SDK's form value objects for creating an approval instance, in
 * insertion order.
 */
package com.hn.utils.dingtalk.domain;

import com.dingtalk.api.request.OapiProcessinstanceCreateRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批实例表单值
 */
public class ProcessForm {

	private final List<OapiProcessinstanceCreateRequest.FormComponentValueVo> list = new ArrayList<>();

	/**
	 * 添加表单值
	 * @param name 控件名称
	 * @param value 控件值
	 */
	public void put(String name, String value) {
		// Each call adds a new entry; putting the same name twice keeps both.
		OapiProcessinstanceCreateRequest.FormComponentValueVo vo = new OapiProcessinstanceCreateRequest.FormComponentValueVo();
		vo.setName(name);
		vo.setValue(value);
		list.add(vo);
	}

	/**
	 * Returns the live list, so changes by the caller show up here.
	 */
	public List<OapiProcessinstanceCreateRequest.FormComponentValueVo> getList() {
		return list;
	}
}
