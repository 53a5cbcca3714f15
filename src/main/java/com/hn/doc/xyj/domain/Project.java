/*
 * Builds a parameter map describing a project, with fluent setters for name, description and
 * permission that each store one key and return this.
 */
package com.hn.doc.xyj.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * 工程
 */
public class Project {

    private Map map = new HashMap(3);

    public Project setName(String name){
        map.put("name", name);
        return this;
    }

    public Project setDescription(String description){
        map.put("description", description);
        return this;
    }

    public Project setPermission(String permission){
        map.put("permission", permission);
        return this;
    }

    public Map build(){
        return this.map;
    }
}
