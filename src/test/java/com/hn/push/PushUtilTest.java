/*
 * Stores JPush settings through GenUtils, then sends single and group pushes through
 * PushUtil.jpushService and reads msg_id from each JSON answer. One test checks that a push with
 * no parameters sends nothing, the other that a null alias in a group does not stop the push.
 */
package com.hn.push;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.db.ds.DSFactory;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.hn.push.dto.PushEntity;
import com.hn.utils.generate.GenUtils;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the JPush stand-in (stubs/src/JpushStub.java). */
class PushUtilTest {

    @BeforeAll
    static void config() {
        GenUtils.init(DSFactory.get()).jpush("0123456789abcdef01234567", "76543210fedcba9876543210", false);
    }

    private static PushEntity entity(JSONObject paramJson, String... alias) {
        PushEntity entity = new PushEntity();
        entity.setTitle("新订单");
        entity.setContent("您有一笔新订单");
        entity.setParamJson(paramJson);
        // A modifiable ArrayList copy of the aliases, with any nulls kept.
        entity.setSingleUserAlias(new ArrayList<>(Arrays.asList(alias)));
        return entity;
    }

    private static long msgId(String answer) {
        // getLong returns a Long, so unboxing it into long throws when msg_id is missing from the
        // answer.
        return JSONUtil.parseObj(answer).getLong("msg_id");
    }

    @Test
    void singlePushAnswersAMsgIdAndANullParamJsonSendsNothing() {
        long first = msgId(PushUtil.jpushService.pushMsgSingle(entity(JSONUtil.createObj().set("orderId", 7), "u1")));
        // A null paramJson returns an empty string without sending. The next check confirms it:
        // the following push gets first + 1, not first + 2.
        assertEquals("", PushUtil.jpushService.pushMsgSingle(entity(null, "u1")));
        // the stand-in gives each push it receives the next msg_id
        assertEquals(first + 1, msgId(PushUtil.jpushService.pushMsgSingle(entity(JSONUtil.createObj(), "u1"))));
    }

    @Test
    void groupPushDropsTheNullAlias() {
        String answer = PushUtil.jpushService.pushMsgGroup(entity(JSONUtil.createObj().set("orderId", 8), "a", null, "b"));
        // A positive msg_id shows the group push succeeded despite the null alias.
        assertTrue(msgId(answer) > 0, answer);
    }
}
