/*
 * Unchecked exception for this tool's errors, built with no message, a message, or a message and
 * cause.
 */
package com.hn.doc.xyj.exception;

/**
 * xyj系统异常
 */
public class XyjException extends RuntimeException {

    public XyjException(){
        super();
    }

    public XyjException(String msg){
        super(msg);
    }

    public XyjException(String msg, Throwable e) {
        super(msg, e);
    }
}
