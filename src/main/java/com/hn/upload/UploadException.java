/*
 * Unchecked upload error; exception() builds one without throwing, for use with
 * AssertUtils.notNull.
 */
package com.hn.upload;

/**
 * 文件上传异常
 */
public class UploadException extends RuntimeException {

    public UploadException(String msg){
        super(msg);
    }

    public static UploadException exception(String msg){
        return new UploadException(msg);
    }
}
