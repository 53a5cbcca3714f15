/*
 * Holds the description of one API endpoint. It stores the request method, data and content type,
 * URL, status, example text and description, plus four lists of DocData rows for request
 * arguments, request headers, response headers and response arguments. Callers start from create()
 * and either append rows one at a time with the fluent setXxxArg methods or replace a whole list
 * with the plain setters. Doc.setContent then turns the finished object into a JSON string.
 */
package com.hn.doc.xyj.domain;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * doc content
 */
public class DocContent {

    /**
     * Static factory giving a fresh instance whose four lists are empty and whose contentType and
     * status hold their defaults.
     */
    public static DocContent create(){
        return new DocContent();
    }

    /**
     * 设置请求参数
     * @param docData docData
     * @return this
     */
    public DocContent setRequestArg(DocData docData){
        // Appends rather than replaces, so repeated calls build the request argument list in call
        // order; returns this for chaining.
        requestArgs.add(docData);
        return this;
    }

    /**
     * 设置请求头
     * @param docData docData
     * @return this
     */
    public DocContent setRequestHeaderArg(DocData docData){
        requestHeaders.add(docData);
        return this;
    }

    /**
     * 设置响应头
     * @param docData docData
     * @return this
     */
    public DocContent setResponseHeaderArg(DocData docData){
        responseHeaders.add(docData);
        return this;
    }

    /**
     * 设置响应参数
     * @param docData docData
     * @return this
     */
    public DocContent setResponseArg(DocData docData){
        responseArgs.add(docData);
        return this;
    }

    /**
     * 请求方法
     */
    private String requestMethod;

    /**
     * dataType
     */
    private String dataType;

    /**
     * contentType
     */
    private String contentType = "JSON";

    /**
     * 请求参数
     */
    private List<DocData> requestArgs = new ArrayList<>();

    /**
     * 请求头
     */
    private List<DocData> requestHeaders = new ArrayList<>();

    /**
     * 响应头
     */
    private List<DocData> responseHeaders = new ArrayList<>();

    /**
     * 响应参数
     */
    private List<DocData> responseArgs = new ArrayList<>();

    /**
     * url
     */
    private String url;

    /**
     * 状态
     */
    private String status = "有效";

    /**
     * 请求示例
     */
    private String example;

    /**
     * description
     */
    private String description;

    /**
     * Falls back to POST when the stored method is null, empty or only whitespace, so an unset
     * method never reads as blank.
     */
    public String getRequestMethod() {
        if(StrUtil.isBlank(requestMethod)){
            return "POST";
        }
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<DocData> getRequestArgs() {
        return requestArgs;
    }

    /**
     * Discards any rows added earlier through setRequestArg and installs the list built from the
     * given array instead.
     */
    public void setRequestArgs(DocData ...requestArgs) {
        this.requestArgs = DocData.createList(requestArgs);
    }

    /**
     * Keeps the caller's list object itself, so later setRequestArg calls add to that same list
     * and changes the caller makes show up here.
     */
    public void setRequestArgs(List<DocData> docDatas){
        this.requestArgs = docDatas;
    }

    public List<DocData> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(DocData ...requestHeaders) {
        this.requestHeaders = DocData.createList(requestHeaders);
    }

    public List<DocData> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(DocData ...responseHeaders) {
        this.responseHeaders = DocData.createList(responseHeaders);
    }

    public List<DocData> getResponseArgs() {
        return responseArgs;
    }

    public void setResponseArgs(DocData ...responseArgs) {
        this.responseArgs = DocData.createList(responseArgs);
    }

    /**
     * Same sharing as setRequestArgs(List): the given list becomes the response argument list
     * without a copy, so setResponseArg appends to it.
     */
    public void setResponseArgs(List<DocData> docDatas){
        this.responseArgs = docDatas;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
