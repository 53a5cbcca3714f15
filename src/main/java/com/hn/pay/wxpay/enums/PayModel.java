/*
 * Fixed set of payment modes, merchant or service provider, each carrying its own string code.
 */
package com.hn.pay.wxpay.enums;

/**
 * <p>
 * 支付模式
 * </p>
 */
public enum PayModel {
    BUSINESS_MODEL("BUSINESS_MODEL"),   //商户模式
    SERVICE_MODE("SERVICE_MODE");         //服务商模式

    public String getPayModel() {
        return payModel;
    }

    private final String payModel;

    PayModel(String payModel) {
        this.payModel = payModel;
    }

}
