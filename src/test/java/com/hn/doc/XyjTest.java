/*
 * Builds a document from the request arguments Xyj derives from TableInfo and checks the JSON that
 * Doc.build gives for its content. It covers the defaults DocContent.create sets, the arguments in
 * field order, and the response arguments in the order they were set.
 */
package com.hn.doc;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.hn.doc.xyj.Xyj;
import com.hn.doc.xyj.domain.Doc;
import com.hn.doc.xyj.domain.DocContent;
import com.hn.doc.xyj.domain.DocData;
import com.hn.doc.xyj.domain.Project;
import com.hn.utils.table.TableInfo;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class XyjTest {

    @Test
    void reqArgsGoIntoTheDocInOrderWithTheDefaults() {
        List<DocData> args = new Xyj().req(TableInfo.class);
        DocContent content = DocContent.create();
        content.setRequestArgs(args);
        // setResponseArg appends and returns the content, so the chain adds primaryKey (index 2)
        // and then tableComment (index 0), in that order.
        content.setResponseArg(args.get(2)).setResponseArg(args.get(0));
        JSONObject json = JSONUtil.parseObj(new Doc().setContent(content).build().get("content"));
        assertEquals("POST JSON 有效", json.get("requestMethod") + " " + json.get("contentType") + " " + json.get("status"));
        String first = "{'name':'tableComment','type':'string','description':'表注释'}";
        String third = "{'name':'primaryKey','type':'unkown','description':'主键字段'}";
        assertEquals("[" + first + ",{'name':'columns','type':'unkown','description':'字段'}," + third + "]",
                json.getStr("requestArgs").replace('"', '\''));
        assertEquals("[" + third + "," + first + "]", json.getStr("responseArgs").replace('"', '\''));
        // Project.build gives a map holding only the name that was set.
        assertEquals(Map.of("name", "n"), new Project().setName("n").build());
    }
}
