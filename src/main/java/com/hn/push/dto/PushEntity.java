package com.hn.push.dto;

import cn.hutool.json.JSONObject;

import java.util.Collection;

import lombok.Data;

/**
 * 推送消息
 */
@Data
public class PushEntity {

    //标题
    private String title;
    //内容
    private String content;
    //附加参数
    private JSONObject paramJson;
    //推送的用户别名
    private Collection<String> singleUserAlias;
}
