/*
 * Wraps DingTalk's role endpoints as static calls: listing roles page by page, flattening role
 * groups into one list, and adding or removing roles for users. Each call creates a client for its
 * endpoint and runs with the token from AccessTokenUtil.getToken(). A non-success errcode or an
 * ApiException is turned into DingTalkException.
 */
package com.hn.utils.dingtalk;

import cn.hutool.json.JSONUtil;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiRoleAddrolesforempsRequest;
import com.dingtalk.api.request.OapiRoleListRequest;
import com.dingtalk.api.request.OapiRoleRemoverolesforempsRequest;
import com.dingtalk.api.response.OapiRoleAddrolesforempsResponse;
import com.dingtalk.api.response.OapiRoleListResponse;
import com.dingtalk.api.response.OapiRoleRemoverolesforempsResponse;
import com.hn.utils.dingtalk.constant.DingConstant;
import com.hn.utils.dingtalk.exception.DingTalkException;
import com.taobao.api.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DingRoleUtils {

	private static final Logger log = LoggerFactory.getLogger(DingRoleUtils.class);

	/**
	 * 获取角色列表
	 *
	 * @return
	 */
	public static OapiRoleListResponse.PageVo list(Long offset, Long size) {
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/role/list");
		OapiRoleListRequest request = new OapiRoleListRequest();
		request.setOffset(offset);
		request.setSize(size);
		try {
			OapiRoleListResponse response = client.execute(request, AccessTokenUtil.getToken());
			// Any errcode other than DingConstant.SUCCESS_CODE is rejected before the result is
			// read, so a page is returned only from a successful call.
			if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
				throw new DingTalkException("获取部门列表异常 fail:,"+response.getErrmsg());
			}
			log.debug("获取部门列表 success,{}",JSONUtil.toJsonStr(response.getResult()));
			return response.getResult();
		} catch (ApiException e) {
			throw new DingTalkException("获取角色列表error,"+e.getErrMsg());
		}
	}

	/**
	 * 获取全部角色
	 *
	 * @return
	 */
	public static List<OapiRoleListResponse.OpenRole> listRole() {
		List<OapiRoleListResponse.OpenRole> allRoles=new ArrayList<>();
		// Reads a single page, offset 0 with at most 100 entries, and flattens the roles of every
		// group on it into one list in group order; no further pages are requested.
		OapiRoleListResponse.PageVo pageVo = DingRoleUtils.list(0L,100L);
		List<OapiRoleListResponse.OpenRoleGroup> list = pageVo.getList();
		for (OapiRoleListResponse.OpenRoleGroup openRoleGroup:list){
			List<OapiRoleListResponse.OpenRole> roles = openRoleGroup.getRoles();
			for (OapiRoleListResponse.OpenRole role:roles){
				allRoles.add(role);
			}
		}
		return allRoles;
	}

	public static void addRolesForemps(String roleIds, String userIds) {
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/role/addrolesforemps");
		OapiRoleAddrolesforempsRequest request = new OapiRoleAddrolesforempsRequest();
		// Both id arguments go to DingTalk as single strings, with no splitting or validation
		// here. Success carries no result, so the method returns nothing and only logs errmsg.
		request.setRoleIds(roleIds);
		request.setUserIds(userIds);
		try {
			OapiRoleAddrolesforempsResponse response = client.execute(request, AccessTokenUtil.getToken());
			if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
				throw new DingTalkException("批量增加员工角色失败 fail:,"+response.getErrmsg());
			}
			log.debug("批量增加员工角色 success,{}",JSONUtil.toJsonStr(response.getErrmsg()));
		} catch (ApiException e) {
			throw new DingTalkException("批量增加员工角色失败 fail:,"+e.getErrMsg());
		}
	}

	public static void delRolesForemps(String roleIds, String userIds) {
		DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/role/removerolesforemps");
		OapiRoleRemoverolesforempsRequest request = new OapiRoleRemoverolesforempsRequest();
		// Mirrors addRolesForemps against the remove endpoint, with the same id strings and the
		// same error handling.
		request.setRoleIds(roleIds);
		request.setUserIds(userIds);
		try {
			OapiRoleRemoverolesforempsResponse response = client.execute(request, AccessTokenUtil.getToken());
			if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())){
				throw new DingTalkException("批量删除员工角色失败 fail:,"+response.getErrmsg());
			}
			log.debug("批量删除员工角色 success,{}",JSONUtil.toJsonStr(response.getErrmsg()));
		} catch (ApiException e) {
			throw new DingTalkException("批量删除员工角色失败 fail:,"+e.getErrMsg());
		}
	}


	/**
	 * Manual check that prints the name of each role returned by listRole.
	 */
	public static void main(String[] args) {
		List<OapiRoleListResponse.OpenRole> openRoles = listRole();
		for (OapiRoleListResponse.OpenRole openRole:openRoles){
			System.out.println(openRole.getName());
		}
	}

}
