/*
 * Profit-sharing receiver kinds, a merchant or a person identified by one of three WeChat ids,
 * each mapped to the code getType returns.
 */
package com.hn.pay.wxpay.enums;

/**
 * <p>
 * 分账接收方类型
 * </p>
 */
public enum ReceiverType {
    MERCHANT("MERCHANT_ID"),    //商户
    WECHATID("PERSONAL_WECHATID"),  //个人-微信wechatid
    OPENID("PERSONAL_OPENID"),  //个人-微信openid
    SUB_OPENID("PERSONAL_SUB_OPENID");   //个人-微信小程序openId

    public String getType() {
        return type;
    }

    private final String type;

    ReceiverType(String type) {
        this.type = type;
    }
}
