/*
 * Stores service settings as key/value rows in a configuration table, or in a caller-supplied map
 * when no database is given. The DataSource and URL factories open a Hutool Db and create the
 * table, with a unique index on config_key, when it is missing. The map factory leaves db null.
 * Each provider method builds its keys from a fixed prefix, an optional scene suffix and a field
 * name, then passes each pair to insert. insert writes to the map, or inserts a row and falls back
 * to an update. scene is read on every provider call, so it must be set before the calls it should
 * affect.
 */
package com.hn.utils.generate;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.DbRuntimeException;
import cn.hutool.db.Entity;
import cn.hutool.db.ds.simple.SimpleDataSource;
import cn.hutool.db.sql.SqlExecutor;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.upload.AliUpload;
import com.hn.upload.QiNiuUpload;
import com.hn.upload.TencentUpload;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 代码生成-生成项目基础配置
 */
public class GenUtils {

    private static final Log log = LogFactory.get();

    /**
     * The CREATE TABLE and ALTER TABLE statements in genHnConfig spell this table name literally,
     * so renaming it means changing that SQL too.
     */
    private static final String CONFIG_TABLE = "hn_config";

    /**
     * Stays null when the instance was built from a map, and insert uses that null to choose the
     * map instead of the database.
     */
    private Db db;
    //如果未传数据源，则参数加入map中
    private Map<String, String> map;
    //如果存在多环境情况，则加上存储场景key
    private String scene;

    private GenUtils(){}

    private GenUtils(String url, String user, String pass){
        // The table check and creation run during construction, so a database failure here reaches
        // the caller of init as a DbRuntimeException.
        DataSource ds = new SimpleDataSource(url, user, pass);
        genHnConfig(ds);
    }

    private GenUtils(DataSource ds){
        genHnConfig(ds);
    }

    private GenUtils(Map<String, String> map){
        this.map=map;
    }

