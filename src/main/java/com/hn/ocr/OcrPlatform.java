/*
 * Lists the OCR providers; each constant builds its own Ocr implementation.
 */
package com.hn.ocr;

import com.hn.ocr.qcloud.QcloudOcr;

public enum OcrPlatform {
    Q_CLOUD{
        @Override
        public Ocr create() {
            return new QcloudOcr();
        }
    };

    protected abstract Ocr create();
}
