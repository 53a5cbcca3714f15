/*
 * Stores files in Aliyun OSS and issues presigned download URLs and browser direct-upload
 * policies. Settings come from a caller-built Param or from hn_config keys under upload.ali or
 * upload.ali-<scene>, and both constructors check all five values. Every operation builds its own
 * OSS client and shuts it down in finally, so calls share only the Param fixed at construction.
 */
package com.hn.upload;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.InconsistentException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.model.PolicyConditions;
import com.aliyun.oss.model.PutObjectRequest;
import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.utils.AssertUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 阿里云OSS文件上传工具类<br>
 *     fileUrl：文件访问域名
 */
public class AliUpload extends AbstractFileUpload {
    private static final Log log = LogFactory.get();

    private static final String CONFIG_KEY = "upload.ali";

    /**
     * 前端直传签名有效期(分钟)
     */
    private static final long TOKEN_EXPIRE_MINUTES = 30;

    /**
     * Kept as given, not copied, so setter calls on the caller's Param after construction change
     * this uploader.
     */
    private Param param;

    public static Param createParam() {
        return new Param();
    }

    /**
     * 传入配置文件参数
     * @param param
     */
    public AliUpload(Param param) {
        // The check runs before the field is set, so an invalid Param never produces an instance.
        checkParam(param);
        this.param = param;
    }

    /**
     * @param scene 场景，根据场景获取配置
     */
    public AliUpload(String scene) {
        // A blank or null scene reads the base upload.ali keys.
        Param param = getRequestParam(scene);
        checkParam(param);
        this.param = param;
    }

    @Override
    public String getFileBaseUrl() {
        return param.fileUrl;
    }

    /**
     * 获取临时访问URL
     * @param key 文件key
     * @param expireTime 过期时间(分钟)
     * @return 临时下载链接
     */
    @Override
    public String getTempDownUrl(String key, Integer expireTime) {
        OSS client = client();
        try {
            // The L suffix makes the product long; e.g. 10 minutes gives 600000 ms. A null
            // expireTime fails when it is unboxed.
            Date expiration = new Date(System.currentTimeMillis() + expireTime * 60000L);
            return client.generatePresignedUrl(param.bucket, key, expiration).toString();
        } catch (ClientException e) {
            throw new UploadException("Aliyun OSS presigned url failed: " + e.getMessage());
        } finally {
            // Runs on success and failure, so each presign call releases its client.
            client.shutdown();
        }
    }

