/*
 * Gets a DingTalk access_token from the gettoken endpoint, using ding.appKey and ding.appSecret
 * read from hn_config. The token is returned only when the response errcode equals 0; otherwise
 * DingTalkException is thrown.
 */
package com.hn.utils.dingtalk;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.request.OapiGettokenRequest;
import com.dingtalk.api.response.OapiGettokenResponse;
import com.hn.config.HnConfigUtils;
import com.hn.utils.dingtalk.constant.DingConstant;
import com.hn.utils.dingtalk.exception.DingTalkException;
import com.taobao.api.ApiException;

/**
 * 钉钉access_token工具类
 */
public class AccessTokenUtil {

	private static final String TOKEN_URL = "https://oapi.dingtalk.com/gettoken";

	/**
	 * 获取access_token(配置ding.appKey、ding.appSecret)
	 * @return access_token
	 */
	public static String getToken() {
		DefaultDingTalkClient client = new DefaultDingTalkClient(TOKEN_URL);
		OapiGettokenRequest request = new OapiGettokenRequest();
		// A missing key gives null here, and the request is still sent.
		request.setAppkey(HnConfigUtils.getConfig("ding.appKey"));
		request.setAppsecret(HnConfigUtils.getConfig("ding.appSecret"));
		request.setHttpMethod("GET");
		OapiGettokenResponse response;
		try {
			response = client.execute(request);
		} catch (ApiException e) {
			// Transport or client failures from the SDK are reported with the exception's error
			// message.
			throw new DingTalkException("获取钉钉access_token异常," + e.getErrMsg());
		}
		// Long comparison against 0; a null errcode also counts as failure.
		if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
			throw new DingTalkException("获取钉钉access_token异常," + response.getErrmsg());
		}
		return response.getAccessToken();
	}
}
