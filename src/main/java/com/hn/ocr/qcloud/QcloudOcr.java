/*
 * Image text recognition through the Tencent Cloud image SDK. Every Ocr method builds one SDK
 * request for the configured bucket, from either an image URL or a local file path, and passes it
 * to the shared ImageClient. execute() then returns the SDK's string result or rethrows SDK errors
 * as RuntimeException. The client and bucket are fixed when the object is constructed, so a
 * configuration change needs a new instance.
 */
package com.hn.ocr.qcloud;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.ocr.Ocr;
import com.hn.utils.AssertUtils;
import com.qcloud.image.ImageClient;
import com.qcloud.image.exception.AbstractImageException;
import com.qcloud.image.request.GeneralOcrRequest;
import com.qcloud.image.request.IdcardDetectRequest;
import com.qcloud.image.request.OcrBankCardRequest;
import com.qcloud.image.request.OcrBizLicenseRequest;
import com.qcloud.image.request.OcrDrivingLicenceRequest;
import com.qcloud.image.request.OcrPlateRequest;

import java.io.File;

/**
 * 腾讯云图片识别(OCR)<br>
 *     配置：ocr.qcloud.appId、ocr.qcloud.secretId、ocr.qcloud.secretKey、ocr.qcloud.bucket
 */
public class QcloudOcr implements Ocr {

    /**
     * Prefix for every key read by config(); e.g. name "bucket" becomes key ocr.qcloud.bucket.
     */
    private static final String CONFIG_KEY = "ocr.qcloud";

    private final ImageClient imageClient;

    private final String bucket;

    /**
     * Reads appId, secretId, secretKey and bucket in that order. The first missing one throws
     * ConfigException before any client exists.
     */
    public QcloudOcr() {
        String appId = config("appId");
        String secretId = config("secretId");
        String secretKey = config("secretKey");
        this.bucket = config("bucket");
        // The client is bound to the recognition domain constant, and all requests below share it.
        this.imageClient = new ImageClient(appId, secretId, secretKey,
                ImageClient.NEW_DOMAIN_recognition_image_myqcloud_com);
    }

    @Override
    public String ocrIdCardUrl(String url, Integer cardSide) {
        // The single URL goes into a one-element array; cardSide is passed to the SDK unchanged.
        return execute(() -> imageClient.idcardDetect(new IdcardDetectRequest(bucket, new String[]{url}, cardSide)));
    }

    @Override
    public String ocrIdCardPath(String imagePath, Integer cardSide) {
        // The path is wrapped as a one-element File array, so only one image is sent per call.
        return execute(() -> imageClient.idcardDetect(
                new IdcardDetectRequest(bucket, new File[]{new File(imagePath)}, cardSide)));
    }

    @Override
    public String ocrDrivingLicenceUrl(String url) {
        // Driving and vehicle licences use the same SDK call and differ only by the TYPE_
        // constant.
        return execute(() -> imageClient.ocrDrivingLicence(
                new OcrDrivingLicenceRequest(bucket, OcrDrivingLicenceRequest.TYPE_DRIVER_LICENSE, url)));
    }

    @Override
    public String ocrDrivingLicencePath(String imagePath) {
        return execute(() -> imageClient.ocrDrivingLicence(
                new OcrDrivingLicenceRequest(bucket, OcrDrivingLicenceRequest.TYPE_DRIVER_LICENSE, new File(imagePath))));
    }

    @Override
    public String ocrVehicleLicenceUrl(String url) {
        return execute(() -> imageClient.ocrDrivingLicence(
                new OcrDrivingLicenceRequest(bucket, OcrDrivingLicenceRequest.TYPE_VEHICLE_LICENSE, url)));
    }

    @Override
    public String ocrVehicleLicencePath(String imagePath) {
        return execute(() -> imageClient.ocrDrivingLicence(
                new OcrDrivingLicenceRequest(bucket, OcrDrivingLicenceRequest.TYPE_VEHICLE_LICENSE, new File(imagePath))));
    }

    @Override
    public String ocrPlateUrl(String url) {
        return execute(() -> imageClient.ocrPlate(new OcrPlateRequest(bucket, url)));
    }

    @Override
    public String ocrPlatePath(String imagePath) {
        return execute(() -> imageClient.ocrPlate(new OcrPlateRequest(bucket, new File(imagePath))));
    }

    @Override
    public String ocrBizLicenseUrl(String url) {
        return execute(() -> imageClient.ocrBizLicense(new OcrBizLicenseRequest(bucket, url)));
    }

    @Override
    public String ocrBizLicensePath(String imagePath) {
        return execute(() -> imageClient.ocrBizLicense(new OcrBizLicenseRequest(bucket, new File(imagePath))));
    }

    @Override
    public String ocrBankCardUrl(String url) {
        return execute(() -> imageClient.ocrBankCard(new OcrBankCardRequest(bucket, url)));
    }

    @Override
    public String ocrBankCardPath(String imagePath) {
        return execute(() -> imageClient.ocrBankCard(new OcrBankCardRequest(bucket, new File(imagePath))));
    }

    @Override
    public String ocrGeneralUrl(String url) {
        return execute(() -> imageClient.generalOcr(new GeneralOcrRequest(bucket, url)));
    }

    @Override
    public String ocrGeneralPath(String imagePath) {
        return execute(() -> imageClient.generalOcr(new GeneralOcrRequest(bucket, new File(imagePath))));
    }

    /**
     * 读取配置，未配置时抛出ConfigException
     * @param name 配置名(ocr.qcloud.之后的部分)
     * @return 配置值
     */
    private static String config(String name) {
        // The ConfigException is created on every call, even when the value exists, but it is
        // thrown only when the lookup returns null.
        return AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(".").concat(name)),
                ConfigException.exception("腾讯云OCR" + name + "未配置"));
    }

    /**
     * 执行SDK请求，SDK异常转为RuntimeException
     */
    private static String execute(SdkCall call) {
        // Other runtime exceptions from the SDK pass through unchanged.
        try {
            return call.call();
        } catch (AbstractImageException e) {
            // Keeps the SDK exception as the cause so its details survive.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Lets lambdas throw the SDK's checked exception, which java.util.function.Supplier cannot do.
     */
    @FunctionalInterface
    private interface SdkCall {
        String call() throws AbstractImageException;
    }
}
