package com.hn.upload;

import java.io.File;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传接口，文件对象统一返回文件key或文件名
 *
 */
public interface FileUpload {

    /**
     * 获取文件Base Url
     * @return
     */
    String getFileBaseUrl();

    /**
     * 获取临时下载链接<br>
     * @param key 文件key
     * @param expireTime 过期时间(分钟)
     * @return
     */
    String getTempDownUrl(String key, Integer expireTime);

    /**
     * 获取Token
     * @return
     */
    Object getToken();

    /**
     * 上传文件<br>
     *     FilePath为文件上传返回对象，获取方法请调用 {@link #getFileBaseUrl()}<br>
     *     fileName：文件名，可传递路径+文件名，如：test/20190228393.jpg
     * @param file 文件对像
     * @return 文件key或文件名
     */
    String uploadFile(MultipartFile file);

    /**
     * 上传文件<br>
     *     FilePath为文件上传返回对象，获取方法请调用 {@link #getFileBaseUrl()}<br>
     *     fileName：文件名，可传递路径+文件名，如：test/20190228393.jpg
     * @param file 文件对像
     * @return 文件key或文件名
     */
    String uploadFile(File file);

    /**
     * 上传文件<br>
     *     FilePath为文件上传返回对象，获取方法请调用 {@link #getFileBaseUrl()}<br>
     *     fileName：文件名，可传递路径+文件名，如：test/20190228393.jpg
     * @param filePath 文件路径
     * @return 文件key或文件名
     */
    String uploadFile(String filePath);

    /**
     * 上传文件<br>
     *     FilePath为文件上传返回对象，获取方法请调用 {@link #getFileBaseUrl()}<br>
     *     fileName：文件名，可传递路径+文件名，如：test/20190228393.jpg
     * @param file 文件对像
     * @param objectName 文件名或key
     * @return 文件key或文件名
     */
    String uploadFile(MultipartFile file, String objectName);

    /**
     * 上传文件<br>
     *     FilePath为文件上传返回对象，获取方法请调用 {@link #getFileBaseUrl()}<br>
     *     fileName：文件名，可传递路径+文件名，如：test/20190228393.jpg
     * @param file 文件对像
     * @param objectName 文件名或key
     * @return 文件key或文件名
     */
    String uploadFile(File file, String objectName);

    /**
     * 上传文件<br>
     *     FilePath为文件上传返回对象，获取方法请调用 {@link #getFileBaseUrl()}<br>
     *     fileName：文件名，可传递路径+文件名，如：test/20190228393.jpg
     * @param filePath 文件路径
     * @param objectName 文件名或key
     * @return 文件key或文件名
     */
    String uploadFile(String filePath, String objectName);

    /**
     * 上传文件<br>
     *     FilePath为文件上传返回对象，获取方法请调用 {@link #getFileBaseUrl()}<br>
     *     fileName：文件名，可传递路径+文件名，如：test/20190228393.jpg
     * @param inputStream 文件输入流
     * @param objectName 文件名或key
     * @return 文件key或文件名
     */
    String uploadFile(InputStream inputStream, String objectName);
}
