package com.hn.doc.xyj.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * api
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Api {

    /**
     * api description
     * @return String
     */
    String value() default "";

    /**
     * 返回类型 默认无
     * @return Class
     */
    Class<?> result() default void.class;

    /**
     * api详细描述
     * @return String
     */
    String description() default "";
}
