/*
 * Tests the DingTalk approval utility end to end against DingStub. A template is saved from the
 * @Process fields of Leave, and an instance is created from convert's output. That instance is
 * then read back, listed by id, counted as a to-do and found in the user's template list until the
 * template is deleted. The static config step writes the DingTalk app settings into hn_config, and
 * the role and space tests reuse it.
 */
package com.hn.utils.dingtalk;

import static com.hn.utils.dingtalk.DingProcessInstanceUtil.*;
import static com.hn.utils.dingtalk.constant.ProcessFormType.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.date.DateUtil;
import cn.hutool.db.Db;
import cn.hutool.db.ds.DSFactory;
import com.dingtalk.api.request.OapiProcessinstanceCreateRequest;
import com.dingtalk.api.request.OapiProcessinstanceCreateRequest.FormComponentValueVo;
import com.dingtalk.api.response.OapiProcessinstanceGetResponse.ProcessInstanceTopVo;
import com.hn.utils.dingtalk.annotation.Process;
import com.hn.utils.dingtalk.domain.ProcessListIdsVo;
import com.hn.utils.dingtalk.exception.DingTalkException;
import com.hn.utils.generate.GenUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the DingTalk stand-in (stubs/src/DingStub.java). */
class DingProcessInstanceUtilTest {

    @BeforeAll
    static void config() throws Exception {
        GenUtils.init(DSFactory.get());
        // Each pair is one setting: {"agentId", "9"} writes config_name 钉钉agentId, config_key
        // ding.agentId and value 9, and the value is passed twice, once for the update clause.
        for (String[] c : new String[][]{{"appKey", "test-key"}, {"appSecret", "test-secret"}, {"agentId", "9"}}) {
            Db.use().execute("insert into hn_config (config_name, config_key, config_value) values (?, ?, ?)"
                    + " on duplicate key update config_value = ?", "钉钉" + c[0], "ding." + c[0], c[1], c[1]);
        }
    }

    /**
     * Only reason, kind and start are set and non-blank, so the instance read back is expected to
     * hold exactly 事由, 类型 and 开始.
     */
    static class Leave {
        @Process(name = "事由") String reason = "病假";
        /**
         * Kind 1 is expected as 年假, while an unmapped 3 stays "3".
         */
        @Process(name = "类型", readConverterExp = "1=年假,2=事假") Integer kind = 1;
        @Process(name = "开始", formType = DDDateField) Date start = DateUtil.parseDate("2024-05-02");
        /**
         * The date is formatted as yyyy-MM-dd before the expression is applied, so 2024-05-01
         * becomes 劳动节.
         */
        @Process(name = "节日", formType = DDDateField, readConverterExp = "2024-05-01=劳动节") Date day;
        @Process(name = "备注") String remark = " ";
        @Process(name = "照片", formType = DDPhotoField) String photos;
        @Process(name = "附件", formType = DDAttachment) String files;
        @Process(name = "物品", formType = TableField) List<Item> items;
        /**
         * Each ';'-separated JSON object is one row, its name under 名称 and its value under 值; an
         * object without value gives only 名称.
         */
        @Process(name = "说明", formType = TableField) String notes;
    }

    static class Item {
        @Process(name = "名称") String name = "笔";
        @Process(name = "数量") String count;
    }

    /**
     * A TreeMap lets the assertions compare against Map.of regardless of order.
     */
    private static Map<String, String> form(List<FormComponentValueVo> list) {
        Map<String, String> form = new TreeMap<>();
        list.forEach(v -> form.put(v.getName(), v.getValue()));
        return form;
    }

    @Test
    void templateInstanceAndQueries() {
        String code = saveProcessModel("请假", null, Leave.class);
        // Instances from earlier tests stay RUNNING in the stub, so only the rise by one is
        // checked.
        long todo = gettodonum("boss");
        OapiProcessinstanceCreateRequest request = new OapiProcessinstanceCreateRequest();
        request.setProcessCode(code);
        request.setOriginatorUserId("u1");
        request.setApprovers("boss");
        request.setDeptId(1L);
        request.setFormComponentValues(convert(new Leave()).getList());
        String id = create(request);
        ProcessInstanceTopVo instance = get(id);
        assertEquals("u1", instance.getOriginatorUserid());
        Map<String, String> form = new TreeMap<>();
        instance.getFormComponentValues().forEach(v -> form.put(v.getName(), v.getValue()));
        assertEquals(Map.of("事由", "病假", "类型", "年假", "开始", "2024-05-02"), form);
        ProcessListIdsVo ids = new ProcessListIdsVo();
        ids.setProcessCode(code);
        // Exactly this id is expected, since the template code was made by this test.
        ids.setStartTime(System.currentTimeMillis() - 60000);
        assertEquals(List.of(id), listIds(ids).getList());
        assertEquals(todo + 1, gettodonum("boss"));
        assertTrue(listbyuserid("u1", 0L, 100L).getProcessList().stream().anyMatch(p -> code.equals(p.getProcessCode())));
        assertNotNull(cspaceInfo("u1").getSpaceId());
        delProcessModel(code);
        assertTrue(listbyuserid("u1", 0L, 100L).getProcessList().stream().noneMatch(p -> code.equals(p.getProcessCode())));
    }

    @Test
    void blankOriginatorFailsBeforeAnyRequestAndAnErrcodeThrows() {
        DingTalkException e = assertThrows(DingTalkException.class, () -> create(new OapiProcessinstanceCreateRequest()));
        assertEquals("当前用户未绑定钉钉用户", e.getMessage());
        // The stub answers an unknown id with errcode 40044 and a message ending in the id, and
        // the exception message must end the same way.
        e = assertThrows(DingTalkException.class, () -> get("no-such-id"));
        assertTrue(e.getMessage().endsWith("no-such-id"), e.getMessage());
    }

    @Test
    void convertFormatsThenTranslates() {
        Leave leave = new Leave();
        leave.reason = null;
        leave.kind = 3;
        leave.day = DateUtil.parseDate("2024-05-01");
        leave.photos = "a.png;b.png";
        leave.files = "{\"fileId\":\"1\"};{\"fileId\":\"2\"}";
        leave.items = new ArrayList<>(List.of(new Item(), new Item())); // convert casts a List to ArrayList
        leave.notes = "{\"name\":\"n\",\"value\":\"v\"};{\"name\":\"m\"}";
        assertEquals(Map.of("类型", "3", "开始", "2024-05-02", "节日", "劳动节", "照片", "[\"a.png\",\"b.png\"]",
                "附件", "[{\"fileId\":\"1\"},{\"fileId\":\"2\"}]",
                "物品", "[[{\"name\":\"名称\",\"value\":\"笔\"}],[{\"name\":\"名称\",\"value\":\"笔\"}]]",
                "说明", "[[{\"name\":\"名称\",\"value\":\"n\"},{\"name\":\"值\",\"value\":\"v\"}],[{\"name\":\"名称\",\"value\":\"m\"}]]"),
                form(convert(leave).getList()));
    }

    @Test
    void reverseByExpRules() {
        // The first pair for the value wins, and the bare x does not stop the search; a value with
        // no pair comes back unchanged; 1,2=b must throw.
        assertEquals("a", reverseByExp("1", "x,1=a,1=b"));
        assertEquals("3", reverseByExp("3", "1=a"));
        assertThrows(DingTalkException.class, () -> reverseByExp("1", "1,2=b"));
    }
}
