/*
 * Wraps DingTalk's approval (process) APIs as static calls, and turns annotated Java objects into
 * approval form values. Each API method builds a DefaultDingTalkClient for one endpoint and fills
 * an Oapi request. It runs the request with the token from AccessTokenUtil.getToken(), then
 * returns part of the response when its errcode equals DingConstant.SUCCESS_CODE, or else throws
 * DingTalkException; transport failures (ApiException) become DingTalkException too. convert reads
 * @Process-annotated fields, reformats each value by its form type, can map it through
 * reverseByExp, and collects the results into a ProcessForm, recursing for table rows. Calls share
 * no state apart from the logger.
 */
package com.hn.utils.dingtalk;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.jiguang.common.utils.StringUtils;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessDeleteRequest;
import com.dingtalk.api.request.OapiProcessGettodonumRequest;
import com.dingtalk.api.request.OapiProcessListbyuseridRequest;
import com.dingtalk.api.request.OapiProcessSaveRequest;
import com.dingtalk.api.request.OapiProcessinstanceCreateRequest;
import com.dingtalk.api.request.OapiProcessinstanceCspaceInfoRequest;
import com.dingtalk.api.request.OapiProcessinstanceGetRequest;
import com.dingtalk.api.request.OapiProcessinstanceListidsRequest;
import com.dingtalk.api.response.OapiProcessDeleteResponse;
import com.dingtalk.api.response.OapiProcessGettodonumResponse;
import com.dingtalk.api.response.OapiProcessListbyuseridResponse;
import com.dingtalk.api.response.OapiProcessSaveResponse;
import com.dingtalk.api.response.OapiProcessinstanceCreateResponse;
import com.dingtalk.api.response.OapiProcessinstanceCspaceInfoResponse;
import com.dingtalk.api.response.OapiProcessinstanceGetResponse;
import com.dingtalk.api.response.OapiProcessinstanceListidsResponse;
import com.hn.utils.dingtalk.annotation.Process;
import com.hn.utils.dingtalk.constant.DingConstant;
import com.hn.utils.dingtalk.constant.ProcessFormType;
import com.hn.utils.dingtalk.domain.DingExt;
import com.hn.utils.dingtalk.domain.ProcessForm;
import com.hn.utils.dingtalk.domain.ProcessListIdsVo;
import com.hn.utils.dingtalk.domain.ProcessModel;
import com.hn.utils.dingtalk.exception.DingTalkException;
import com.taobao.api.ApiException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 审批实例工具类
 */
public class DingProcessInstanceUtil {

	/**
	 * Hutool's LogFactory.get() with no argument names the logger after the calling class.
	 */
	private static final Log log = LogFactory.get();

	/**
	 * Manual check: fetches one fixed approval instance and prints the raw response body, without
	 * the error-code handling that get applies.
	 */
	public static void main(String[] args) throws Exception {
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/processinstance/get");
		OapiProcessinstanceGetRequest request = new OapiProcessinstanceGetRequest();
		request.setProcessInstanceId("15558dda-5a5a-494f-9126-cf9ab9818391");
		OapiProcessinstanceGetResponse response = client.execute(request, AccessTokenUtil.getToken());
		System.out.println(response.getBody());
	}

