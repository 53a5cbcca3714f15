package com.hn.utils.table;

import lombok.Data;

/**
 * 数据表字段
 */
@Data
public class ColumnInfo {

    //字段名
    private String columnName;
    //字段注释
    private String columnComment;
    //java类型
    private String javaType;
    //属性名(小驼峰)
    private String fieldName;
}
