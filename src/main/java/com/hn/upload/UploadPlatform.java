/*
 * Maps each storage platform to a factory that builds its FileUpload for a scene. FileUploadUtil
 * calls create once per platform and scene, and caches the result.
 */
package com.hn.upload;

public enum UploadPlatform {

    /**
     * 阿里
     */
    Ali {
        @Override
        public FileUpload create(String scene) {
            return new AliUpload(scene);
        }
    },

    /**
     * 七牛
     */
    QI_NIU {
        @Override
        public FileUpload create(String scene) {
            return new QiNiuUpload(scene);
        }
    },

    /**
     * 腾讯
     */
    Tencent {
        @Override
        public FileUpload create(String scene) {
            return new TencentUpload(scene);
        }
    };

    protected abstract FileUpload create(String scene);

}
