/*
 * Caches the whole request body once so that it can be read many times. The constructor drains the
 * original stream into a byte array. After that, getInputStream, getReader and getRequestData each
 * serve those same bytes, which lets a signature check read the body and still leave it intact for
 * later filters and controllers.
 */
package com.zenronix.signature.wrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * 缓存请求体的请求包装类：验签读取请求体后，后续的过滤器和controller仍能读到完整的请求体
 */
public class CustomHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public CustomHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // The original stream can be read only once, so it is consumed completely here, before
        // anything else reads it.
        this.body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    /**
     * 获取请求体字符串
     */
    public String getRequestData() {
        return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call builds a new stream positioned at byte 0, so every reader starts from the
        // beginning of the body instead of where an earlier reader stopped.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // The stream reports finished once all cached bytes have been read. An empty body
                // counts as finished at once.
                return inputStream.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // All the data is already in memory, so non-blocking reads through a listener are
                // not supported.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return inputStream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // The body is decoded as UTF-8 whatever charset the request declares, the same as
        // getRequestData.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
}
