/*
 * Builds an approval template form from a class by reflection. Each declared @Process field
 * becomes one component named after its form type and labelled with the annotation name. A
 * TableField field also gets child components from the @Process fields of its row class. One
 * counter numbers every id across parents and children, so ids stay unique within one model.
 */
package com.hn.utils.dingtalk.domain;

import com.dingtalk.api.request.OapiProcessSaveRequest;
import com.hn.utils.dingtalk.annotation.Process;
import com.hn.utils.dingtalk.constant.ProcessFormType;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 审批模板表单
 */
public class ProcessModel {

	private final List<OapiProcessSaveRequest.FormComponentVo> formComponentList = new ArrayList<>();

	/**
	 * 控件id序号
	 */
	private int index;

	/**
	 * 按类中@Process字段生成审批模板表单控件
	 * @param clazz 对接类
	 * @return 审批模板表单
	 */
	public static ProcessModel convert(Class clazz) {
		ProcessModel model = new ProcessModel();
		// Only the class's own fields are read, not inherited ones.
		for (Field field : clazz.getDeclaredFields()) {
			Process process = field.getAnnotation(Process.class);
			if (process == null) {
				continue;
			}
			String componentName = process.formType().name();
			OapiProcessSaveRequest.FormComponentPropVo props = new OapiProcessSaveRequest.FormComponentPropVo();
			// E.g. a TextField then a TableField of DingExt rows give ids TextField-1,
			// TableField-2, TextField-3 and TextField-4.
			props.setId(model.nextId(componentName));
			props.setLabel(process.name());
			OapiProcessSaveRequest.FormComponentVo vo = new OapiProcessSaveRequest.FormComponentVo();
			vo.setComponentName(componentName);
			vo.setProps(props);
			// Only TableField gets children; rows are not expanded for other types.
			if (ProcessFormType.TableField.equals(process.formType())) {
				vo.setChildren(model.children(rowClass(field)));
			}
			model.formComponentList.add(vo);
		}
		return model;
	}

	/**
	 * 明细行类型:List<T>取T,其余按文本(DingExt)
	 */
	private static Class<?> rowClass(Field field) {
		Type type = field.getGenericType();
		// List<Foo> yields Foo. A raw List, a wildcard or type-variable argument, or a non-List
		// field falls back to DingExt.
		if (List.class.isAssignableFrom(field.getType()) && type instanceof ParameterizedType) {
			Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
			if (arg instanceof Class) {
				return (Class<?>) arg;
			}
		}
		return DingExt.class;
	}

	/**
	 * 明细子控件
	 */
	private List<OapiProcessSaveRequest.FormComponentVo2> children(Class<?> clazz) {
		List<OapiProcessSaveRequest.FormComponentVo2> children = new ArrayList<>();
		// Nested TableField rows get no children of their own; they stay flat.
		for (Field field : clazz.getDeclaredFields()) {
			Process process = field.getAnnotation(Process.class);
			if (process == null) {
				continue;
			}
			String componentName = process.formType().name();
			OapiProcessSaveRequest.FormComponentPropVo2 props = new OapiProcessSaveRequest.FormComponentPropVo2();
			props.setId(nextId(componentName));
			props.setLabel(process.name());
			OapiProcessSaveRequest.FormComponentVo2 vo = new OapiProcessSaveRequest.FormComponentVo2();
			vo.setComponentName(componentName);
			vo.setProps(props);
			children.add(vo);
		}
		return children;
	}

	private String nextId(String componentName) {
		// Pre-increment, so ids start at 1 for each new model.
		return componentName + "-" + (++index);
	}

	/**
	 * Returns the live list, so changes by the caller show up here.
	 */
	public List<OapiProcessSaveRequest.FormComponentVo> getFormComponentList() {
		return formComponentList;
	}
}
