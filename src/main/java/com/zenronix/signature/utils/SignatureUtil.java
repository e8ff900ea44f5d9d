/*
 * Computes and checks request signatures as the lowercase hex MD5 of data, data reversed, pn,
 * signTime and authToken, joined in that order.
 */
package com.zenronix.signature.utils;

import cn.hutool.crypto.digest.MD5;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureUtil {

    private static final Logger log = LoggerFactory.getLogger(SignatureUtil.class);

    private static final String REGX = "[^a-zA-Z0-9]";

    private static final int TRUNCATED_LENGTH = 20;

    /**
     * 获取md5加密字符串
     *
     * @param data      加签数据
     * @param authToken token
     * @param pn        签名salt
     * @param signTime  签名时间戳
     * @return md5签名
     */
    public static String getSignature(String data, String authToken, String pn, String signTime) {
        StringBuilder stringBuilder = new StringBuilder();
        //获取json字符串倒叙
        String reverseData = new StringBuilder(data).reverse().toString();
        // For data "ab", pn "p" and signTime "1" the text before the token is abbap1; a null pn or
        // signTime is appended as the word null.
        stringBuilder.append(data).append(reverseData).append(pn).append(signTime);
        // token不写入日志
        log.info("签名前字符串:" + stringBuilder.toString());
        // The token is appended only after the log call, so it stays out of the logged text but
        // still enters the digest.
        stringBuilder.append(authToken);
        return new MD5().digestHex(stringBuilder.toString(), StandardCharsets.UTF_8);
    }

    /**
     * 校验签名
     */
    public static boolean validateSign(String data, String authToken, String signature, String pn, String signTime) {
        String ret = getSignature(data, authToken, pn, signTime);
        log.info("签名" + signature + ",后端签名:" + ret);
        // equals is case-sensitive, so the sender must supply the hex digest in lowercase, as
        // hutool produces it.
        return ret.equals(signature);
    }
}
