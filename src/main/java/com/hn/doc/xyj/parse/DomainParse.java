/*
 * Result of parsing one entity class: its name, source path and fields, each field holding a name,
 * type and comment.
 */
package com.hn.doc.xyj.parse;

import java.util.List;

import lombok.Data;

/**
 * 实体类解析结果
 */
@Data
public class DomainParse {

    private String className;

    private String javaSrcPath;

    private List<Field> fieldList;

    /**
     * Returns a new empty Field only; the caller must add it to fieldList.
     */
    public Field createField(){
        return new Field();
    }

    /**
     * 字段
     */
    @Data
    public static class Field {

        private String name;

        private String type;

        private String comment;
    }
}
