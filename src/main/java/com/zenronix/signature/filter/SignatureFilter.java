/*
 * Verifies a signature on incoming requests before letting them through, and answers rejected ones
 * with a small JSON body instead of calling the chain. Requests with no content type or with
 * multipart form data pass unchecked. Otherwise the configured signature header and the auth-token
 * header must be present, and the signature must not already be cached. The sign-time header must
 * lie within the expiry window, and the MD5 that SignatureUtil builds over the body or parameters
 * must equal the sent signature. The cache, keyed by signature, is the only state shared between
 * requests.
 */
package com.zenronix.signature.filter;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.signature.constants.SignatureConstants;
import com.zenronix.signature.properties.SignatureProperties;
import com.zenronix.signature.utils.SignatureUtil;
import com.zenronix.signature.wrapper.CustomHttpServletRequestWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(SignatureFilter.class);

    private SignatureProperties signatureProperties;
    private CacheClient cacheClient;

    public SignatureFilter(SignatureProperties signatureProperties, CacheClient cacheClient) {
        this.signatureProperties = signatureProperties;
        this.cacheClient = cacheClient;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        log.info("特殊业务请求过滤器触发");
        // 转成文件上传的方式时跳过
        String contentType = request.getContentType();
        // startsWith matches multipart types that carry a boundary suffix; letting null through
        // here keeps contentType non-null for the contains call further down.
        if (contentType == null || contentType.startsWith(ContentType.MULTIPART_FORM_DATA.getMimeType())) {
            filterChain.doFilter(request, response);
        } else {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            HttpServletResponse httpServletResponse = (HttpServletResponse) response;
            // The signature header name comes from configuration and defaults to sign, while
            // auth-token, pn and sign-time are fixed names.
            String signature = httpServletRequest.getHeader(signatureProperties.getSignatureKey());
            String authToken = httpServletRequest.getHeader(SignatureConstants.AUTH_TOKEN);
            // 签名盐值
            String pn = httpServletRequest.getHeader(SignatureConstants.PN);
            // 签名时间戳
            String signTime = httpServletRequest.getHeader(SignatureConstants.SIGN_TIME);
            if (StrUtil.isEmpty(signature) || StrUtil.isEmpty(authToken)) {
                log.info("请求没有签名或者token");
                writeMessage("请求非法！", httpServletResponse);
            } else {
                // The replay check runs first and records the signature on its first arrival; a
                // later request carrying the same value is refused while that cache entry lives.
                if (validateRepeat(signature, cacheClient)) {
                    writeMessage("请求重复！", httpServletResponse);
                } else {
                    ServletRequest requestToFilter = httpServletRequest;
                    String requestDataStr;
                    // contains rather than equals lets types such as
                    // application/json;charset=UTF-8 take this branch; every other non-multipart
                    // type, form posts included, is signed over its parameter map.
                    if (contentType.contains(SignatureConstants.CONTENT_TYPE_JSON)) {
                        log.info("进行验签,appLication/JSON请求");
                        // POST请求，需要获取json字符串
                        requestToFilter = new CustomHttpServletRequestWrapper(httpServletRequest);
                        requestDataStr = ((CustomHttpServletRequestWrapper) requestToFilter).getRequestData();
                    } else {
                        log.info("进行验签,GET请求");
                        // GET请求，需要获取所有参数
                        Map<String, String[]> parameterMap = httpServletRequest.getParameterMap();
                        // With no parameters the request is handed on here without the time or
                        // signature checks.
                        if (MapUtil.isEmpty(parameterMap)) {
                            filterChain.doFilter(requestToFilter, response);
                            return;
                        }
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // Gson escapes characters such as < > = & as unicode sequences by default;
                        // turning that off keeps them literal, so the sender must build its signed
                        // text the same way.
                        gsonBuilder.disableHtmlEscaping();
                        Gson gson = gsonBuilder.create();
                        // Values are string arrays, so ?a=1&b=2 serializes as
                        // {"a":["1"],"b":["2"]}; the LinkedHashMap copy keeps the order in which
                        // the parameter map iterates.
                        requestDataStr = gson.toJson(new LinkedHashMap<>(parameterMap));
                    }
                    log.info("进行验签" + requestDataStr);
                    // 签名时间与当前时间相差不超过签名过期时间，缓存过期后也不能重放
                    boolean inTime = NumberUtil.isLong(signTime) && Math.abs(System.currentTimeMillis()
                            - Long.parseLong(signTime)) <= SignatureConstants.EXPIRE_TIME * 1000L;
                    // sign-time must parse as a long within 10000 ms either side of the current
                    // millisecond clock: with now at 1000000, 991000 passes (9000) and 989000
                    // fails (11000). A missing or non-numeric header fails isLong, and the && then
                    // skips validateSign.
                    if (inTime && SignatureUtil.validateSign(requestDataStr, authToken, signature, pn, signTime)) {
                        // 先放入缓存再返回结果
                        cacheClient.set(signature, signature, SignatureConstants.EXPIRE_TIME);
                        // validateRepeat already wrote this cache entry; the set above writes it
                        // again with a fresh lifetime just before the chain continues.
                        filterChain.doFilter(requestToFilter, response);
                    } else {
                        // Failed time or signature checks get the same reply as missing headers,
                        // so the caller cannot tell which check failed.
                        writeMessage("请求非法！", httpServletResponse);
                    }
                }
            }
        }
    }

    /**
     * 判断请求是否来过,并且放入缓存
     */
    private synchronized boolean validateRepeat(String signature, CacheClient cacheClient) {
        // 判断请求是否来过
        if (ObjectUtil.isNotEmpty(cacheClient.get(signature))) {
            // Any non-empty cached value counts as seen; synchronized makes the get and set one
            // step for this filter instance, so two concurrent requests with the same signature
            // cannot both pass as new.
            return true;
        } else {
            // 放入缓存
            cacheClient.set(signature, signature, SignatureConstants.EXPIRE_TIME);
            return false;
        }
    }

    /**
     * 拦截成功后，输出拦截消息
     */
    private void writeMessage(String message, HttpServletResponse response) {
        JSONObject retJson = new JSONObject();
        // Every rejection uses code "1" with the message text; the HTTP status is not changed
        // here.
        retJson.put(SignatureConstants.CODE, "1");
        retJson.put(SignatureConstants.MESSAGE, message);
        // Encoding and content type are set before getWriter is called, because the writer takes
        // its charset from the response at that moment.
        response.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        response.setContentType(SignatureConstants.CONTENT_TYPE_JSON);
        // Try-with-resources closes the writer, which commits the response; an IOException is
        // printed and swallowed so the filter still returns normally.
        try (PrintWriter writer = response.getWriter()) {
            writer.write(retJson.toJSONString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        log.info("特殊业务请求过滤器成功拦截:{}", message);
    }

    @Override
    public void destroy() {
        Filter.super.destroy();
    }
}
