package com.hn.utils.dingtalk.annotation;

import com.hn.utils.dingtalk.constant.ProcessFormType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 审批表单字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Process {

	/**
	 * 控件名称
	 */
	String name();

	/**
	 * 控件类型
	 */
	ProcessFormType formType() default ProcessFormType.TextField;

	/**
	 * 读取内容转表达式 (如: 0=男,1=女,2=未知)
	 */
	String readConverterExp() default "";
}
