/*
 * Exercises LocationUtil in both directions, a point to an address and an address to a point,
 * using the key stored by GenUtils.qqMap. It also checks switching to the key stored for a scene
 * and back to the default.
 */
package com.hn.map.qq;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.db.ds.DSFactory;
import com.hn.config.exception.ConfigException;
import com.hn.map.MapException;
import com.hn.map.qq.domain.AddressComponent;
import com.hn.map.qq.domain.Location;
import com.hn.utils.generate.GenUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the geocoder stand-in (stubs/src/MapStub.java, stubs/gazetteer.tsv). */
class LocationUtilTest {

    @BeforeAll
    static void config() {
        // Stores the default key once before any test. The scene test below adds a second, blank
        // key under scene app.
        GenUtils.init(DSFactory.get()).qqMap("test-key");
    }

    @Test
    void pointGivesTheNearestPlacesAddress() {
        AddressComponent address = LocationUtil.locationToAddress(22.5401, 114.0602);
        // Joins the parts in order from nation to street number, so one comparison covers every
        // component.
        assertEquals("中国广东省深圳市福田区深南大道深南大道6008号", address.getNation() + address.getProvince()
                + address.getCity() + address.getDistrict() + address.getStreet() + address.getStreet_number());
    }

    @Test
    void addressGivesItsLocationAndAnUnknownOneTheServicesMessage() {
        Location location = LocationUtil.addressToLocation("上海市浦东新区世纪大道100号");
        assertEquals(31.239692, location.getLat());
        assertEquals(121.499755, location.getLng());
        MapException e = assertThrows(MapException.class, () -> LocationUtil.addressToLocation("火星基地"));
        // The message ends with the service's own no-result text, so only its ending is compared.
        assertTrue(e.getMessage().endsWith("查询无结果"), e.getMessage());
    }

    @Test
    void sceneUsesItsOwnKey() {
        GenUtils.init(DSFactory.get()).scene("app").qqMap(" ");
        LocationUtil.scene("app");
        try {
            // the blank key stored for scene app is what reaches the service now
            MapException e = assertThrows(MapException.class, () -> LocationUtil.locationToAddress(30.27, 120.15));
            assertTrue(e.getMessage().endsWith("key格式错误"), e.getMessage());
            // Selecting a scene with no stored key throws ConfigException.
            assertThrows(ConfigException.class, () -> LocationUtil.scene("none"));
        } finally {
            // Resetting to the empty scene in finally restores the default key even when an
            // assertion fails, which the lookup just below and later tests rely on.
            LocationUtil.scene("");
        }
        assertEquals("杭州市", LocationUtil.locationToAddress(30.27, 120.15).getCity());
    }
}
