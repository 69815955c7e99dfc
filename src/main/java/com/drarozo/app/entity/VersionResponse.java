/*
 * Holder of the version-check reply; isForce stays a String, and explain holds one content line
 * per entry.
 */
package com.drarozo.app.entity;

import java.util.List;

/**
 * 版本检查的返回数据
 */
public class VersionResponse {
    public String resultCode;
    public String newVersion;
    public String isForce;
    public String appUrl;
    public List<VersionExplain> explain;

    public static class VersionExplain {
        public String content;
    }
}
