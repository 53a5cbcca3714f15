/*
 * Unchecked configuration error; exception() builds one without throwing, so AssertUtils.notNull
 * can throw it later.
 */
package com.hn.config.exception;

/**
 * 配置异常
 */
public class ConfigException extends RuntimeException {

    public ConfigException(String msg){
        super(msg);
    }

    public static ConfigException exception(String msg){
        return new ConfigException(msg);
    }
}
