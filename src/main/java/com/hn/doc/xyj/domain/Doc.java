package com.hn.doc.xyj.domain;

import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 文档
 */
public class Doc {

    /**
     * Holds whatever the setters have put in. build returns this same map, so setter calls made
     * after build still change it.
     */
    private Map map = new HashMap(3);

    public Doc setParentId(String parentId){
        map.put("parentId", parentId);
        return this;
    }

    public Doc setName(String name){
        map.put("name", name);
        return this;
    }

    /**
     * 设置工程ID
     * @param projectId 工程ID
     * @return Doc
     */
    public Doc setProjectId(String projectId){
        map.put("projectId", projectId);
        return this;
    }

    public String getDocId(){
        // Throws NullPointerException if setDocId was never called.
        return map.get("docId").toString();
    }

    /**
     * 设置文档ID
     * @param docId 文档ID
     * @return Doc
     */
    public Doc setDocId(String docId){
        map.put("docId", docId);
        return this;
    }

    /**
     * 设置文档类型
     * @param type 文档类型
     * @return Doc
     */
    public Doc setType(String type){
        map.put("type", type);
        return this;
    }

    public Doc setComment(String comment){
        map.put("comment", comment);
        return this;
    }

    /**
     * 设置文档内容
     * @param content 文档内容
     * @return Doc
     */
    public Doc setContent(DocContent content){
        // Content is stored as a JSON string made at this call, so later changes to the DocContent
        // object are not reflected.
        map.put("content", JSONUtil.toJsonStr(content));
        return this;
    }

    public Map build(){
        return this.map;
    }
}
