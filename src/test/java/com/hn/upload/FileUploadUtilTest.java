/*
 * Stores Qiniu, Aliyun OSS and Tencent COS settings through GenUtils, plus Qiniu settings for the
 * scenes avatar and mars. It then runs the same upload-and-download round trip on each platform
 * and checks each platform's client upload token against its own signing rule. The last test
 * covers scene lookup, a missing scene, a scene whose uploads fail, how file extensions are
 * chosen, and closing of a multipart stream.
 */
package com.hn.upload;

import static org.junit.jupiter.api.Assertions.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.db.ds.DSFactory;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import com.hn.config.exception.ConfigException;
import com.hn.utils.generate.GenUtils;
import com.qiniu.util.Auth;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

/** Runs against the storage stand-in (stubs/src/StorageStub.java). */
class FileUploadUtilTest {

    /**
     * 5000 random bytes drawn anew each run, so a download matches only if it returns what this
     * run uploaded.
     */
    static final byte[] DATA = RandomUtil.randomBytes(5000);

    @TempDir
    static File dir;

    @BeforeAll
    static void config() {
        // Stored without a scene, these three settings become the defaults each platform uses.
        GenUtils.init(DSFactory.get()).uploadQiNiu(qiNiu("hn-qiniu", "huadong"))
                .uploadAli(ali()).uploadTencent(tencent());
        GenUtils.init(DSFactory.get()).scene("avatar").uploadQiNiu(qiNiu("hn-avatar", "huadong"));
        // Scene mars gets a region under which the last test expects uploads to fail with
        // UploadException.
        GenUtils.init(DSFactory.get()).scene("mars").uploadQiNiu(qiNiu("hn-mars", "huoxing"));
    }

    static QiNiuUpload.Param qiNiu(String bucket, String region) {
        QiNiuUpload.Param p = QiNiuUpload.createParam();
        p.setAccessKey("qak");
        p.setSecretKey("qsk");
        p.setBucket(bucket);
        p.setFileUrl("https://up.qiniup.com/" + bucket);
        p.setRegion(region);
        return p;
    }

    static AliUpload.Param ali() {
        AliUpload.Param p = AliUpload.createParam();
        p.setEndpoint("oss-cn-hangzhou.aliyuncs.com");
        p.setAccessKey("oak");
        p.setSecretKey("osk");
        p.setBucket("hn-test");
        p.setFileUrl("http://hn-test.oss-cn-hangzhou.aliyuncs.com");
        return p;
    }

    static TencentUpload.Param tencent() {
        TencentUpload.Param p = TencentUpload.createParam();
        p.setSecretId("cak");
        p.setSecretKey("csk");
        p.setRegion("ap-guangzhou");
        p.setBucket("hn-test-1250000000");
        p.setFileUrl("https://hn-test-1250000000.cos.ap-guangzhou.myqcloud.com");
        return p;
    }

    /**
     * Uploads by File without a key and by InputStream under a key with Chinese characters and a
     * space; both come back byte for byte through getTempDownUrl, which carries the encoded key and
     * the expiry.
     */
    static void roundTrip(UploadPlatform platform, String expiryParam) {
        // The upper-case PNG name checks that the generated key ends in the lower-cased extension.
        File file = FileUtil.writeBytes(DATA, new File(dir, "photo.PNG"));
        String key = FileUploadUtil.uploadFile(platform, file);
        // Without a given key, uploadFile names the object with 32 lower-case hex characters plus
        // the extension.
        assertTrue(key.matches("[0-9a-f]{32}\\.png"), key);
        assertArrayEquals(DATA, HttpUtil.downloadBytes(FileUploadUtil.getTempDownUrl(platform, key, 10)));

        assertEquals("d/票据 b.txt", FileUploadUtil.uploadFile(platform, new ByteArrayInputStream(DATA), "d/票据 b.txt"));
        String url = FileUploadUtil.getTempDownUrl(platform, "d/票据 b.txt", 7);
        // The key is percent-encoded as UTF-8 in the path, with the space as %20 rather than +,
        // and the query follows it.
        assertTrue(url.contains("%E7%A5%A8%E6%8D%AE%20b.txt?"), url);
        // The expiry parameter differs by platform (e, Expires, q-sign-time). replaceFirst keeps
        // only what follows the last semicolon, because q-sign-time holds a start;end pair.
        String expiry = HttpUtil.decodeParamMap(url, UTF_8).get(expiryParam).replaceFirst(".*;", "");
        // 7 minutes is 420 seconds, so the expiry must equal now plus 420, within 5 seconds.
        assertEquals(System.currentTimeMillis() / 1000 + 420, Long.parseLong(expiry), 5);
        assertArrayEquals(DATA, HttpUtil.downloadBytes(url));
    }

    @Test
    void qiNiuJobs() {
        roundTrip(UploadPlatform.QI_NIU, "e");
        // The policy is the base64 part after the last colon. The whole token must equal Auth.sign
        // of that policy followed by :policy.
        String token = (String) FileUploadUtil.getToken(UploadPlatform.QI_NIU);
        String policy = token.substring(token.lastIndexOf(':') + 1);
        assertEquals(Auth.create("qak", "qsk").sign(policy) + ":" + policy, token);
        // The default scene's bucket, hn-qiniu, is the scope, with no key in it.
        assertTrue(Base64.decodeStr(policy).contains("\"scope\":\"hn-qiniu\""), policy);
        // that scope only adds: other bytes under a stored key are refused
        assertThrows(UploadException.class, () -> FileUploadUtil.uploadFile(UploadPlatform.QI_NIU,
                new ByteArrayInputStream(new byte[]{1}), "d/票据 b.txt"));
    }

