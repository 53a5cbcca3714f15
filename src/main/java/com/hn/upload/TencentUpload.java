/*
 * Stores files in Tencent COS and issues presigned download URLs and POST-object upload
 * signatures. Settings come from a caller-built Param or from hn_config keys under upload.tencent
 * or upload.tencent-<scene>, and both constructors check all five values. Uploads and presigning
 * build a client for the configured region and shut it down afterwards. getToken signs locally
 * with Hutool, uses no client, and makes no network call.
 */
package com.hn.upload;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.utils.AssertUtils;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.region.Region;

import java.io.File;
import java.io.InputStream;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 腾讯云COS文件上传工具类<br>
 *     fileUrl：文件访问域名
 */
public class TencentUpload extends AbstractFileUpload {
    private static final Log log = LogFactory.get();

    private static final String CONFIG_KEY = "upload.tencent";

    /**
     * 前端直传签名有效期(分钟)
     */
    private static final long TOKEN_EXPIRE_MINUTES = 30;

    /**
     * Kept as given, not copied, so later setter calls on the caller's Param affect this uploader.
     */
    private Param param;

    public static Param createParam() {
        return new Param();
    }

    /**
     * 传入配置文件参数
     * @param param
     */
    public TencentUpload(Param param) {
        // The check runs before the field is set, so an invalid Param never produces an instance.
        checkParam(param);
        this.param = param;
    }

    /**
     * @param scene 场景，根据场景获取配置
     */
    public TencentUpload(String scene) {
        // A blank or null scene reads the base upload.tencent keys.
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
        COSClient client = client();
        try {
            // Minutes are converted to milliseconds as a long; e.g. 5 gives 300000. A null
            // expireTime fails when it is unboxed.
            Date expiration = new Date(System.currentTimeMillis() + expireTime * 60000L);
            return client.generatePresignedUrl(param.bucket, key, expiration).toString();
        } catch (CosClientException e) {
            throw new UploadException("Tencent COS presigned url failed: " + e.getMessage());
        } finally {
            // Runs on success and failure, so the client is always released.
            client.shutdown();
        }
    }

    /**
     * 获取前端直传(POST Object)签名
     * @return policy、q-sign-algorithm、q-ak、q-key-time、q-signature、host
     */
    @Override
    public Map<String, String> getToken() {
        // COS signatures use seconds, so milliseconds are divided down first.
        long now = System.currentTimeMillis() / 1000;
        // 30 minutes becomes 1800 seconds after now.
        long expire = now + TOKEN_EXPIRE_MINUTES * 60;
        // Start and end seconds joined by ";"; e.g. now 1000 gives "1000;2800". The same string
        // goes into the policy, the signing key and the returned q-key-time.
        String keyTime = now + ";" + expire;
        // The expiration is the end second written as an ISO-8601 UTC instant, and each condition
        // is a single-entry object.
        String policy = JSONUtil.createObj()
                .set("expiration", Instant.ofEpochSecond(expire).toString())
                .set("conditions", JSONUtil.createArray()
                        .set(JSONUtil.createObj().set("q-sign-algorithm", "sha1"))
                        .set(JSONUtil.createObj().set("q-ak", param.secretId))
                        .set(JSONUtil.createObj().set("q-sign-time", keyTime))
                        .set(JSONUtil.createObj().set("bucket", param.bucket)))
                .toString();
        // Step one of the signature: hex HMAC-SHA1 of the key time, keyed by secretKey.
        String signKey = SecureUtil.hmacSha1(param.secretKey).digestHex(keyTime);
        // Used here only to build host from the protocol and region endpoint.
        ClientConfig config = config();
        Map<String, String> token = new LinkedHashMap<>();
        // The policy text is sent Base64-encoded, while the signature below is computed over the
        // plain text.
        token.put("policy", Base64.encode(policy));
        token.put("q-sign-algorithm", "sha1");
        token.put("q-ak", param.secretId);
        token.put("q-key-time", keyTime);
        // Step two: the hex signKey string is the HMAC key, and the message is the hex SHA-1 of
        // the plain policy.
        token.put("q-signature", SecureUtil.hmacSha1(signKey).digestHex(SecureUtil.sha1(policy)));
        // The bucket's general API endpoint in the configured region, prefixed with the client's
        // protocol.
        token.put("host", config.getHttpProtocol() + "://" + config.getEndpointBuilder().buildGeneralApiEndpoint(param.bucket));
        return token;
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
        AssertUtils.notNull(file, UploadException.exception("Tencent COS upload file is null"));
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
        AssertUtils.notNull(is, UploadException.exception("Tencent COS upload stream is null"));
        // The stream is sent with empty metadata, so no length or content type comes with it.
        return put(new PutObjectRequest(param.bucket, key, is, new ObjectMetadata()));
    }

    /**
     * Shared by both uploads. The key is returned only after putObject succeeds;
     * CosClientException becomes UploadException with the message only.
     */
    private String put(PutObjectRequest request) {
        COSClient client = client();
        try {
            client.putObject(request);
            log.info("Tencent COS upload success, key:{}", request.getKey());
        } catch (CosClientException e) {
            throw new UploadException("Tencent COS upload failed: " + e.getMessage());
        } finally {
            client.shutdown();
        }
        return request.getKey();
    }

    private COSCredentials credentials() {
        return new BasicCOSCredentials(param.secretId, param.secretKey);
    }

    /**
     * A new client for each operation, built from the current Param; callers must shut it down.
     */
    private COSClient client() {
        return new COSClient(credentials(), config());
    }

    /**
     * The region string from Param decides the endpoint for both the client and the token host.
     */
    private ClientConfig config() {
        return new ClientConfig(new Region(param.region));
    }

    /**
     * 校验参数
     * @param param param
     */
    private void checkParam(Param param) {
        // A null param throws IllegalArgumentException; a missing field throws ConfigException,
        // checked in this order.
        AssertUtils.notNull(param, "param is null");
        AssertUtils.notNull(param.secretId, ConfigException.exception("Tencent COS secretId not configured"));
        AssertUtils.notNull(param.secretKey, ConfigException.exception("Tencent COS secretKey not configured"));
        AssertUtils.notNull(param.region, ConfigException.exception("Tencent COS region not configured"));
        AssertUtils.notNull(param.bucket, ConfigException.exception("Tencent COS bucket not configured"));
        AssertUtils.notNull(param.fileUrl, ConfigException.exception("Tencent COS fileUrl not configured"));
    }

    /**
     * 获取参数
     * @param scene
     * @return
     */
    private Param getRequestParam(String scene) {
        // E.g. scene "doc" reads upload.tencent-doc.secretId and the other keys. Absent keys stay
        // null and are rejected by checkParam.
        String configKey = CONFIG_KEY;
        if (StrUtil.isNotBlank(scene)) {
            configKey = configKey.concat("-").concat(scene);
        }
        Param param = new Param();
        param.setSecretId(HnConfigUtils.getConfig(configKey.concat(".secretId")));
        param.setSecretKey(HnConfigUtils.getConfig(configKey.concat(".secretKey")));
        param.setRegion(HnConfigUtils.getConfig(configKey.concat(".region")));
        param.setBucket(HnConfigUtils.getConfig(configKey.concat(".bucket")));
        param.setFileUrl(HnConfigUtils.getConfig(configKey.concat(".fileUrl")));
        return param;
    }

    /**
     * Credential, region and URL settings; Lombok supplies the setters used by getRequestParam.
     */
    @Data
    public static class Param {

        private String secretId;
        private String secretKey;
        private String region;
        private String bucket;
        private String fileUrl;

    }

}