	/**
	 * 创建审批实例
	 * @param request
	 * @return
	 */
	public static String create(OapiProcessinstanceCreateRequest request) {
		// Checked before any network call, so a request with no originator fails at once with a
		// readable message instead of a remote error.
		String originatorUserId = request.getOriginatorUserId();
		if (StrUtil.isBlank(originatorUserId)) {
			throw new DingTalkException("当前用户未绑定钉钉用户");
		}
		DefaultDingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/processinstance/create");
		OapiProcessinstanceCreateResponse response = null;
		try {
			response = client.execute(request, AccessTokenUtil.getToken());
		} catch (ApiException e) {
			throw new DingTalkException("发起审批实例异常,"+e.getErrMsg());
		}
		// A non-success errcode means DingTalk was reached but rejected the call; its message is
		// appended to the exception so callers see the remote reason.
		if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
			log.debug("发起审批实例 success,{}",response.getProcessInstanceId());
			log.debug("发起审批实例 success,{}",response.getParams());
			return response.getProcessInstanceId();
		}else{
			throw new DingTalkException("发起审批实例异常,"+response.getMsg());
		}
	}

	/**
	 * 获取审批实例详情
	 * @param processInstanceId
	 * @return
	 */
	public static OapiProcessinstanceGetResponse.ProcessInstanceTopVo get(String processInstanceId) {
		// Returns only the ProcessInstanceTopVo part of the response; the instance id is passed
		// through without local checks.
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/processinstance/get");
		OapiProcessinstanceGetRequest request = new OapiProcessinstanceGetRequest();
		request.setProcessInstanceId(processInstanceId);
		OapiProcessinstanceGetResponse response = null;
		try {
			response = client.execute(request, AccessTokenUtil.getToken());
		} catch (ApiException e) {
			throw new DingTalkException("获取审批实例详情异常,"+e.getErrMsg());
		}
		if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
			log.debug("获取审批实例详情 success,{}",JSONUtil.toJsonStr(response.getProcessInstance()));
			return response.getProcessInstance();
		}else{
			throw new DingTalkException("获取审批实例详情异常,"+response.getMsg());
		}
	}

	/**
	 * 批量获取审批实例id
	 * @param processListIdsVo
	 * @return
	 */
	public static OapiProcessinstanceListidsResponse.PageResult listIds(ProcessListIdsVo processListIdsVo) {
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/processinstance/listids");
		OapiProcessinstanceListidsRequest req = new OapiProcessinstanceListidsRequest();
		// Every filter and paging field is copied from the value object unchanged, and one call
		// fetches a single page for the given cursor and size.
		req.setProcessCode(processListIdsVo.getProcessCode());
		req.setStartTime(processListIdsVo.getStartTime());
		req.setEndTime(processListIdsVo.getEndTime());
		req.setSize(processListIdsVo.getSize());
		req.setCursor(processListIdsVo.getCursor());
		req.setUseridList(processListIdsVo.getUserIdList());
		OapiProcessinstanceListidsResponse response = null;
		try {
			response = client.execute(req, AccessTokenUtil.getToken());
		} catch (ApiException e) {
			throw new DingTalkException("批量获取审批实例id异常,"+e.getErrMsg());
		}
		if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
			log.debug("批量获取审批实例id success,{}",JSONUtil.toJsonStr(response.getResult()));
			return response.getResult();
		}else{
			throw new DingTalkException("批量获取审批实例id异常,"+response.getMsg());
		}
	}

	/**
	 * 获取用户待审批数量
	 * @param userId
	 * @return
	 */
	public static Long gettodonum(String userId) {
		// Returns the count field exactly as DingTalk sent it; no default is substituted.
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/process/gettodonum");
		OapiProcessGettodonumRequest req = new OapiProcessGettodonumRequest();
		req.setUserid(userId);
		OapiProcessGettodonumResponse response = null;
		try {
			response = client.execute(req, AccessTokenUtil.getToken());
		} catch (ApiException e) {
			throw new DingTalkException("获取用户待审批数量异常,"+e.getErrMsg());
		}
		if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
			log.debug("获取用户待审批数量success,{}",response.getCount());
			return response.getCount();
		}else{
			throw new DingTalkException("获取用户待审批数量异常,"+response.getMsg());
		}
	}

	/**
	 * 获取用户可见的审批模板
	 * @param userId
	 * @param offset
	 * @param size
	 * @return
	 */
	public static OapiProcessListbyuseridResponse.HomePageProcessTemplateVo listbyuserid(String userId, Long offset, Long size) {
		// offset and size are forwarded unchanged, so one call returns one page of the templates
		// the user can see.
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/process/listbyuserid");
		OapiProcessListbyuseridRequest request = new OapiProcessListbyuseridRequest();
		request.setUserid(userId);
		request.setOffset(offset);
		request.setSize(size);
		OapiProcessListbyuseridResponse response = null;
		try {
			response = client.execute(request, AccessTokenUtil.getToken());
		} catch (ApiException e) {
			throw new DingTalkException("获取用户可见的审批模板异常,"+e.getErrMsg());
		}
		if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
			log.debug("获取用户可见的审批模板success,{}",response.getResult());
			return response.getResult();
		}else{
			throw new DingTalkException("获取用户可见的审批模板异常,"+response.getMsg());
		}
	}

	/**
	 * 获取审批钉盘空间信息
	 * @param userId
	 * @return
	 */
	public static OapiProcessinstanceCspaceInfoResponse.AppSpaceResponse cspaceInfo(String userId) {
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/processinstance/cspace/info");
		OapiProcessinstanceCspaceInfoRequest request = new OapiProcessinstanceCspaceInfoRequest();
		request.setUserId(userId);
		OapiProcessinstanceCspaceInfoResponse response = null;
		try {
			response = client.execute(request, AccessTokenUtil.getToken());
		} catch (ApiException e) {
			throw new DingTalkException("获取审批钉盘空间信息异常,"+e.getErrMsg());
		}
		if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
			log.debug("获取审批钉盘空间信息success,{}",response.getResult());
			return response.getResult();
		}else{
			throw new DingTalkException("获取审批钉盘空间信息异常,"+response.getMsg());
		}
	}

	/**
	 * 保存审批模板
	 * @return
	 */
	public static String saveProcessModel(String modelName,String processCode,Class clazz){
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/process/save");
		OapiProcessSaveRequest request = new OapiProcessSaveRequest();
		OapiProcessSaveRequest.SaveProcessRequest saveProcessRequest = new OapiProcessSaveRequest.SaveProcessRequest();
		// Form editing stays enabled. The agent id is parsed from DingConstant.AGENTID, so a
		// non-numeric constant throws NumberFormatException before any request is sent.
		saveProcessRequest.setDisableFormEdit(false);
		saveProcessRequest.setName(modelName);
		saveProcessRequest.setProcessCode(processCode);
		saveProcessRequest.setAgentid(Long.valueOf(DingConstant.AGENTID));
		// ProcessModel.convert derives the form components from the given class; the list is also
		// printed to stdout before it is attached to the request.
		ProcessModel processModel = ProcessModel.convert(clazz);
		List<OapiProcessSaveRequest.FormComponentVo> formComponentList = processModel.getFormComponentList();
		System.out.println(JSONUtil.toJsonStr(formComponentList));
		saveProcessRequest.setFormComponentList(formComponentList);
		request.setSaveProcessRequest(saveProcessRequest);
		OapiProcessSaveResponse response = null;
		try {
			response = client.execute(request, AccessTokenUtil.getToken());
		} catch (ApiException e) {
			throw new DingTalkException("创建审批模板异常,"+e.getErrMsg());
		}
		if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
			log.debug("创建审批模板success,{}",response.getResult());
			// The returned process code is the kind of value that delProcessModel and listIds take
			// as input.
			return response.getResult().getProcessCode();
		}else{
			throw new DingTalkException("创建审批模板异常,"+response.getMsg());
		}
	}

	/**
	 * 删除审批模板
	 * @param processCode
	 */
	public static void delProcessModel(String processCode){
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/process/delete");
		OapiProcessDeleteRequest req = new OapiProcessDeleteRequest();
		OapiProcessDeleteRequest.DeleteProcessRequest processRequest = new OapiProcessDeleteRequest.DeleteProcessRequest();
		// Uses the same agent id as saveProcessModel, parsed the same way.
		processRequest.setAgentid(Long.valueOf(DingConstant.AGENTID));
		processRequest.setProcessCode(processCode);
		req.setRequest(processRequest);
		OapiProcessDeleteResponse response = null;
		try {
			response = client.execute(req, AccessTokenUtil.getToken());
		} catch (ApiException e) {
			throw new DingTalkException("删除审批模板异常,"+e.getErrMsg());
		}
		if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
			log.debug("删除审批模板success,{}",response.getSuccess());
		} else {
			throw new DingTalkException("删除审批模板异常,"+response.getErrmsg());
		}
	}

	/**
	 * 供对接对象转化为钉钉对象
	 * @param obj
	 * @return
	 */
	public static ProcessForm convert(Object obj) {
		Class<?> clazz = obj.getClass();
		// getDeclaredFields returns only the fields declared on the runtime class itself, so
		// annotated fields of a superclass are not read. Form entries are added in the order
		// reflection returns the fields.
		Field[] allFields = clazz.getDeclaredFields();
		ProcessForm processForm = new ProcessForm();
		for (int col = 0; col < allFields.length; col++) {
			Field field = allFields[col];
			Process process = field.getAnnotation(Process.class);
			if (process != null) {
				// Lets field.get read private fields; without it the read would throw
				// IllegalAccessException.
				field.setAccessible(true);
				Object value = null;
				try {
					value = field.get(obj);
				} catch (IllegalAccessException e) {
					throw new DingTalkException("审批流:获取属性值错误");
				}
				// Null values and blank strings produce no form entry at all, rather than an empty
				// one.
				if (value==null){
					continue;
				}
				if (value instanceof String &&StrUtil.isBlank(String.valueOf(value))){
					continue;
				}
				ProcessFormType formType = process.formType();
				// A DDDateField must hold a java.util.Date, or the cast fails; Hutool's formatDate
				// renders it as yyyy-MM-dd text.
				if (ProcessFormType.DDDateField.equals(formType)) {
					Date val = (Date)value;
					value = DateUtil.formatDate(val);
				} else if (ProcessFormType.DDPhotoField.equals(formType)) {
					String val = String.valueOf(value);
					String[] imgUrls = val.split(";");
					value = JSONUtil.toJsonStr(imgUrls);
				} else if (ProcessFormType.DDAttachment.equals(formType)) {
					String val = String.valueOf(value);
					String[] files = val.split(";");
					JSONArray array=new JSONArray();
					for (String file:files){
						JSONObject attachmentJson = JSONUtil.parseObj(file);
						array.add(attachmentJson);
					}
					value=array.toString();
				}else if (ProcessFormType.TableField.equals(formType)){
					if (value instanceof List){
						List list = (List)value;
						List childrens=new ArrayList();
						for (Object o:list){
							ProcessForm childrenProcessForm=convert(o);
							childrens.add(childrenProcessForm.getList().toArray());
						}
						value=JSONUtil.toJsonStr(childrens);
					}else if (value instanceof String){
						String str = String.valueOf(value);
						String[] split = str.split(";");
						List childrens=new ArrayList();
						for (String s:split){
							DingExt dingExt = JSONUtil.toBean(s, DingExt.class);
							ProcessForm childrenProcessForm=convert(dingExt);
							childrens.add(childrenProcessForm.getList().toArray());
						}
						value=JSONUtil.toJsonStr(childrens);
					}
				}


				// The converter expression runs after the form-type conversion, so it matches
				// against the already formatted string, such as the yyyy-MM-dd text of a date.
				if (StringUtils.isNotEmpty(process.readConverterExp())) {
					try {
						value = reverseByExp(String.valueOf(value), process.readConverterExp());
					}catch (Exception e){
						throw new DingTalkException("审批流:类型转换错误");
					}
				}
				// Only non-blank final strings are stored under the annotation's name; an empty
				// row list still yields "[]", which is stored.
				String valStr = String.valueOf(value);
				if (StrUtil.isNotBlank(valStr)){
					processForm.put(process.name(),valStr);
					log.info("name={},value={}",process.name(),valStr);
				}
			}
		}
		return processForm;
	}


	/**
	 * 类型转换
	 *
	 * @param propertyValue 参数值
	 * @param converterExp  翻译注解
	 * @return 解析后值
	 */
	public static String reverseByExp(String propertyValue, String converterExp) {
		// The expression is comma-separated key=value pairs, and the first key equal to the value
		// wins: with "0=no,1=yes", "1" returns "yes" and "2" returns "2" unchanged. A matching
		// item with no '=' has no second element, and the resulting exception is logged and
		// rethrown as DingTalkException.
		try {
			String[] convertSource = converterExp.split(",");
			for (String item : convertSource) {
				String[] itemArray = item.split("=");
				if (itemArray[0].equals(propertyValue)) {
					return itemArray[1];
				}
			}
			return propertyValue;
		} catch (Exception e) {
			log.error("反向解析值失败:{}",e.getMessage());
			throw new DingTalkException("反向解析值失败");
		}
	}
}
