/*
 * Describes one table of the current database as a TableInfo, using information_schema queries
 * scoped to database(): first the table comment, then one ColumnInfo per column in declared order.
 * Each column gets a Java type name mapped from its SQL data type and a lower-camel field name,
 * and the column whose key is PRI becomes the primary key. Both constructors end in a single Db
 * wrapper that later getTable calls share. The name converters and the type mapping are static
 * helpers.
 */
package com.hn.utils.table;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.ds.simple.SimpleDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * 读取数据表结构(information_schema)
 */
public class TableUtils {

    /**
     * Both queries filter on database(), so the table must sit in the schema the connection
     * currently uses. A table from another schema yields no columns.
     */
    private static final String TABLE_SQL = "select table_comment from information_schema.tables"
            + " where table_schema = database() and table_name = ?";
    /**
     * ordinal_position keeps the columns in declared order, and getTable copies that order
     * unchanged into the column list.
     */
    private static final String COLUMN_SQL = "select column_name, column_comment, data_type, column_key"
            + " from information_schema.columns where table_schema = database() and table_name = ?"
            + " order by ordinal_position";

    private final Db db;

    public TableUtils(String jdbcUrl, String user, String pass){
        // Wraps the URL and credentials in hutool's SimpleDataSource and delegates to the
        // DataSource constructor.
        this(new SimpleDataSource(jdbcUrl, user, pass));
    }

    public TableUtils(DataSource dataSource){
        db = Db.use(dataSource);
    }

    /**
     * 下划线转大驼峰，如 sys_user -> SysUser
     */
    public static String nameConvertUpperCamel(String name){
        // Lower-camels the name first, then raises its first letter: sys_user becomes sysUser,
        // then SysUser.
        return StrUtil.upperFirst(nameConvertLowerCamel(name));
    }

    /**
     * 下划线转小驼峰，如 sys_user -> sysUser
     */
    public static String nameConvertLowerCamel(String name){
        // Lowercasing first means SYS_USER also gives sysUser. A null name throws here on
        // toLowerCase.
        return StrUtil.toCamelCase(name.toLowerCase());
    }

    /**
     * 获取数据表信息
     * @param tableName 表名
     * @return 表注释、字段、主键
     */
    public TableInfo getTable(String tableName) throws SQLException {
        TableInfo table = new TableInfo();
        table.setTableComment(db.queryString(TABLE_SQL, tableName));
        List<ColumnInfo> columns = new ArrayList<>();
        for (Entity entity : db.query(COLUMN_SQL, tableName)) {
            ColumnInfo column = new ColumnInfo();
            column.setColumnName(entity.getStr("column_name"));
            column.setColumnComment(entity.getStr("column_comment"));
            column.setJavaType(javaType(entity.getStr("data_type")));
            column.setFieldName(nameConvertLowerCamel(column.getColumnName()));
            // Only a column_key equal to PRI marks the key. With a composite key each PRI column
            // replaces the previous one, so the last in ordinal order remains. A table without one
            // leaves primaryKey null.
            if ("PRI".equals(entity.getStr("column_key"))) {
                table.setPrimaryKey(column);
            }
            columns.add(column);
        }
        table.setColumns(columns);
        return table;
    }

    /**
     * 数据库类型转java类型
     */
    private static String javaType(String dataType){
        // Matches the lowercased type name. Any type not listed, such as varchar, text or json,
        // falls through to String.
        switch (dataType.toLowerCase()) {
            case "tinyint": case "smallint": case "mediumint": case "int": case "integer":
                return "Integer";
            case "bigint":
                return "Long";
            case "float":
                return "Float";
            case "double":
                return "Double";
            case "decimal":
                return "BigDecimal";
            case "bit": case "boolean":
                return "Boolean";
            case "date": case "datetime": case "timestamp": case "time":
                return "Date";
            default:
                return "String";
        }
    }
}
