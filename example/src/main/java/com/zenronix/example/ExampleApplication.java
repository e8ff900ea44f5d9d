/*
 * Runs a minimal Spring Boot host whose only contribution to the signature plug-in is a
 * CacheClient bean, plus two endpoints that echo back what they receive. Because each endpoint
 * returns its input unchanged, a caller can see whether the request body or parameters survived
 * the filter intact.
 */
package com.zenronix.example;

import com.ohaotian.plugin.cache.CacheClient;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例宿主应用：签名插件经 Spring Boot 自动装配加载，宿主只提供 CacheClient
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Defined here because the host has to supply the cache instance.
     */
    @Bean
    public CacheClient cacheClient() {
        return new CacheClient();
    }

    @PostMapping(value = "/api/echo", produces = "application/json")
    public String echo(@RequestBody String body) {
        return body;
    }

    @GetMapping("/api/params")
    public Map<String, String> params(@RequestParam Map<String, String> params) {
        return params;
    }
}
