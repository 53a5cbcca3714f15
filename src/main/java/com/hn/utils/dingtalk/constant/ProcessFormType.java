package com.hn.utils.dingtalk.constant;

/**
 * 审批表单控件类型
 */
public enum ProcessFormType {

	/**
	 * 单行输入框
	 */
	TextField,
	/**
	 * 日期
	 */
	DDDateField,
	/**
	 * 图片
	 */
	DDPhotoField,
	/**
	 * 附件
	 */
	DDAttachment,
	/**
	 * 明细
	 */
	TableField
}
