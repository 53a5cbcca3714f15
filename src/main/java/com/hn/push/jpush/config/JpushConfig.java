/*
 * Loads the JPush app key, master secret and production flag from keys prefixed push.jpush. when
 * the class initialises, and fails initialisation with ConfigException if any of them is blank.
 */
package com.hn.push.jpush.config;

import cn.hutool.core.util.StrUtil;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;

import lombok.Data;

/**
 * <p>
 * 极光推送参数
 * </p>
 */
@Data
public class JpushConfig {
    private static final String CONFIG_KEY = "push.jpush.";
    public static String APP_KEY = HnConfigUtils.getConfig(CONFIG_KEY+"appKey");
    public static String MASTER_SECRET = HnConfigUtils.getConfig(CONFIG_KEY+"masterSecret");
    public static boolean IS_PRODUCE ;
    static {
        String isProduceStr = HnConfigUtils.getConfig(CONFIG_KEY+"isProduce");
        // Parsed before the blank check; only "true" in any letter case gives true, so "yes" or
        // "1" yields false.
        IS_PRODUCE =  Boolean.parseBoolean(isProduceStr);
        if (StrUtil.isBlank(APP_KEY)){
            throw new ConfigException("极光推送APP_KEY未配置");
        }
        if (StrUtil.isBlank(MASTER_SECRET)){
            throw new ConfigException("极光推送MASTER_SECRET未配置");
        }
        if (StrUtil.isBlank(isProduceStr)){
            throw new ConfigException("极光推送IS_PRODUCE未配置");
        }
    }
}
