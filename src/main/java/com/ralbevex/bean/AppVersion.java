package com.ralbevex.bean;

/**
 * The newest app version on the server: its version code, the update text and the APK address.
 */
public class AppVersion {
    /** 服务器上的版本号（versionCode） */
    private int android;
    /** 更新内容 */
    private String content;
    /** 安装包下载地址 */
    private String url;

    public int getAndroid() {
        return android;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
