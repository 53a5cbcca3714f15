/*
 * Reads single configuration values by key from table hn_config through Hutool's default Db data
 * source. Any SQL failure is turned into an unchecked ConfigException.
 */
package com.hn.config;

import cn.hutool.db.Db;

import com.hn.config.exception.ConfigException;

import java.sql.SQLException;

/**
 * 读取配置：表hn_config(由GenUtils创建并写入)，数据源为classpath下config/db.setting
 */
public class HnConfigUtils {

    private static final String CONFIG_SQL = "select config_value from hn_config where config_key = ?";

    /**
     * 按config_key读取config_value，无此配置时返回null
     * @param key 参数键名
     * @return 参数键值
     */
    public static String getConfig(String key){
        try {
            // queryString takes the first column of the first row, so a missing key gives null and
            // callers must handle it.
            return Db.use().queryString(CONFIG_SQL, key);
        } catch (SQLException e) {
            // Only the SQL error's message is carried over; the SQLException is not attached as
            // the cause.
            throw new ConfigException("读取配置失败:" + e.getMessage());
        }
    }
}
