/*
 * Wraps a String-to-Object map in a Serializable holder so it can be put into a Bundle. setMap
 * keeps the map reference it is given rather than a copy.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * 可放入 Bundle 传递的 Map（任务筛选条件在任务列表与筛选界面之间传递）。
 * 传递的是同一个 Map 对象，取出方对它的修改发送方也能看到。
 */
public class SerializableMap implements Serializable {

    private Map<String, Object> map;

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
