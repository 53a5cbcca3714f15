package com.hn.utils.table;

import java.util.List;

import lombok.Data;

/**
 * 数据表
 */
@Data
public class TableInfo {

    //表注释
    private String tableComment;
    //字段
    private List<ColumnInfo> columns;
    //主键字段
    private ColumnInfo primaryKey;
}
