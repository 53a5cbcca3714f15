/*
 * Hands out one cached Ocr per OcrPlatform, keyed by constant name and created lazily under a
 * class-wide lock.
 */
package com.hn.ocr;

import java.util.HashMap;
import java.util.Map;

public class OcrUtil {
    private OcrUtil() {
    }

    private  static Map<String,Ocr> ocrMap = new HashMap<>();

    public static synchronized Ocr ocr(OcrPlatform ocrPlatform){
        String key = ocrPlatform.name();
        Ocr ocr = ocrMap.get(key);
        if(ocr == null){
            ocr = ocrPlatform.create();
            ocrMap.put(key,ocr);
        }
        return ocr;
    }

}
