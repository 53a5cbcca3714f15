/*
 * Holds the status, message, count, clustered data and cluster id fields of a Tencent map service
 * reply, as a plain bean with one getter and one setter per field. status and count are Integer,
 * so they stay null when absent rather than defaulting to zero; data and cluster are kept as raw
 * strings.
 */
package com.hn.map.qq.domain;

public class QqMapResult {

    //状态码 请参考状态码说明 ,执行失败时必填
    private Integer status;
    //详细说明
    private String message;
    //符合输入条件的POI数目 只有在正常返回时会有count字段，默认不输出
    private Integer count;

    //POI聚类结果数据 在传入sort=distance（距离由近到远）以及filter地址条件时，若对聚类进行查询，会返回此节点数据，默认不输出
    private String data;
    //POI聚类聚类id 若对POI进行聚类搜索，在data里可以找到每个聚类内部的一级、二级具体id，调用聚类内部搜索即可
    private String cluster;

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Integer getCount() {
        return count;
    }

    public String getData() {
        return data;
    }

    public String getCluster() {
        return cluster;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

}