    private void genHnConfig(DataSource ds){
        // Creates the configuration table only when it is absent, with the columns that insert and
        // its update fallback write to.
        db = Db.use(ds);
        Connection conn = null;
        try {
            // The LIKE pattern is the exact table name, so the returned string equals CONFIG_TABLE
            // only when the table exists; any other result leads to creation.
            String result = db.queryString("show tables like '".concat(CONFIG_TABLE).concat("'"));
            if (CONFIG_TABLE.equals(result)){
                log.info("数据表已存在：{}",result);
                // Returning early also skips the ALTER TABLE below, so the unique index is added
                // only in the same run that creates the table.
                return;
            }
            // Every SQLException in this block ends in the outer catch, which rethrows it.
            try {
                conn = db.getConnection();
            } catch (SQLException e){
                throw new SQLException("sql连接失败");
            }
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE if not EXISTS `hn_config` (");
            sql.append("  `config_id` int(5) NOT NULL AUTO_INCREMENT COMMENT '参数主键',");
            sql.append("  `config_name` varchar(100) DEFAULT '' COMMENT '参数名称',");
            sql.append("  `config_key` varchar(100) DEFAULT '' COMMENT '参数键名',");
            sql.append("  `config_value` varchar(100) DEFAULT '' COMMENT '参数键值',");
            sql.append("  `create_by` varchar(64) DEFAULT '' COMMENT '创建者',");
            sql.append("  `create_time` datetime DEFAULT NULL COMMENT '创建时间',");
            sql.append("  `update_by` varchar(64) DEFAULT '' COMMENT '更新者',");
            sql.append("  `update_time` datetime DEFAULT NULL COMMENT '更新时间',");
            sql.append("  PRIMARY KEY (`config_id`)");
            sql.append(") ENGINE=InnoDB AUTO_INCREMENT=110 DEFAULT CHARSET=utf8mb4 COMMENT='参数配置表'");
            // Because of IF NOT EXISTS, this statement does nothing if the table already exists by
            // the time it runs.
            int count = SqlExecutor.execute(conn, sql.toString());
            log.info("影响行数：{}",count);
            // The unique index makes a second insert of the same key fail, and insert relies on
            // that failure to switch to an update.
            String uniqueSql = "ALTER TABLE hn_config ADD unique(config_key)";
            SqlExecutor.execute(conn, uniqueSql);
        }
        catch (SQLException e){
            throw new DbRuntimeException("创建数据表失败", e);
        } finally {
            // Runs on every path, including the early return where conn is still null.
            db.closeConnection(conn);
        }
    }

    public static GenUtils init(Map<String, String> map){
        // Map mode touches no database, and getMap later returns this same map object; a null map
        // makes the first provider call throw NullPointerException.
        return new GenUtils(map);
    }

    public static GenUtils init(String url, String user, String pass){
        return new GenUtils(url, user, pass);
    }

    public static GenUtils init(DataSource ds){
        return new GenUtils(ds);
    }

    /**
     * 如果存在多环境情况，则加上存储场景key
     * @param scene
     * @return
     */
    public GenUtils scene(String scene){
        // Affects only provider calls made after it, since each call reads the suffix; jpush and
        // dingRobot do not use it.
        this.scene=scene;
        return this;
    }

    /**
     * 创蓝短信
     * @param apiAccount
     * @param apiSecret
     * @param msgModel
     */
    public GenUtils chuangLan(String apiAccount, String apiSecret, String msgModel){
        // With scene test the prefix becomes sms.chuangLan-test and the first key
        // sms.chuangLan-test.apiAccount; with no scene the key is sms.chuangLan.apiAccount.
        String configKey = getSceneConfigKey("sms.chuangLan");
        insert("【创蓝253】账号", configKey.concat(".apiAccount"), apiAccount);
        insert("【创蓝253】密码", configKey.concat(".apiSecret"), apiSecret);
        insert("【创蓝253】消息模板", configKey.concat(".msgModel"), msgModel);
        return this;
    }

    /**
     * 创瑞短信
     * @param accesskey
     * @param secret
     * @param sign
     * @param templateId
     */
    public GenUtils chuangRui(String accesskey, String secret, String sign, String templateId){
        String configKey = getSceneConfigKey("sms.chuangRui");
        insert("【创瑞短信】开发key", configKey.concat(".accesskey"), accesskey);
        insert("【创瑞短信】开发秘钥", configKey.concat(".secret"), secret);
        insert("【创瑞短信】签名", configKey.concat(".sign"), sign);
        insert("【创瑞短信】模板id", configKey.concat(".templateId"), templateId);
        return this;
    }

    /**
     * 聚合短信
     * @param appkey
     * @param mobanId
     */
    public GenUtils juHe(String appkey, String mobanId){
        String configKey = getSceneConfigKey("sms.juhe");
        insert("【聚合短信】appkey", configKey.concat(".appkey"), appkey);
        insert("【聚合短信】模板ID", configKey.concat(".mobanId"), mobanId);
        return this;
    }

    /**
     * 极光推送
     * @param appkey
     * @param masterSecret
     * @param isProduce
     */
    public GenUtils jpush(String appkey, String masterSecret, boolean isProduce){
        // These keys are fixed and never get the scene suffix, so every scene shares one set of
        // these settings.
        insert("【极光推送】appKey", "push.jpush.appKey", appkey);
        insert("【极光推送】masterSecret", "push.jpush.masterSecret", masterSecret);
        insert("【极光推送】isProduce", "push.jpush.isProduce", String.valueOf(isProduce));
        return this;
    }

    /**
     * 环信
     * @param projectId
     * @param orgName
     * @param appName
     * @param clientId
     * @param clientSecret
     */
    public GenUtils easemob(String projectId, String orgName, String appName, String clientId, String clientSecret){
        String configKey = getSceneConfigKey("im.easemob");
        insert("【环信】projectId", configKey.concat(".projectId"), projectId);
        insert("【环信】Orgname", configKey.concat(".orgName"), orgName);
        insert("【环信】appName", configKey.concat(".appName"), appName);
        insert("【环信】Client ID", configKey.concat(".clientId"), clientId);
        insert("【环信】Client Secret", configKey.concat(".clientSecret"), clientSecret);
        return this;
    }

    /**
     * 支付宝支付
     * @param appId
     * @param publicKey
     * @param privateKey
     * @param serviceUrl
     * @param returnUrl
     * @param notifyUrl
     */
    public GenUtils alipay(String appId, String publicKey, String privateKey, String serviceUrl
            , String returnUrl, String notifyUrl){
        String configKey = getSceneConfigKey("pay.alipay");
        // The stored field name is appid in lower case, unlike the appId parameter, so readers of
        // this key must use the same spelling.
        insert("【支付宝】appId", configKey.concat(".appid"), appId);
        insert("【支付宝】支付宝公钥", configKey.concat(".publicKey"), publicKey);
        insert("【支付宝】应用私钥", configKey.concat(".privateKey"), privateKey);
        insert("【支付宝】应用网关", configKey.concat(".serviceUrl"), serviceUrl);
        insert("【支付宝】同步返回地址", configKey.concat(".returnUrl"), returnUrl);
        insert("【支付宝】异步通知地址", configKey.concat(".notifyUrl"), notifyUrl);
        return this;
    }

    /**
     * 微信支付
     * @param appid
     * @param mchId
     * @param partnerKey
     * @param notifyUrl
     */
    public GenUtils wxPay(String appid, String mchId, String partnerKey, String notifyUrl){
        String configKey = getSceneConfigKey("pay.wx");
        insert("【微信支付】应用ID", configKey.concat(".appid"), appid);
        insert("【微信支付】商户号", configKey.concat(".mchId"), mchId);
        insert("【微信支付】商户密钥", configKey.concat(".partnerKey"), partnerKey);
        insert("【微信支付】异步通知地址", configKey.concat(".notifyUrl"), notifyUrl);
        return this;
    }

    /**
     * 钉钉机器人
     * @param accessToken
     * @param secretKey
     */
    public GenUtils dingRobot(String accessToken, String secretKey){
        // Like jpush, these keys bypass getSceneConfigKey and are the same for every scene.
        insert("【钉钉机器人】访问令牌", "robot.ding.accessToken", accessToken);
        insert("【钉钉机器人】密钥", "robot.ding.secretKey", secretKey);
        return this;
    }

    /**
     * 微信小程序
     * @param appId
     * @param appSecret
     * @return
     */
    public GenUtils wxSmallProgram(String appId, String appSecret){
        String configKey = getSceneConfigKey("wx.smallProgram");
        insert("【微信小程序】appId", configKey.concat(".appId"), appId);
        insert("【微信小程序】appSecret", configKey.concat(".appSecret"), appSecret);
        return this;
    }

    /**
     * 腾讯地图
     * @param key
     * @return
     */
    public GenUtils qqMap(String key){
        String configKey = getSceneConfigKey("map.qq");
        insert("【腾讯地图】key", configKey.concat(".key"), key);
        return this;
    }

    /**
     * 阿里云存储
     * @param param
     * @return
     */
    public GenUtils uploadAli(AliUpload.Param param){
        String configKey = getSceneConfigKey("upload.ali");
        // Each getter value is passed on as returned, so a null from the param object is stored as
        // null.
        insert("【阿里云存储】endpoint", configKey.concat(".endpoint"), param.getEndpoint());
        insert("【阿里云存储】accessKey", configKey.concat(".accessKey"), param.getAccessKey());
        insert("【阿里云存储】secretKey", configKey.concat(".secretKey"), param.getSecretKey());
        insert("【阿里云存储】bucket", configKey.concat(".bucket"), param.getBucket());
        insert("【阿里云存储】fileUrl", configKey.concat(".fileUrl"), param.getFileUrl());
        return this;
    }

    /**
     * 七牛云存储
     * @param param
     * @return
     */
    public GenUtils uploadQiNiu(QiNiuUpload.Param param){
        String configKey = getSceneConfigKey("upload.qiNiu");
        insert("【七牛云存储】accessKey", configKey.concat(".accessKey"), param.getAccessKey());
        insert("【七牛云存储】secretKey", configKey.concat(".secretKey"), param.getSecretKey());
        insert("【七牛云存储】bucket", configKey.concat(".bucket"), param.getBucket());
        insert("【七牛云存储】fileUrl", configKey.concat(".fileUrl"), param.getFileUrl());
        insert("【七牛云存储】区域名称region", configKey.concat(".region"), param.getRegion());
        return this;
    }

    /**
     * 腾讯云存储
     * @param param
     * @return
     */
    public GenUtils uploadTencent(TencentUpload.Param param){
        String configKey = getSceneConfigKey("upload.tencent");
        insert("【腾讯云存储】secretId", configKey.concat(".secretId"), param.getSecretId());
        insert("【腾讯云存储】secretKey", configKey.concat(".secretKey"), param.getSecretKey());
        insert("【腾讯云存储】region", configKey.concat(".region"), param.getRegion());
        insert("【腾讯云存储】bucket", configKey.concat(".bucket"), param.getBucket());
        insert("【腾讯云存储】fileUrl", configKey.concat(".fileUrl"), param.getFileUrl());
        return this;
    }

    private String getSceneConfigKey(String configKey){
        // A blank scene counts as unset. Otherwise map.qq with scene prod becomes map.qq-prod.
        if (StrUtil.isNotBlank(scene)){
            configKey = configKey.concat("-").concat(scene);
        }
        return configKey;
    }

    private void insert(String configName,String configKey,String configValue){
        if (db==null){
            // A repeated key overwrites the earlier value, which matches the update fallback used
            // for the table.
            map.put(configKey, configValue);
            return;
        }
        Entity entity = Entity.create(CONFIG_TABLE)
                .set("config_name", configName)
                .set("config_key", configKey)
                .set("config_value", configValue)
                .set("create_time", new Date());
        try {
            // Any SQLException from the insert, not only a duplicate key, leads to the update
            // below.
            db.insert(entity);
        } catch (SQLException e) {
            // 插入失败视为配置已存在，改为按config_key更新
            log.debug("{}已存在配置,更新配置config_name={}",configKey,configName);
            entity = Entity.create()
                    .set("config_name", configName)
                    .set("config_value", configValue)
                    .set("update_time", new Date());
            // The update matches on config_key alone and leaves create_time as first written,
            // setting update_time instead.
            Entity whereEntity = Entity.create(CONFIG_TABLE).set("config_key", configKey);
            try {
                db.update(entity,whereEntity);
            } catch (SQLException e1) {
                // An update failure is only logged, so the chained call goes on and the caller is
                // not told that this key was not saved.
                log.error("{}已存在配置,更新配置config_name={}失败",configKey,configName);
            }
        }
    }

    public Map<String, String> getMap() {
        // Returns null for database-backed instances, since only init(Map) sets map.
        return map;
    }
}
