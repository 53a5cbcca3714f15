/*
 * Sends JPush notifications to users chosen by alias, either to one alias or to a batch. Each
 * public push method builds a payload with its protected builder, opens a new JPushClient from the
 * stored app key and master secret, sends, logs the result and closes the client. Both payloads
 * target all platforms, use the title as alert, attach title, content and paramJson as Android and
 * iOS extras, and raise the iOS badge by one. Failures are not thrown: builders return null and
 * push methods return an empty string.
 */
package com.hn.push.jpush;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.jpush.api.JPushClient;
import cn.jpush.api.push.PushResult;
import cn.jpush.api.push.model.Options;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;
import cn.jpush.api.push.model.notification.AndroidNotification;
import cn.jpush.api.push.model.notification.IosNotification;
import cn.jpush.api.push.model.notification.Notification;

import com.hn.push.dto.PushEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class JpushService {
    protected String appKey;
    protected String masterSecret;
    /**
     * Passed to setApnsProduction on every payload: true sends iOS pushes through the APNs
     * production environment, false through development.
     */
    protected Boolean isProduct;
    private static final Log log = LogFactory.get();

    public JpushService(String appKey,String masterSecret,Boolean isProduct){
        this.appKey = appKey;
        this.masterSecret = masterSecret;
        this.isProduct = isProduct;

    }

    /**
     * Returns the full PushResult text when it contains "msg_id", otherwise an empty string,
     * including when sending throws.
     */
    public String pushMsgSingle(PushEntity pushEntity) {
        String resultStr="";

        // A fresh client per call; the finally block closes it whether the send succeeds or fails.
        JPushClient jpushClient = new JPushClient(masterSecret, appKey);

        PushPayload payload = buildPushObjectSingle(pushEntity);
        try {
            PushResult result = jpushClient.sendPush(payload);
            log.info("个推消息推送结果："+result);
            String pushResultStr = result.toString();
            // Success is judged by text search: a result whose text includes msg_id=123 is
            // returned whole, any other result yields "".
            if(pushResultStr.indexOf("msg_id")!=-1){
                //推送成功
                resultStr = pushResultStr;
            }
        } catch (Exception e) {
            log.error(e);
            log.error("个推消息推送通知异常："+e.fillInStackTrace());
        } finally {
            jpushClient.close();
        }
        return resultStr;
    }

    /**
     * Same flow as pushMsgSingle but built by buildPushObjectBatched, so the audience is every
     * non-null alias in the collection.
     */
    public String pushMsgGroup(PushEntity pushEntity) {
        String resultStr="";
        JPushClient jpushClient = new JPushClient(masterSecret, appKey);

        PushPayload payload = buildPushObjectBatched(pushEntity);
        try {
            PushResult result = jpushClient.sendPush(payload);
            log.info("群推消息推送结果："+result);
            String pushResultStr = result.toString();
            if(pushResultStr.indexOf("msg_id")!=-1){
                //推送成功
                resultStr = pushResultStr;
            }
        } catch (Exception e) {
            log.error(e);
            log.error("群推消息推送通知异常："+e.fillInStackTrace());
        } finally {
            jpushClient.close();
        }
        return resultStr;
    }

    /**
     * Targets getSingleUserAlias as the alias audience; any exception while building, such as a
     * null paramJson whose toString throws, is printed and null is returned instead.
     */
    protected PushPayload buildPushObjectSingle(PushEntity pushEntity) {
        try {
            return PushPayload.newBuilder()
                    .setPlatform(Platform.all())
                    .setAudience(Audience.alias(pushEntity.getSingleUserAlias()))
                    .setNotification(Notification.newBuilder()
                            .setAlert(pushEntity.getTitle())
                            .addPlatformNotification(AndroidNotification.newBuilder()
                                    .addExtra("title", pushEntity.getTitle())
                                    .addExtra("content", pushEntity.getContent())
                                    .addExtra("paramJson", pushEntity.getParamJson().toString())
                                    .build())
                            .addPlatformNotification(IosNotification.newBuilder()
                                    .incrBadge(1)
                                    .addExtra("title", pushEntity.getTitle())
                                    .addExtra("content", pushEntity.getContent())
                                    .addExtra("paramJson", pushEntity.getParamJson().toString())
                                    .build())
                            .build())
                    .setOptions(Options.newBuilder().setApnsProduction(isProduct).build())
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected PushPayload buildPushObjectBatched(PushEntity pushEntity) {
        try {
            Collection<String> batchedUserAlias = pushEntity.getSingleUserAlias();
            // Removes every null entry from the collection returned by getSingleUserAlias, so the
            // array below holds only real aliases.
            batchedUserAlias.removeAll(Collections.singleton(null));
            // Example: ["a", null, "b"] shrinks to size 2 and the loop copies it into {"a", "b"}
            // in iteration order.
            int size = batchedUserAlias.size();
            String[] alias = new String[size];
            int i = 0;
            for (Iterator<String> it= batchedUserAlias.iterator(); it.hasNext(); ){
                String userAlias = it.next();
                alias[i] = userAlias;
                i++;
            }
            // Unlike the single payload, the iOS notification here also plays the default sound.
            return PushPayload.newBuilder()
                    .setPlatform(Platform.all())
                    .setAudience(Audience.alias(alias))
                    .setNotification(Notification.newBuilder()
                            .setAlert(pushEntity.getTitle())
                            .addPlatformNotification(AndroidNotification.newBuilder()
                                    .addExtra("title", pushEntity.getTitle())
                                    .addExtra("content", pushEntity.getContent())
                                    .addExtra("paramJson", pushEntity.getParamJson().toString())
                                    .build())
                            .addPlatformNotification(IosNotification.newBuilder()
                                    .incrBadge(1)
                                    .setSound("default")
                                    .addExtra("title", pushEntity.getTitle())
                                    .addExtra("content", pushEntity.getContent())
                                    .addExtra("paramJson", pushEntity.getParamJson().toString())
                                    .build())
                            .build())
                    .setOptions(Options.newBuilder().setApnsProduction(isProduct).build())
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
