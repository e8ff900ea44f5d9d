package com.zenronix.signature;

import com.zenronix.signature.properties.SignatureProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;

/**
 * 签名插件配置类
 */
@ComponentScan(basePackages = {"com.zenronix.signature"})
@EnableConfigurationProperties(SignatureProperties.class)
public class SignaturePluginApplication {

}
