/*
 * Provides the host context for the filter tests: the CacheClient bean and a controller that
 * echoes its input back. The signature plug-in is loaded only through auto-configuration and is
 * never referenced here.
 */
package com.zenronix.host;

import com.ohaotian.plugin.cache.CacheClient;

import java.util.Map;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试用宿主应用：插件只通过 spring.factories 自动装配加载
 */
@SpringBootApplication
public class TestHostApplication {

    @Bean
    public CacheClient cacheClient() {
        return new CacheClient();
    }

    @RestController
    public static class HostController {

        /**
         * The {area} segment sends /api/echo, /open/echo and /other/echo to this one handler, so
         * tests can compare filtered and unfiltered paths on equal terms.
         */
        @PostMapping("/{area}/echo")
        public String echo(@RequestBody String body) {
            return body;
        }

        /**
         * No HTTP method is restricted, so POST form, multipart and GET requests all reach this
         * method and get their parameters echoed back as a map.
         */
        @RequestMapping("/api/params")
        public Map<String, String> params(@RequestParam Map<String, String> params) {
            return params;
        }
    }
}
