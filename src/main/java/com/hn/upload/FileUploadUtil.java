/*
 * Provides static entry points that send each call to a FileUpload chosen by platform and an
 * optional scene. The shorter overloads pass a null scene to their scene-taking counterparts.
 * getFileUpload builds an instance on its first request through UploadPlatform.create and caches
 * it. Later calls with the same platform and scene reuse that instance. Lookup and creation are
 * synchronized, but calls on the returned instance are not.
 */
package com.hn.upload;

import cn.hutool.core.util.StrUtil;

import com.hn.utils.AssertUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传工具类
 *
 */
public class FileUploadUtil {

    public static String getFileBaseUrl(UploadPlatform platform) {
        return getFileBaseUrl(platform, null);
    }

    public static String getTempDownUrl(UploadPlatform platform, String key, Integer expireTime) {
        return getTempDownUrl(platform, null, key, expireTime);
    }

    public static Object getToken(UploadPlatform platform) {
        return getToken(platform, null);
    }

    public static String uploadFile(UploadPlatform platform, MultipartFile file, String objectName) {
        return uploadFile(platform, null, file, objectName);
    }

    public static String uploadFile(UploadPlatform platform, File file, String objectName) {
        return uploadFile(platform, null, file, objectName);
    }

    public static String uploadFile(UploadPlatform platform, File file) {
        return uploadFile(platform, null, file);
    }

    public static String uploadFile(UploadPlatform platform, InputStream inputStream, String objectName) {
        return uploadFile(platform, null, inputStream, objectName);
    }

    public static String uploadFile(UploadPlatform platform, String filePath, String objectName) {
        return uploadFile(platform, null, filePath, objectName);
    }

    public static String getFileBaseUrl(UploadPlatform platform, String scene) {
        return getFileUpload(platform, scene).getFileBaseUrl();
    }

    public static String getTempDownUrl(UploadPlatform platform, String scene, String key, Integer expireTime) {
        return getFileUpload(platform, scene).getTempDownUrl(key, expireTime);
    }

    public static Object getToken(UploadPlatform platform, String scene) {
        return getFileUpload(platform, scene).getToken();
    }

    public static String uploadFile(UploadPlatform platform, String scene, MultipartFile file, String objectName) {
        return getFileUpload(platform, scene).uploadFile(file, objectName);
    }

    public static String uploadFile(UploadPlatform platform, String scene, InputStream inputStream, String objectName) {
        return getFileUpload(platform, scene).uploadFile(inputStream, objectName);
    }

    public static String uploadFile(UploadPlatform platform, String scene, File file, String objectName) {
        return getFileUpload(platform, scene).uploadFile(file, objectName);
    }

    public static String uploadFile(UploadPlatform platform, String scene, File file) {
        return getFileUpload(platform, scene).uploadFile(file);
    }

    public static String uploadFile(UploadPlatform platform, String scene, String filePath, String objectName) {
        return getFileUpload(platform, scene).uploadFile(filePath, objectName);
    }

    /**
     * 私有化
     */
    private FileUploadUtil() {
    }

    /**
     * Only read or written inside the synchronized getFileUpload, which is what makes the plain
     * HashMap usable from several threads.
     */
    private static Map<String, FileUpload> fileUploadMap = new HashMap<>();

    private static synchronized FileUpload getFileUpload(UploadPlatform platform, String scene) {
        // Example: QI_NIU with scene "avatar" gives the key "QI_NIU:avatar". A null or blank scene
        // gives "QI_NIU", so those two cases share one cached instance.
        String key = platform.name();
        if(StrUtil.isNotBlank(scene)) {
            key = key.concat(":").concat(scene);
        }
        FileUpload fileUpload = fileUploadMap.get(key);
        if (fileUpload == null) {
            // Receives the scene as passed, blank or not. If the constructor throws, nothing is
            // cached and the next call tries again.
            fileUpload = platform.create(scene);
            // A null factory result is rejected before it can be stored in the map.
            AssertUtils.notNull(fileUpload, "\u6682\u4e0d\u652f\u6301\u6b64\u5e73\u53f0");
            fileUploadMap.put(key, fileUpload);
        }
        return fileUpload;
    }
}