    /**
     * 获取前端直传签名
     * @return accessid、policy、signature、host、expire
     */
    @Override
    public Map<String, String> getToken() {
        OSS client = client();
        try {
            // 30 minutes is 1800000 ms from now; the same moment sets both the policy expiry and
            // the returned expire.
            long expireEndTime = System.currentTimeMillis() + TOKEN_EXPIRE_MINUTES * 60000L;
            PolicyConditions conditions = new PolicyConditions();
            // Limits browser uploads to between 0 and 1048576000 bytes, which is 1000 × 1048576.
            conditions.addConditionItem(PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, 1048576000L);
            String postPolicy = client.generatePostPolicy(new Date(expireEndTime), conditions);
            // The browser gets the policy as Base64 of its UTF-8 bytes, while the SDK signs the
            // plain policy text.
            String encodedPolicy = BinaryUtil.toBase64String(postPolicy.getBytes(StandardCharsets.UTF_8));
            String signature = client.calculatePostSignature(postPolicy);
            Map<String, String> token = new LinkedHashMap<>();
            token.put("accessid", param.accessKey);
            token.put("policy", encodedPolicy);
            token.put("signature", signature);
            token.put("host", host());
            // Integer division turns milliseconds into whole seconds, dropping the remainder.
            token.put("expire", String.valueOf(expireEndTime / 1000));
            return token;
        } catch (ClientException e) {
            throw new UploadException("Aliyun OSS post policy failed: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }

    /**
     * 上传文件
     * @param file 文件
     * @param key 文件key 如：test/image.png
     * @return key
     */
    @Override
    public String uploadFile(File file, String key) {
        // Only the file is checked; the key goes to the SDK as given.
        AssertUtils.notNull(file, UploadException.exception("Aliyun OSS upload file is null"));
        return put(new PutObjectRequest(param.bucket, key, file));
    }

    /**
     * 上传文件
     * @param is 文件输入流
     * @param key 文件key 如：test/image.png
     * @return key
     */
    @Override
    public String uploadFile(InputStream is, String key) {
        AssertUtils.notNull(is, UploadException.exception("Aliyun OSS upload stream is null"));
        return put(new PutObjectRequest(param.bucket, key, is));
    }

    /**
     * Shared by both uploads. The key is returned only after putObject succeeds, and the three SDK
     * error types become UploadException with the message only.
     */
    private String put(PutObjectRequest request) {
        OSS client = client();
        try {
            client.putObject(request);
            log.info("Aliyun OSS upload success, key:{}", request.getKey());
        } catch (OSSException | ClientException | InconsistentException e) {
            throw new UploadException("Aliyun OSS upload failed: " + e.getMessage());
        } finally {
            client.shutdown();
        }
        return request.getKey();
    }

    /**
     * Builds a new client on every call; callers must shut it down.
     */
    private OSS client() {
        return new OSSClientBuilder().build(param.endpoint, param.accessKey, param.secretKey);
    }

    /**
     * 直传地址，如：http://bucket.oss-cn-hangzhou.aliyuncs.com
     */
    private String host() {
        String endpoint = param.endpoint;
        String scheme = "http://";
        int i = endpoint.indexOf("://");
        if (i >= 0) {
            scheme = endpoint.substring(0, i + 3);
            endpoint = endpoint.substring(i + 3);
        }
        return scheme + param.bucket + "." + StrUtil.removeSuffix(endpoint, "/");
    }

    /**
     * 校验参数
     * @param param param
     */
    private void checkParam(Param param) {
        // A null param throws IllegalArgumentException; a missing field throws ConfigException.
        // The first missing field in this order is the one reported.
        AssertUtils.notNull(param, "param is null");
        AssertUtils.notNull(param.endpoint, ConfigException.exception("Aliyun OSS endpoint not configured"));
        AssertUtils.notNull(param.accessKey, ConfigException.exception("Aliyun OSS accessKey not configured"));
        AssertUtils.notNull(param.secretKey, ConfigException.exception("Aliyun OSS secretKey not configured"));
        AssertUtils.notNull(param.bucket, ConfigException.exception("Aliyun OSS bucket not configured"));
        AssertUtils.notNull(param.fileUrl, ConfigException.exception("Aliyun OSS fileUrl not configured"));
    }

    /**
     * 获取参数
     * @param scene
     * @return
     */
    private Param getRequestParam(String scene) {
        // E.g. scene "img" reads upload.ali-img.endpoint and the other keys. Absent keys stay null
        // and are rejected by checkParam.
        String configKey = CONFIG_KEY;
        if (StrUtil.isNotBlank(scene)) {
            configKey = configKey.concat("-").concat(scene);
        }
        Param param = new Param();
        param.setEndpoint(HnConfigUtils.getConfig(configKey.concat(".endpoint")));
        param.setAccessKey(HnConfigUtils.getConfig(configKey.concat(".accessKey")));
        param.setSecretKey(HnConfigUtils.getConfig(configKey.concat(".secretKey")));
        param.setBucket(HnConfigUtils.getConfig(configKey.concat(".bucket")));
        param.setFileUrl(HnConfigUtils.getConfig(configKey.concat(".fileUrl")));
        return param;
    }

    /**
     * Connection and URL settings; Lombok supplies the setters used by getRequestParam.
     */
    @Data
    public static class Param {

        private String endpoint;
        private String accessKey;
        private String secretKey;
        private String bucket;
        private String fileUrl;

    }

}
