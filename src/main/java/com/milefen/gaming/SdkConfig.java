/*
 * Static constants fixed at class load from system properties, so setting a property later has no
 * effect. The environment is Dev only when galnovio.env equals "Dev", ignoring case. For Dev,
 * serverUrl uses plain http to devHost on port 8070; otherwise it uses the production https URL.
 */
package com.milefen.gaming;

import java.nio.charset.StandardCharsets;

/**
 * SDK 运行环境与服务端地址
 *
 * 环境由系统属性 galnovio.env 选择（Dev / Production，默认 Production），
 * Dev 环境的服务端主机由 galnovio.dev.host 指定。
 */
public class SdkConfig {
    private SdkConfig() {
    }

    public enum Environment {
        Dev,
        Production
    }

    public static final Environment environment =
            "Dev".equalsIgnoreCase(System.getProperty("galnovio.env")) ? Environment.Dev : Environment.Production;

    public static final String devHost = System.getProperty("galnovio.dev.host", "203.0.113.10");

    public static final String serverUrl =
            environment == Environment.Dev ? "http://" + devHost + ":8070" : "https://api.gamesdk.example";

    public static final String eventUrl = serverUrl;

    /** 请求签名用的盐 */
    public static final byte[] keyBytes = "galnovio-gaming-sdk".getBytes(StandardCharsets.UTF_8);
}
