/*
 * Registers the signature-checking servlet filter only when the signature.plugin.enable property
 * is true. The filter is built from the bound properties and the injected cache client. The
 * comma-separated filterUrl property is turned into URL patterns for it. With no patterns, the
 * registration keeps Spring Boot's default mapping, which covers every path.
 */
package com.zenronix.signature.config;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.signature.constants.SignatureConstants;
import com.zenronix.signature.filter.SignatureFilter;
import com.zenronix.signature.properties.SignatureProperties;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Both conditions are read under the signature.plugin prefix; a missing enable key or any value
 * other than true keeps this class and its filter out of the context.
 */
@Configuration
@ConditionalOnProperty(prefix = "signature.plugin", name = "enable", havingValue = "true")
@EnableConfigurationProperties(SignatureProperties.class)
public class SignatureConfigurableConfig {

    private static final Logger log = LoggerFactory.getLogger(SignatureConfigurableConfig.class);

    private SignatureProperties signatureProperties;
    private CacheClient client;

    public SignatureConfigurableConfig(SignatureProperties signatureProperties, CacheClient client) {
        this.signatureProperties = signatureProperties;
        this.client = client;
    }

    @Bean(value = "buildSignatureFilter")
    public FilterRegistrationBean<SignatureFilter> buildSignatureCheckFilter() {
        FilterRegistrationBean<SignatureFilter> registration = new FilterRegistrationBean<>();
        // The properties and cache client given to the filter are the same injected instances, so
        // the filter reads live configuration and shares the application's cache.
        SignatureFilter signatureFilter = new SignatureFilter(signatureProperties, client);
        // Order 1 places the filter early among ordered filters, since lower values run first, so
        // signatures are checked before later filters see the request.
        registration.setOrder(1);
        registration.setFilter(signatureFilter);
        registration.setName("signatureFilter");
        List<String> controllerList = buildFilterController(signatureProperties.getFilterUrl());
        // A null or empty list leaves the URL patterns unset, which is what lets the default
        // all-path mapping apply.
        if (CollectionUtil.isNotEmpty(controllerList)) {
            registration.setUrlPatterns(controllerList);
        }
        log.info("签名插件初始化完成");
        return registration;
    }

    /**
     * 构建需要过滤的filter地址
     */
    private List<String> buildFilterController(String filterControllerStr) {
        // Null or empty input returns null rather than an empty list; the caller treats both
        // alike.
        if (StrUtil.isEmpty(filterControllerStr)) {
            return null;
        }
        List<String> controllerList = new ArrayList<>();
        // Java's split drops trailing empty pieces, so "a," yields one entry, but a leading or
        // doubled comma yields an empty piece that becomes just "/".
        String[] controllers = filterControllerStr.split(SignatureConstants.DELIMITER);
        for (String item : controllers) {
            item = item.trim();
            // Each entry is trimmed and given a leading slash if it lacks one, e.g. " api/order,
            // /api/user" becomes ["/api/order", "/api/user"].
            if (item.startsWith(SignatureConstants.SLASH)) {
                controllerList.add(item);
            } else {
                controllerList.add(SignatureConstants.SLASH + item);
            }
        }
        return controllerList;
    }
}
