package com.hn.ocr;

/**
 * Every kind of recognition comes as a pair: one for a public URL and one for a local file path.
 * Results are returned as raw response text. ImageText parses this as JSON with "message" and
 * "data.items".
 */
public interface Ocr {

    /**
     * OCR 身份证 按照公网地址
     * @param url
     * @param cardSide 0 正面 1反面
     * @return
     */
    String ocrIdCardUrl(String url,Integer cardSide);

    /**
     * OCR 身份证 按照本地路径：cardSide 0 正面 1反面
     * @param imagePath
     * @param cardSide
     * @return
     */
    String ocrIdCardPath(String imagePath,Integer cardSide);

    /**
     * OCR 驾驶证 按照公网地址
     * @param url
     * @return
     */
    String ocrDrivingLicenceUrl(String url);

    /**
     * OCR 驾驶证 按照本地路径
     * @param imagePath
     * @return
     */
    String ocrDrivingLicencePath(String imagePath);

    /**
     * OCR 行驶证 按照公网地址
     * @param url
     * @return
     */
    String ocrVehicleLicenceUrl(String url);

    /**
     * OCR 行驶证 按照本地路径
     * @param imagePath
     * @return
     */
    String ocrVehicleLicencePath(String imagePath);

    /**
     * OCR 车牌 按照公网地址
     * @param url
     * @return
     */
    String ocrPlateUrl(String url);

    /**
     * OCR 车牌 按照本地路径
     * @param imagePath
     * @return
     */
    String ocrPlatePath(String imagePath);

    /**
     * OCR 营业执照 按照公网地址
     * @param url
     * @return
     */
    String ocrBizLicenseUrl(String url);

    /**
     * OCR 营业执照 按照本地路径
     * @param imagePath
     * @return
     */
    String ocrBizLicensePath(String imagePath);

    /**
     * OCR 银行卡 按照公网地址
     * @param url
     * @return
     */
    String ocrBankCardUrl(String url);

    /**
     * OCR 银行卡 按照本地路径
     * @param imagePath
     * @return
     */
    String ocrBankCardPath(String imagePath);

    /**
     * OCR 一般印刷体 按照公网地址
     * @param url
     * @return
     */
    String ocrGeneralUrl(String url);

    /**
     * OCR 一般印刷体 按照本地路径
     * @param imagePath
     * @return
     */
    String ocrGeneralPath(String imagePath);
}