    @Test
    void aliJobs() {
        roundTrip(UploadPlatform.Ali, "Expires");
        // The Aliyun token is a map of accessid, host, policy, signature and expire.
        Map<?, ?> token = (Map<?, ?>) FileUploadUtil.getToken(UploadPlatform.Ali);
        assertEquals("oak", token.get("accessid"));
        assertEquals("http://hn-test.oss-cn-hangzhou.aliyuncs.com", token.get("host"));
        String policy = (String) token.get("policy");
        // The signature must be the base64 HMAC-SHA1 of the policy string under the secret key.
        assertEquals(SecureUtil.hmacSha1("osk").digestBase64(policy, false), token.get("signature"));
        // expire lies 1800 seconds, 30 minutes, after now, within 5 seconds.
        assertEquals(System.currentTimeMillis() / 1000 + 1800, Long.parseLong((String) token.get("expire")), 5);
    }

    @Test
    void tencentJobs() {
        roundTrip(UploadPlatform.Tencent, "q-sign-time");
        // Copied into a mutable map so host can be taken out and key and file added for the form
        // post below.
        Map<String, Object> form = new HashMap<>((Map<String, String>) FileUploadUtil.getToken(UploadPlatform.Tencent));
        String host = (String) form.remove("host");
        assertEquals("https://hn-test-1250000000.cos.ap-guangzhou.myqcloud.com", host);
        assertEquals("cak", form.get("q-ak"));
        String time = (String) form.get("q-key-time"), policy = Base64.decodeStr((String) form.get("policy"));
        assertEquals(System.currentTimeMillis() / 1000 + 1800, Long.parseLong(time.replaceFirst(".*;", "")), 5);
        assertTrue(policy.contains("{\"bucket\":\"hn-test-1250000000\"}"), policy);
        // The sign key is HMAC-SHA1 of q-key-time under the secret. q-signature is HMAC-SHA1 under
        // that key of the SHA-1 hex of the decoded policy.
        String signKey = SecureUtil.hmacSha1("csk").digestHex(time);
        assertEquals(SecureUtil.hmacSha1(signKey).digestHex(SecureUtil.sha1(policy)), form.get("q-signature"));

        form.put("key", "form/票据.txt");
        form.put("file", FileUtil.writeBytes(DATA, new File(dir, "form.txt")));
        // The remaining token fields plus key and file make a POST form that uploads straight to
        // the host, and the download below confirms the bytes arrived.
        assertTrue(HttpRequest.post(host).form(form).execute().isOk());
        assertArrayEquals(DATA, HttpUtil.downloadBytes(FileUploadUtil.getTempDownUrl(UploadPlatform.Tencent, "form/票据.txt", 1)));
    }

    @Test
    void sceneMissingKeyRegionAndExtensionRules() throws Exception {
        // getFileBaseUrl returns the scene's fileUrl, or the default's when no scene is given.
        assertEquals("https://up.qiniup.com/hn-avatar", FileUploadUtil.getFileBaseUrl(UploadPlatform.QI_NIU, "avatar"));
        assertEquals("https://up.qiniup.com/hn-qiniu", FileUploadUtil.getFileBaseUrl(UploadPlatform.QI_NIU));
        for (UploadPlatform platform : UploadPlatform.values()) {
            // Every platform throws ConfigException for a scene that has no stored settings.
            assertThrows(ConfigException.class, () -> FileUploadUtil.getFileBaseUrl(platform, "none"));
        }
        // Getting a token for scene mars succeeds. Only the upload under that scene is expected to
        // fail.
        FileUploadUtil.getToken(UploadPlatform.QI_NIU, "mars");
        assertThrows(UploadException.class, () -> FileUploadUtil.uploadFile(UploadPlatform.QI_NIU, "mars",
                new ByteArrayInputStream(DATA), "k"));

        FileUpload ali = new AliUpload("");
        // Each pair gives a file name and the extension its key must end with. An upper-case one
        // is lowered, while a name that is all extension (.env) or ends in a dot falls back to
        // jpg.
        for (String[] c : new String[][]{{"a.PNG", "png"}, {".env", "jpg"}, {"a.", "jpg"}}) {
            String key = ali.uploadFile(new MockMultipartFile("file", c[0], null, DATA));
            assertTrue(key.matches("[0-9a-f]{32}\\." + c[1]), c[0] + " -> " + key);
        }
        // A one-element array lets the anonymous stream set a flag the test can read, since inner
        // classes may only capture effectively final locals.
        boolean[] closed = {false};
        // Overrides getInputStream so the stream that uploadFile opens records when it is closed.
        new QiNiuUpload("").uploadFile(new MockMultipartFile("file", "a.png", null, DATA) {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(DATA) {
                    @Override
                    public void close() {
                        closed[0] = true;
                    }
                };
            }
        });
        assertTrue(closed[0], "the stream opened from the MultipartFile is closed");
    }
}
