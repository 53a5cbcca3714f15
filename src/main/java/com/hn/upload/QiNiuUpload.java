/*
 * Implements FileUpload for Qiniu storage through the Qiniu SDK. Keys, bucket, base URL and region
 * come from a Param, which is either passed in or read from configuration under upload.qiNiu, with
 * "-scene" appended when a scene is given. Both upload overrides read the entire content into a
 * byte array. The private byte upload then builds a new Configuration, UploadManager and token on
 * each call and returns the key it was given. getTempDownUrl signs a private download link from
 * the base URL and the encoded key.
 */
package com.hn.upload;

import cn.hutool.core.exceptions.UtilException;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.google.gson.Gson;
import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.utils.AssertUtils;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Response;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.DefaultPutRet;
import com.qiniu.util.Auth;
import com.qiniu.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import lombok.Data;

/**
 * 七牛云文件上传工具类<br>
 *     fileUrl：七牛域名
 */
public class QiNiuUpload extends AbstractFileUpload {
    private static final Log log = LogFactory.get();

    /**
     * Set only by the constructors, after checkParam has accepted it.
     */
    private Param param;


    private static final String CONFIG_KEY = "upload.qiNiu";


    /**
     * Returns an empty Param for callers to fill through its setters before passing it to
     * QiNiuUpload(Param).
     */
    public static Param createParam() {
        return new Param();
    }
    /**
     * 传入配置文件参数
     * @param param
     */
    public QiNiuUpload(Param param) {
        checkParam(param);
        this.param = param;
    }

    /**
     * @param scene 场景，根据场景获取配置
     */
    public QiNiuUpload(String scene) {
        Param param = getRequestParam(scene);
        checkParam(param);
        this.param = param;
    }

    @Override
    public String getFileBaseUrl() {
        return param.fileUrl;
    }

    /**
     * 获取临时访问URL<br>
     * @param key 七牛云key
     * @param expireTime 过期时间(分钟)
     * @return 临时下载链接
     */
    @Override
    public String getTempDownUrl(String key,Integer expireTime){
        String domainOfBucket = param.fileUrl;
        String encodedFileName = null;
        try {
            // URLEncoder writes spaces as "+", so they are replaced with %20. It also encodes "/",
            // so "test/a b.png" becomes "test%2Fa%20b.png".
            encodedFileName = URLEncoder.encode(key, "utf-8")
                    .replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new UploadException("\u4e03\u725b\u4e91\u5b58\u50a8URLEncoder\u7f16\u7801\u5f02\u5e38");
        }
        // Joined with a single "/", so a fileUrl that already ends in "/" produces a double slash.
        String publicUrl = String.format("%s/%s", domainOfBucket, encodedFileName);
        Auth auth = Auth.create(param.accessKey, param.secretKey);
        // Minutes are converted to seconds, so 30 becomes 1800. A null expireTime throws
        // NullPointerException when it is unboxed.
        long expireInSeconds = expireTime * 60L;
        return auth.privateDownloadUrl(publicUrl, expireInSeconds);
    }

    /**
     * 七牛云文件上传Token
     * @return token
     */
    @Override
    public String getToken(){
        Auth auth = Auth.create(param.accessKey,param.secretKey);
        // The token is scoped to the configured bucket and is created again on every upload.
        return auth.uploadToken(param.bucket);
    }

    /**
     * 上传文件
     * @param bytes 文件转换的byte数组
     * @param key 文件名称 此文件名称相当于七牛云的key 如：test/image.png
     * @return
     */
    private String uploadFile(byte[] bytes, String key){
        // A zero-length array arrives here both for empty content and when the reading override
        // caught an IOException, and both cases are rejected.
        if(bytes.length <= 0){
            AssertUtils.error(UploadException.exception("\u4e03\u725b\u4e91\u83b7\u53d6getBytes\u5931\u8d25"));
        }
        // The region is resolved on each upload, so an unknown region name is not reported at
        // construction and only fails at this point.
        Configuration cfg = param.configuration();
        UploadManager uploadManager = new UploadManager(cfg);
        String upToken = getToken();
        Response response = null;
        try {
            response = uploadManager.put(bytes, key, upToken);
            // The response body is parsed only for the log line; the method returns the key it was
            // passed, not ret.key.
            DefaultPutRet ret = new Gson().fromJson(response.bodyString(), DefaultPutRet.class);
            log.info("\u4e03\u725b\u4e91\u4e0a\u4f20\u6210\u529f \u6587\u4ef6\u8def\u5f84:{} hash:{}",ret.key,ret.hash);
        } catch (QiniuException ex){
            // The SDK's response is logged, then the failure is rethrown as an UploadException
            // carrying the SDK message.
            response = ex.response;
            log.info("\u4e03\u725b\u4e91\u4e0a\u4f20\u5931\u8d25 \u6587\u4ef6\u8def\u5f84:{} hash:{}",response);
            throw new UploadException("Qiniu upload failed: " + ex.getMessage());
        }
        return key;
    }

