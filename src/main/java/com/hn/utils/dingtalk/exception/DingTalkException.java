/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.hn.utils.dingtalk.exception;

/**
 * 钉钉接口异常
 */
public class DingTalkException extends RuntimeException {

    public DingTalkException(String msg){
        super(msg);
    }
}
