package com.hn.pay.exception;

/**
 * 支付异常
 */
public class PayException extends RuntimeException {

    public PayException(String msg){
        super(msg);
    }
}
