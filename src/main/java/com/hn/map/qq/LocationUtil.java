/*
 * Converts between coordinates and text addresses by calling the Tencent map geocoder web service
 * over HTTP GET. Both lookups send the shared static key, parse the JSON reply, and treat status 0
 * as success; any other status becomes a MapException carrying the service's message. The key is
 * resolved from configuration when the class loads, and scene can swap it later for every caller
 * at once.
 */
package com.hn.map.qq;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.map.MapException;
import com.hn.map.qq.domain.AddressComponent;
import com.hn.map.qq.domain.Location;
import com.hn.utils.AssertUtils;

import java.util.HashMap;
import java.util.Map;

public  class LocationUtil {
    private static final Log log = LogFactory.get();
    /**
     * Shared by all callers and threads; scene replaces it globally, so a scene switch affects
     * lookups made elsewhere afterwards.
     */
    private static String key = getKey("");
    private static final String REQ_URL = "https://apis.map.qq.com/ws/geocoder/v1/";
    private static final String CONFIG_KEY = "map.qq";

    /**
     * 使用场景
     * @param scene
     */
    public static void scene(String scene){
        // For example, scene("app") switches to the value configured under "map.qq-app.key".
        key = getKey(scene);
    }

    /**
     * 坐标、经纬度转成文字地址 此接口需要 坐标
     * @param lat 纬度
     * @param lng 经度
     * @return
     */
    public static AddressComponent locationToAddress(double lat, double lng) {
        Map<String, Object> param = new HashMap<>();
        param.put("key", key);
        // get_poi=1 asks the service to include nearby points of interest, but only
        // address_component is read from the reply below.
        param.put("get_poi", 1);
        param.put("output", "JSON");
        // Latitude comes first, e.g. lat 39.9 and lng 116.4 are sent as "39.9,116.4".
        param.put("location", lat + "," + lng);
        String resultStr = HttpUtil.get(REQ_URL, param);
        log.debug("[腾讯地图]逆地址解析(坐标位置描述) 返回结果:{}",resultStr);
        JSONObject resultObject = JSONUtil.parseObj(resultStr);
        if(resultObject.getInt("status") == 0) {
            JSONObject result = resultObject.getJSONObject("result");
            // Only the address_component object is kept; it is re-serialized to a string and bound
            // onto AddressComponent.
            return JSONUtil.toBean(result.getStr("address_component"),AddressComponent.class);
        }else{
            throw new MapException("[腾讯地图]逆地址解析失败:"+resultObject.getStr("message"));
        }
    }

    /**
     * 地址(文字地址) 转坐标、经纬度
     * @param address
     * @return
     */
    public static Location addressToLocation(String address) {

        Map<String, Object> param = new HashMap<>();
        param.put("key", key);
        param.put("output", "JSON");
        param.put("address", address);
        String resultStr = HttpUtil.get(REQ_URL, param);
        log.debug("[腾讯地图]地址解析(地址转坐标) 返回结果:{}", resultStr);
        JSONObject resultObject = JSONUtil.parseObj(resultStr);
        if(resultObject.getInt("status") == 0) {
            JSONObject result = resultObject.getJSONObject("result");
            JSONObject location = result.getJSONObject("location");
            return new Location(location.getDouble("lat"),location.getDouble("lng"));
        }else{
            throw new MapException("【腾讯地图】地址解析(地址转坐标)失败:"+resultObject.getStr("message"));
        }
    }

    /**
     * A blank scene reads "map.qq.key"; a non-blank scene gets a dash prefix, so "app" reads
     * "map.qq-app.key". The lookup result goes through AssertUtils.notNull together with a
     * ConfigException for a missing key.
     */
    private static String getKey(String scene){
        if(StrUtil.isNotBlank(scene)){
            scene = "-".concat(scene);
        }
        return AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".key")), ConfigException.exception("腾讯地图key未配置"));

    }

}
