/*
 * Parsed method: its name, description and @param texts, accessed through Lombok.
 */
package com.hn.doc.xyj.parse;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 方法解析结果
 */
@Data
public class MethodParse {

    private String name;

    private String description;

    /**
     * 参数名 -> @param说明，按声明顺序
     */
    private Map<String, String> params = new LinkedHashMap<>();

    /**
     * Reusing a name replaces its text but keeps its first position in the map.
     */
    public void addParam(String name, String content){
        params.put(name, content);
    }
}
