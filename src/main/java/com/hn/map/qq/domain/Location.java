package com.hn.map.qq.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 坐标
 */
@Getter
@AllArgsConstructor
public class Location {

    //纬度
    private double lat;
    //经度
    private double lng;
}
