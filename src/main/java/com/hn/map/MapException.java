/*
 * Unchecked map service error that carries only a message.
 */
package com.hn.map;

/**
 * 地图服务异常
 */
public class MapException extends RuntimeException {

    public MapException(String msg){
        super(msg);
    }
}
