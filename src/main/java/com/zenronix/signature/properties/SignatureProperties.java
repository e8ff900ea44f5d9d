/*
 * Binds signature.plugin.* settings: signatureKey names the signature header, defaulting to sign,
 * and filterUrl lists comma-separated paths to filter.
 */
package com.zenronix.signature.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "signature.plugin")
public class SignatureProperties {

    private String signatureKey;

    private String filterUrl;

    public SignatureProperties() {
        this.signatureKey = "sign";
    }
}
