/*
 * Runs general printed-text OCR through the Q_CLOUD provider and pulls each recognized line's
 * itemstring out of the JSON reply. imageTextList takes an image URL and returns the lines as a
 * list; getImageTextLocal takes a local path and returns them joined. Both return null for null or
 * empty input. When the reply's message is not "OK", they return an empty result rather than
 * failing.
 */
package com.hn.ocr.qcloud;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.aliyun.oss.common.utils.StringUtils;
import com.hn.ocr.OcrPlatform;
import com.hn.ocr.OcrUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageText {


    /**
     * 返回图片转化字符串的集合
     * @param url
     * @return
     */
    public List<String> imageTextList(String url){
        // Null or empty input yields null, not an empty list, so callers must check for both.
        if(StringUtils.isNullOrEmpty(url)){
            return null;
        }
        String content =  OcrUtil.ocr(OcrPlatform.Q_CLOUD).ocrGeneralUrl(url);
        JSONObject jsonObject = JSONUtil.parseObj(content);
        List<String> stringList= new ArrayList<>();
        // Any reply whose message is not exactly "OK" leaves the list empty; the error details are
        // not surfaced.
        if("OK".equals(jsonObject.get("message"))){
           JSONObject data = (JSONObject)jsonObject.get("data");
            JSONArray items = data.getJSONArray("items");
            for (Object object:items){
                JSONObject jb = (JSONObject)object;
                stringList.add((String)jb.get("itemstring"));
            }
        }
        return stringList;
    }

    /**
     * 返回图片转化后的所有字符串
     * @param address
     * @return
     */
    public String getImageTextLocal(String address){
        if(StringUtils.isNullOrEmpty(address)){
            return null;
        }
       String content = OcrUtil.ocr(OcrPlatform.Q_CLOUD).ocrGeneralPath(address);
        JSONObject jsonObject = JSONUtil.parseObj(content);
        StringBuffer sb = new StringBuffer();
        if("OK".equals(jsonObject.get("message"))){
            JSONObject data = (JSONObject)jsonObject.get("data");
            JSONArray items = data.getJSONArray("items");
            for (Object object:items){
                JSONObject jb = (JSONObject)object;
                // Lines are appended with no separator, e.g. "AB" and "CD" become "ABCD".
                sb.append((String)jb.get("itemstring"));
            }
        }
       return sb.toString();
    }
}
