/*
 * Tests that GenUtils writes config values where HnConfigUtils reads them, either in hn_config or
 * in a given map. It also tests that GenDomain turns a live table into a Java class. Each setter
 * call replaces the earlier value, and a scene puts its name into the key.
 */
package com.hn.utils.generate;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.io.FileUtil;
import cn.hutool.db.Db;
import cn.hutool.db.ds.DSFactory;
import cn.hutool.setting.Setting;
import com.hn.config.HnConfigUtils;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenUtilsTest {

    @Test
    void settersWriteTheStoreThatHnConfigUtilsReads() throws Exception {
        // Dropping hn_config checks that the setters work when the table does not exist yet.
        Db.use().execute("drop table if exists hn_config");
        GenUtils.init(DSFactory.get()).qqMap("first");
        assertEquals("first", HnConfigUtils.getConfig("map.qq.key"));
        GenUtils.init(DSFactory.get()).qqMap("second");
        assertEquals("second", HnConfigUtils.getConfig("map.qq.key"));
        assertEquals(1, Db.use().count("select * from hn_config where config_key = ?", "map.qq.key"));
        // scene("app") puts the scene into the key as map.qq-app.key; a scene never set gives
        // null.
        GenUtils.init(DSFactory.get()).scene("app").qqMap("app");
        assertEquals("app", HnConfigUtils.getConfig("map.qq-app.key"));
        assertNull(HnConfigUtils.getConfig("map.qq-none.key"));
    }

    @Test
    void mapInitFillsTheMapInsteadOfTheTable() {
        Map<String, String> map = new HashMap<>();
        // Values go into the map only, so HnConfigUtils must not see them.
        GenUtils.init(map).dingRobot("token", "secret");
        assertEquals("token", map.get("robot.ding.accessToken"));
        assertNull(HnConfigUtils.getConfig("robot.ding.accessToken"));
    }

    @Test
    void genDomainWritesTheTableAsAClass(@TempDir File dir) throws Exception {
        Db.use().execute("create or replace table sys_demo (id bigint primary key comment '主键',"
                + " user_name varchar(20) comment '用户名', created_at datetime, amount decimal(9,2)) comment '示例表'");
        Setting db = new Setting("config/db.setting");
        GenDomain domain = GenDomain.db(db.get("url"), db.get("user"), db.get("pass")).author("tester");
        // Without a target path genCode must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> domain.genCode("sys_demo"));
        domain.targetPath(dir.getPath() + "/").genCode("sys_demo");
        String code = FileUtil.readUtf8String(new File(dir, "SysDemo.java"));
        // Expected mapping: sys_demo to SysDemo, column comments as field javadoc, snake_case to
        // camelCase, and bigint, varchar, datetime and decimal to Long, String, Date and
        // BigDecimal.
        for (String part : new String[]{"public class SysDemo", "示例表", "@author tester", "主键\n     */\n    private Long id;",
                "用户名\n     */\n    private String userName;", "private Date createdAt;", "private BigDecimal amount;"}) {
            assertTrue(code.contains(part), part + " in " + code);
        }
    }
}
