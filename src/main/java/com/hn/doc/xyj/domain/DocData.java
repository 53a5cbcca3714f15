/*
 * One request or response parameter row; Lombok @Data supplies the accessors.
 */
package com.hn.doc.xyj.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * 接口的一个请求或响应参数
 */
@Data
public class DocData {

    /**
     * 参数名
     */
    private String name;

    /**
     * 类型
     */
    private String type;

    /**
     * 描述
     */
    private String description;

    /**
     * Copies the arguments into a new ArrayList, so the returned list can grow, unlike the
     * fixed-size Arrays.asList view.
     */
    public static List<DocData> createList(DocData... docDatas){
        return new ArrayList<>(Arrays.asList(docDatas));
    }
}
