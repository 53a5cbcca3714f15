/*
 * Creates one shared JpushService at class load from JpushConfig values; if construction throws an
 * Exception, it is printed and jpushService stays null.
 */
package com.hn.push;

import com.hn.push.jpush.JpushService;
import com.hn.push.jpush.config.JpushConfig;

/**
 * <p>
 * 推送
 * </p>
 */
public class PushUtil {
    public static JpushService  jpushService;

    static {
        try {
            jpushService = new JpushService(JpushConfig.APP_KEY,JpushConfig.MASTER_SECRET,JpushConfig.IS_PRODUCE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
