/*
 * Tests the role utilities against the two role groups seeded in DingStub, reusing the approval
 * test's config.
 */
package com.hn.utils.dingtalk;

import static com.hn.utils.dingtalk.DingRoleUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dingtalk.api.response.OapiRoleListResponse.OpenRole;
import com.hn.utils.dingtalk.exception.DingTalkException;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the DingTalk stand-in (stubs/src/DingStub.java) and its seeded role groups. */
class DingRoleUtilsTest {

    @BeforeAll
    static void config() throws Exception {
        DingProcessInstanceUtilTest.config();
    }

    @Test
    void listRoleFlattensTheGroups() {
        assertEquals(List.of("主管理员", "子管理员", "负责人", "财务"),
                listRole().stream().map(OpenRole::getName).collect(Collectors.toList()));
    }

    @Test
    void rolesChangeForKnownRolesOnly() {
        // Index 2 is 负责人; in a fresh stub ids run from 1001 (the space) through 1002–1004 and then
        // 1005, so this is "1005".
        String role = String.valueOf(listRole().get(2).getId());
        addRolesForemps(role, "u1,u2");
        delRolesForemps(role, "u1");
        assertThrows(DingTalkException.class, () -> addRolesForemps("1", "u1"));
        assertThrows(DingTalkException.class, () -> delRolesForemps(role + ",1", "u1"));
    }
}
