/*
 * Turns an entity class into API request parameter rows. Each field in the ParseUtils.domain
 * result becomes one DocData with its name, unified type and comment, and the rows keep the order
 * of the parse result's field list.
 */
package com.hn.doc.xyj;

import com.hn.doc.xyj.domain.DocData;
import com.hn.doc.xyj.parse.DomainParse;
import com.hn.doc.xyj.parse.ParseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 接口文档
 */
public class Xyj {

    /**
     * 实体类转为接口请求参数
     * @param clazz 实体类，源码需在src/main/java下
     * @return 请求参数
     */
    public List<DocData> req(Class clazz){
        List<DocData> docDatas = new ArrayList<>();
        for (DomainParse.Field field : ParseUtils.domain(clazz).getFieldList()) {
            DocData docData = new DocData();
            docData.setName(field.getName());
            docData.setType(ParseUtils.unifyType(field.getType()));
            docData.setDescription(field.getComment());
            docDatas.add(docData);
        }
        return docDatas;
    }
}
