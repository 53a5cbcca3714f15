package com.hn.pay.alipay.enums;

/**
 * 支付宝交易状态，与通知参数trade_status的字符串比较
 */
public class TradeStatus {

    /**
     * 交易支付成功
     */
    public static final String TRADE_SUCCESS = "TRADE_SUCCESS";
}
