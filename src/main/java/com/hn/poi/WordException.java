package com.hn.poi;

/**
 * word文档解析异常
 */
public class WordException extends RuntimeException {

    public WordException(String msg){
        super(msg);
    }
}
