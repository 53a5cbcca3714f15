package com.hn.map.qq.domain;

import lombok.Data;

/**
 * 逆地址解析的地址部件 address_component
 */
@Data
public class AddressComponent {

    //国家
    private String nation;
    //省
    private String province;
    //市
    private String city;
    //区
    private String district;
    //街道
    private String street;
    //门牌
    private String street_number;
}
