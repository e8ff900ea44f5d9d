/*
 * Holds the header names the filter reads, the JSON content type, the reply field names and the
 * URL-list separator. EXPIRE_TIME is used twice: multiplied by 1000 as the millisecond window for
 * sign-time, and as the lifetime passed to the cache.
 */
package com.zenronix.signature.constants;

/**
 * @description: 签名常量
 */
public class SignatureConstants {

    /**
     * 回复的返回类型
     */
    public static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * token
     */
    public static final String AUTH_TOKEN = "auth-token";
    /**
     * 签名
     */
    public static final String PN = "pn";
    /**
     * 签名时间
     */
    public static final String SIGN_TIME = "sign-time";
    /**
     * 签名过期时间
     */
    public static final int EXPIRE_TIME = 10;

    /**
     * 拦截后返回的结构字段名字常量表示
     */
    public static final String CODE = "code";
    public static final String MESSAGE = "message";

    /**
     * ,
     */
    public static final String DELIMITER = ",";
    /**
     * /
     */
    public static final String SLASH = "/";

}
