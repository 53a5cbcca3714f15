/*
 * Wraps IJPay's Alipay calls for app, H5 (wap) and PC page payments, trade queries and
 * notification signature checks. The static fields read every "pay.alipay.*" setting once at class
 * load, and the static block registers them with AliPayApiConfigKit. The payment and query calls
 * rely on that registration, and signCheck reads its charset and sign type back from it.
 * AlipayApiException is logged and rethrown as PayException, except in signCheck, which returns
 * false. tradeStatusCheck builds on signCheck, and toMap turns a notification request into the map
 * both expect.
 */
package com.hn.pay.alipay;

import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayTradeAppPayModel;
import com.alipay.api.domain.AlipayTradePagePayModel;
import com.alipay.api.domain.AlipayTradeQueryModel;
import com.alipay.api.domain.AlipayTradeWapPayModel;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.hn.config.HnConfigUtils;
import com.hn.pay.alipay.enums.TradeStatus;
import com.hn.pay.exception.PayException;
import com.ijpay.alipay.AliPayApi;
import com.ijpay.alipay.AliPayApiConfig;
import com.ijpay.alipay.AliPayApiConfigKit;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AliPayUtils {
    private static final Log log = LogFactory.get();

    private static final String CONFIG_KEY = "pay.alipay";
    /**
     * Read once during class initialization; later configuration changes are not picked up without
     * reloading the class.
     */
    private static  String APPID = HnConfigUtils.getConfig(CONFIG_KEY+".appid");

    private static  String ALIPAY_PUBLIC_KEY = HnConfigUtils.getConfig(CONFIG_KEY+".publicKey");
    // 商户私钥
    private static  String PRIVATE_KEY = HnConfigUtils.getConfig(CONFIG_KEY+".privateKey");
    private static  String SERVICE_URL = HnConfigUtils.getConfig(CONFIG_KEY+".serviceUrl");
    private static String NOTIFY_URL = HnConfigUtils.getConfig(CONFIG_KEY+".notifyUrl");
    private static String RETURN_URL = HnConfigUtils.getConfig(CONFIG_KEY+".returnUrl");

    static {
        // UTF-8 and RSA2 set here are the charset and sign type that signCheck later passes to
        // rsaCheckV1, so the two stay consistent.
        AliPayApiConfig aliPayApiConfig = AliPayApiConfig.builder().setAppId(APPID)
                .setAliPayPublicKey(ALIPAY_PUBLIC_KEY)
                .setPrivateKey(PRIVATE_KEY)
                .setServiceUrl(SERVICE_URL)
                .setCharset("UTF-8")
                .setSignType("RSA2")
                .build();
        AliPayApiConfigKit.setThreadLocalAliPayApiConfig(aliPayApiConfig);
    }



    /**
     * 支付宝App支付【商户订单号,订单金额】 30分钟交易关闭
     * @param model
     * @return
     */
    public static String appPay(AlipayTradeAppPayModel model){
        try {
            // Overwrites any timeout the caller put on the model, so every app order closes after
            // 30 minutes unpaid.
            model.setTimeoutExpress("30m");
            // NOTIFY_URL is the asynchronous notification address; the response body string is
            // returned to the caller as is.
            return AliPayApi.appPayToResponse(model, NOTIFY_URL).getBody();
        } catch (AlipayApiException e) {
            log.error("支付宝app支付失败[errorCode:{},errorMsg:{}]",e.getErrCode(),e.getErrMsg());
            throw new PayException("支付宝app支付失败:"+e.getErrMsg());
        }

    }

    /**
     * 支付宝H5支付
     * @param response
     * @param model
     */
    public static void wapPay(HttpServletResponse response,AlipayTradeWapPayModel model){
        try {
            // The IJPay wap call takes the return URL before the notify URL, while the page call
            // below takes notify before return.
            AliPayApi.wapPay(response,model, RETURN_URL,NOTIFY_URL);
        } catch (AlipayApiException e) {
            log.error("支付宝wapPay支付失败[errorCode:{},errorMsg:{}]",e.getErrCode(),e.getErrMsg());
            throw new PayException("支付宝wapPay支付失败:"+e.getErrMsg());
        } catch (IOException e) {
            // IOException comes from writing the payment form to the servlet response.
            throw new PayException("支付宝wapPay支付异常:"+e.getMessage());
        }
    }

    /**
     * 支付宝PC支付
     * @param response
     */
    public static void pcPay(HttpServletResponse response,AlipayTradePagePayModel model){
        try {
            AliPayApi.tradePage(response,model,NOTIFY_URL,RETURN_URL);
        } catch (AlipayApiException e) {
            log.error("支付宝PC支付失败[errorCode:{},errorMsg:{}]",e.getErrCode(),e.getErrMsg());
            throw new PayException("支付宝PC支付失败:"+e.getErrMsg());
        } catch (IOException e) {
            log.error("支付宝PC支付异常:{}",e.getMessage());
            throw new PayException("支付宝PC支付异常:"+e.getMessage());
        }
    }



    /**
     * 支付宝交易查询【商户订单号 订单号二选一】
     * @param outTradeNo
     * @param tradeNo
     * @return
     */
    public static AlipayTradeQueryResponse tradeQuery(String outTradeNo,String tradeNo){
        try {
            AlipayTradeQueryModel model = new AlipayTradeQueryModel();
            // Either number may be null; both are set as given and the query uses whichever is
            // present.
            model.setOutTradeNo(outTradeNo);
            model.setTradeNo(tradeNo);
            return AliPayApi.tradeQueryToResponse(model);
        } catch (AlipayApiException e) {
            log.error("支付宝交易查询 失败[errorCode:{},errorMsg:{}]",e.getErrCode(),e.getErrMsg());
            throw new PayException("支付宝交易查询失败:"+e.getErrMsg());
        }

    }


    /**
     * 验证交易是否成功
     * @param params
     * @return
     */
    public static boolean tradeStatusCheck(Map<String,String> params) {
        // The signature is checked first; trade_status is read only after it passes, so a forged
        // notification never reaches the status comparison.
        boolean signCheckFlag = signCheck(params);
        if(signCheckFlag){
            String tradeStatus = params.get("trade_status");
            // The result comes from comparing TradeStatus.TRADE_SUCCESS with the raw trade_status
            // string.
            return TradeStatus.TRADE_SUCCESS.equals(tradeStatus);
        }
        return signCheckFlag;

    }

    /**
     * 公钥签名验证
     * @param params
     * @return
     */
    public static boolean signCheck(Map<String,String> params) {
        try {
            log.debug("签名校验参数:{}",JSONUtil.toJsonStr(params));
            // The charset and sign type come from the registered config rather than constants
            // here. Verification uses Alipay's public key, not the merchant private key.
            AliPayApiConfig aliPayApiConfig = AliPayApiConfigKit.getAliPayApiConfig();
            String charset = aliPayApiConfig.getCharset();
            String signType = aliPayApiConfig.getSignType();
            return AlipaySignature.rsaCheckV1(params, ALIPAY_PUBLIC_KEY, charset, signType);
        } catch (AlipayApiException e) {
            log.error("支付宝签名校验 失败[errorCode:{},errorMsg:{}]",e.getErrCode(),e.getErrMsg());
            // Any verification error becomes false, so callers cannot tell a malformed payload
            // from a bad signature.
            return false;
        }
    }

    /**
     * 将req转成 AliPayApi能识别的map
     * @param request
     * @return
     */
    public static Map<String, String> toMap(HttpServletRequest request) {
        // Produces the single-valued parameter map that signCheck and tradeStatusCheck take, e.g.
        // from an Alipay notification request.
        return AliPayApi.toMap(request);
    }



}
