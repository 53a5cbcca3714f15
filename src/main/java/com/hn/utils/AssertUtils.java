/*
 * Null checks that return the value, so they fit inline. They throw either an
 * IllegalArgumentException with a message or a prepared exception; error() always throws what it
 * is given.
 */
package com.hn.utils;

/**
 * 断言工具
 */
public class AssertUtils {

    /**
     * obj为null时抛出IllegalArgumentException(msg)
     */
    public static <T> T notNull(T obj, String msg){
        return notNull(obj, new IllegalArgumentException(msg));
    }

    /**
     * obj为null时抛出给定异常
     */
    public static <T> T notNull(T obj, RuntimeException e){
        if (obj == null){
            throw e;
        }
        return obj;
    }

    public static void error(RuntimeException e){
        throw e;
    }
}
