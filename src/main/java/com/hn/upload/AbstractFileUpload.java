/*
 * Implements the FileUpload overloads that can be reduced to two others, uploadFile(File, String)
 * and uploadFile(InputStream, String), which are left to subclasses. Overloads without an object
 * name generate one from a random UUID with its hyphens removed, plus the lowercased extension of
 * the source name. A MultipartFile is opened as a stream, passed to the stream overload, and
 * closed once that call returns or throws.
 */
package com.hn.upload;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.hn.utils.AssertUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传抽象类，将一些通用的方法封装起来
 *
 */
public abstract class AbstractFileUpload implements FileUpload{

    @Override
    public String uploadFile(MultipartFile file) {
        return uploadFile(file, genFileName(file.getOriginalFilename()));
    }

    @Override
    public String uploadFile(File file) {
        return uploadFile(file, genFileName(file.getName()));
    }

    @Override
    public String uploadFile(String filePath) {
        // The whole path, not just the file name, is passed to genFileName, so the extension is
        // taken from after the path's last dot.
        return uploadFile(filePath, genFileName(filePath));
    }

    @Override
    public String uploadFile(String filePath, String objectName) {
        return uploadFile(FileUtil.file(filePath), objectName);
    }

    @Override
    public String uploadFile(MultipartFile file, String objectName) {
        InputStream is = null;
        try {
            is = file.getInputStream();
        } catch (IOException e) {
            AssertUtils.error(UploadException.exception("\u4e91\u5b58\u50a8\u83b7\u53d6InputStream\u5931\u8d25"));
        }
        try {
            return uploadFile(is, objectName);
        } finally {
            // Runs whether or not the upload throws, so the stream opened above is always
            // released.
            IoUtil.close(is);
        }
    }

    private String generalDir(String type) {
        String dir = "default";
        if (StrUtil.isNotBlank(type)) {
            dir = type;
        }
        return dir;
    }

    private String genFileName(String fileName) {
        // Example: "Photo.PNG" gives 32 hex characters followed by ".png".
        return UUID.randomUUID().toString().replace("-","")+ "." + getFormatName(fileName);
    }

    /**
     * Gets format name.
     *
     * @param name the name
     * @return the format name
     */
    private String getFormatName(String name) {
        if(StrUtil.isBlank(name)) {
            return "jpg";
        }
        try {
            int dotIndex = name.lastIndexOf(".");
            // A dotIndex of -1 means there is no dot, and 0 means a leading-dot name such as
            // ".env". A dot as the last character leaves an empty extension. All three cases fall
            // back to "jpg".
            if (dotIndex <= 0 || dotIndex + 1 >= name.length()) {
                return "jpg";
            }
            return name.substring(dotIndex + 1).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            return "jpg";
        }
    }
}