    /**
     * 上传文件
     * @param file
     * @param key
     * @return
     */
    @Override
    public String uploadFile(File file, String key) {
        AssertUtils.notNull(file, UploadException.exception("\u4e03\u725b\u4e91\u4e0a\u4f20\u6587\u4ef6\u4e0d\u80fd\u4e3a\u7a7a"));
        // Starting from an empty array sends a failed read to the zero-length check instead of to
        // a null.
        byte[] bytes = new byte[0];
        // try-with-resources closes the file stream. The path-based overloads in
        // AbstractFileUpload also end up here.
        try (InputStream in = FileUtil.getInputStream(file)) {
            bytes = IOUtils.toByteArray(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uploadFile(bytes, key);
    }

    /**
     * 上传文件
     * @param is
     * @param key
     * @return
     */
    @Override
    public String uploadFile(InputStream is, String key){
        AssertUtils.notNull(is, UploadException.exception("\u4e03\u725b\u4e91\u4e0a\u4f20\u6587\u4ef6\u4e0d\u80fd\u4e3a\u7a7a"));
        byte[] bytes = new byte[0];
        try {
            // The stream is not closed here. The MultipartFile path in AbstractFileUpload closes
            // it after this returns.
            bytes = IOUtils.toByteArray(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uploadFile(bytes,key);
    }

    /**
     * 校验参数
     * @param param param
     */
    private void checkParam(Param param) {
        // Only null is checked, so empty strings pass; a bad region is caught later, in
        // configuration().
        AssertUtils.notNull(param, "param is null");
        AssertUtils.notNull(param.accessKey,
                ConfigException.exception("\u4e03\u725b\u4e91\u5b58\u50a8accessKey\u672a\u914d\u7f6e"));
        AssertUtils.notNull(param.secretKey,
                ConfigException.exception("\u4e03\u725b\u4e91\u5b58\u50a8secretKey\u672a\u914d\u7f6e"));
        AssertUtils.notNull(param.bucket,
                ConfigException.exception("\u4e03\u725b\u4e91\u5b58\u50a8bucketName\u672a\u914d\u7f6e"));
        AssertUtils.notNull(param.fileUrl,
                ConfigException.exception("\u4e03\u725b\u4e91\u5b58\u50a8fileUrl\u672a\u914d\u7f6e"));
        AssertUtils.notNull(param.region,
                ConfigException.exception("\u4e03\u725b\u4e91\u5b58\u50a8\u533a\u57df\u540d\u79f0region\u672a\u914d\u7f6e"));
    }

    /**
     * 获取参数
     * @param scene
     * @return
     */
    private Param getRequestParam(String scene) {
        String configKey = CONFIG_KEY;
        if(StrUtil.isNotBlank(scene)) {
            // Example: scene "avatar" reads keys such as "upload.qiNiu-avatar.accessKey".
            configKey = configKey.concat("-").concat(scene);
        }
        String accessKey = HnConfigUtils.getConfig(configKey.concat(".accessKey"));
        String secretKey = HnConfigUtils.getConfig(configKey.concat(".secretKey"));
        String bucket = HnConfigUtils.getConfig(configKey.concat(".bucket"));
        String fileUrl = HnConfigUtils.getConfig(configKey.concat(".fileUrl"));
        String region = HnConfigUtils.getConfig(configKey.concat(".region"));

        Param param = new Param();
        param.setAccessKey(accessKey);
        param.setSecretKey(secretKey);
        param.setBucket(bucket);
        param.setFileUrl(fileUrl);
        param.setRegion(region);

        return param;
    }

    @Data
    public static class Param {

        private String accessKey;
        private String secretKey;
        private String bucket;
        private String fileUrl;
        private String region;

        /**
         * 获取配置，region为Region的方法名，通过反射调用
         * @return
         */
        public Configuration configuration() {
            Region regionObj = new Region();
            try {
                // region must name a no-argument method of Region. That method is invoked by
                // reflection and its result replaces the default Region. An unknown name raises
                // UtilException, which is rethrown as an UploadException.
                regionObj = ReflectUtil.invoke(regionObj, this.region);
            } catch (UtilException e) {
                throw new UploadException("\u4e03\u725b\u4e91\u67e5\u8be2\u4e0d\u5230\u6b64\u533a\u57df \u533a\u57df\u53c2\u8003:\u534e\u4e1c=huadong \u534e\u5317=huabei \u534e\u5357=huanan \u5317\u7f8e=beimei \u65b0\u52a0\u5761=xinjiapo ");
            }
            return new Configuration(regionObj);
        }

    }

}
