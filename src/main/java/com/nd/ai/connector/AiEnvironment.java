/*
 * Picks backend endpoints and client ids from a static Environment, which is TEST until
 * setEnvironment is called. tokenUrl, when non-null, wins over the per-environment token address;
 * the client id and proxy getters switch on getEnvironment only.
 */
package com.nd.ai.connector;

import java.util.Date;

/**
 * AI服务环境配置，控制后台服务的请求地址
 */
public class AiEnvironment {

    private static Environment environment = Environment.TEST;

    private static Environment threadEnvironment = Environment.TEST;

    private static Thread ownerThread;

    private static long lastUpdateTime;

    private  static  boolean   overridden =false;

    /**
     * 设置: 取 token 的地址; 为空时按环境取下面写定的地址
     */
    public static String tokenUrl;

    /**
     * 设置: 服务端时间接口(v0.93/server/time)所在的地址
     */
    public static String apiBaseUrl = "https://api.example/";

    /**
     * Only the thread stored here reads environment in getEnvironment; passing null makes every
     * thread read threadEnvironment.
     */
    public static void setOwnerThread(Thread ownerThread) {
        AiEnvironment.ownerThread = ownerThread;
    }

    public enum Environment{
        DEV,
        TEST,//测试环境
        PRE,
        PRODUCT,
        HK //香港环境

    }

    /**
     * The thread set through setOwnerThread reads environment, every other thread reads
     * threadEnvironment; setEnvironment sets both.
     */
    public static Environment getEnvironment() {
        if (ownerThread != Thread.currentThread()) {
            return threadEnvironment;
        } else {
            return environment;
        }
    }
    /**
     * Also records the change time in milliseconds since the epoch.
     */
    public static void setEnvironment(Environment e) {
        environment = e;
        threadEnvironment = e;
        lastUpdateTime = new Date().getTime();
    }
    public static String getTokenUrl(){
        if (tokenUrl != null) {
            return tokenUrl;
        }
        // DEV, TEST and PRE share the beta token address; PRODUCT and HK take the default branch.
        switch (getEnvironment()) {
            case DEV:
            case TEST:
                return "https://token-beta.example/v0.9/tokens";
            case PRE:
                return "https://token-beta.example/v0.9/tokens";
            default:
                return "https://token.example/v0.9/tokens";
        }
    }

    public static String getClientId(){
        // Only PRODUCT and HK reach the default branch and get the production client id.
        switch (getEnvironment()) {
            case DEV:
                return "YOUR_PREPROD_CLIENT_ID";
            case TEST:
                return "YOUR_PREPROD_CLIENT_ID";
            case PRE:
                return "YOUR_PREPROD_CLIENT_ID";
            default:
                return "YOUR_PROD_CLIENT_ID";
        }
    }

    public static String getUsername() {
        return "user@example.com";
    }

    public static String getPassword() {
        return "YOUR_PASSWORD";
    }

    public static String getApiProxyUrl() {
        // Every environment takes the default branch, so the proxy address is the same in all of
        // them.
        switch (getEnvironment()){
            default:
                return "https://proxy.example";
        }
    }

}
