/*
 * Runs the whole generation chain once. It connects GenUtils to the database named in
 * config/db.setting, prints a value read back through HnConfigUtils, recreates table sys_notice
 * and generates a domain class from it, then prints the generated source.
 */
import cn.hutool.core.io.FileUtil;
import cn.hutool.db.Db;
import cn.hutool.setting.Setting;
import com.hn.config.HnConfigUtils;
import com.hn.utils.generate.GenDomain;
import com.hn.utils.generate.GenUtils;
import java.io.File;

/**
 * 示例：GenUtils写配置 -> HnConfigUtils读配置 -> GenDomain按数据表生成domain类
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Setting db = new Setting("config/db.setting");
        GenUtils.init(db.get("url"), db.get("user"), db.get("pass")).qqMap("example-key");
        System.out.println("map.qq.key = " + HnConfigUtils.getConfig("map.qq.key"));

        // Replaces any earlier sys_notice, so each run generates from the same three commented
        // columns and the table comment.
        Db.use().execute("create or replace table sys_notice (notice_id int primary key comment '公告ID',"
                + " notice_title varchar(50) comment '公告标题', create_time datetime comment '创建时间') comment '通知公告表'");
        GenDomain.db(db.get("url"), db.get("user"), db.get("pass")).author("example")
                .targetPath("target/example/").genCode("sys_notice");
        // Expects the generator to have written the class for table sys_notice as SysNotice.java
        // under the target path given above.
        System.out.println(FileUtil.readUtf8String(new File("target/example/SysNotice.java")));
    }
}
