/*
 * Tests the signature filter end to end through MockMvc against TestHostApplication. MockMvc runs
 * with the plug-in enabled and the filter limited to two URL patterns. A separate context runner
 * loads only the plug-in auto-configuration to check registration rules and property effects. The
 * signed helpers add the signature, token, salt and time headers. A request is refused with a JSON
 * body whose code is "1" and whose message is either "请求非法！" (illegal request) or "请求重复！"
 * (repeated request).
 */
package com.zenronix.host;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.ohaotian.plugin.cache.CacheClient;
import com.zenronix.signature.SignaturePluginApplication;
import com.zenronix.signature.utils.SignatureUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;

/**
 * The first pattern has no leading slash, yet filtersOnlyTheFilterUrlPatterns expects /api/echo to
 * be filtered.
 */
@SpringBootTest(classes = TestHostApplication.class,
        properties = {"signature.plugin.enable=true", "signature.plugin.filter-url=api/*,/open/*"})
@AutoConfigureMockMvc
class SignatureFilterTest {

    private static final String TOKEN = "token";
    private static final String PN = "salt";
    private static final String JSON = "{\"name\":\"张三\",\"n\":1}";
    // Holds the last sign time handed out, shared by all tests so that no two generated signatures
    // collide.
    private static final AtomicLong SIGN_TIME = new AtomicLong();

    // This runner does not enable the plug-in unless a test adds the property.
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(SignaturePluginApplication.class))
            .withBean(CacheClient.class);

    @Autowired
    private MockMvc mvc;

    private static MockHttpServletRequestBuilder signed(MockHttpServletRequestBuilder request, String data) {
        return signed(request, data, "sign");
    }

    /** 用当前时间签名，每次的签名时间都不同，签名互不重复 */
    private static MockHttpServletRequestBuilder signed(MockHttpServletRequestBuilder request, String data, String signHeader) {
        // Forces each sign time to be strictly greater than the previous one. For example, if the
        // last time was 1000 and the clock still reads 1000, the result is 1001. Without this, two
        // signatures in the same millisecond would match and the second request would be refused
        // as a repeat.
        long signTime = SIGN_TIME.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        return signed(request, data, signHeader, String.valueOf(signTime));
    }

    private static MockHttpServletRequestBuilder signed(MockHttpServletRequestBuilder request, String data,
            String signHeader, String signTime) {
        return request.header(signHeader, SignatureUtil.getSignature(data, TOKEN, PN, signTime))
                .header("auth-token", TOKEN).header("pn", PN).header("sign-time", signTime);
    }

    private static MockHttpServletRequestBuilder json(String url) {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(JSON);
    }

    // A refusal has to be a JSON response carrying code "1" and the given message, not a
    // pass-through to the controller.
    private void expectRefused(MockHttpServletRequestBuilder request, String message) throws Exception {
        mvc.perform(request).andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.code").value("1")).andExpect(jsonPath("$.message").value(message));
    }

    @Test
    void filtersOnlyTheFilterUrlPatterns() throws Exception {
        expectRefused(json("/api/echo"), "请求非法！");
        expectRefused(json("/open/echo"), "请求非法！");
        // A path outside both patterns reaches the controller with no headers at all.
        mvc.perform(json("/other/echo")).andExpect(content().string(JSON));
    }

    @Test
    void registrationFollowsEnableAndEmptyFilterUrlMeansAllUrls() {
        // Without signature.plugin.enable no filter is registered at all.
        runner.run(context -> assertThat(context).doesNotHaveBean(FilterRegistrationBean.class));
        // Enabled with no filter-url, the registration has no URL patterns, and Spring Boot then
        // maps the filter to every URL.
        runner.withPropertyValues("signature.plugin.enable=true").run(context ->
                assertThat(context.getBean(FilterRegistrationBean.class).getUrlPatterns()).isEmpty());
    }

    @Test
    void signedJsonReachesControllerWithBodyIntact() throws Exception {
        mvc.perform(signed(json("/api/echo"), JSON)).andExpect(content().string(JSON));
    }

    @Test
    void signedParametersReachControllerAndNoParametersPass() throws Exception {
        MockHttpServletRequestBuilder request = post("/api/params").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .param("name", "张三").param("n", "1");
        // Form parameters are signed as a JSON object mapping each name to its list of values, not
        // as the raw form body.
        mvc.perform(signed(request, "{\"name\":[\"张三\"],\"n\":[\"1\"]}")).andExpect(jsonPath("$.name").value("张三"));
        // A form post with no parameters is signed over the empty string and returns an empty map.
        mvc.perform(signed(post("/api/params").contentType(MediaType.APPLICATION_FORM_URLENCODED), ""))
                .andExpect(content().string("{}"));
    }

    @Test
    void missingHeaderOrWrongSignatureIsIllegal() throws Exception {
        // Only the token header, with no signature, is refused.
        expectRefused(json("/api/echo").header("auth-token", TOKEN), "请求非法！");
        expectRefused(json("/api/echo").header("sign", "any"), "请求非法！");
        // The signature covers "{}" while the parameter n=1 is actually sent, so the data does not
        // match the signature.
        expectRefused(signed(post("/api/params").contentType(MediaType.APPLICATION_FORM_URLENCODED).param("n", "1"), "{}"),
                "请求非法！");
        // A time 11 seconds in the past is expected to be refused even when the signature itself
        // is correct.
        String staleTime = String.valueOf(System.currentTimeMillis() - 11_000);
        expectRefused(signed(json("/api/echo"), JSON, "sign", staleTime), "请求非法！");
    }

    @Test
    void sameSignatureAgainIsRepeated() throws Exception {
        MockHttpServletRequestBuilder request = signed(json("/api/echo"), JSON);
        mvc.perform(request).andExpect(content().string(JSON));
        // Replaying the exact same headers is refused as a repeat rather than as an illegal
        // request.
        expectRefused(request, "请求重复！");
    }

    @Test
    void multipartAndNoContentTypePassUnchecked() throws Exception {
        // Multipart requests and requests without a content type reach the controller without any
        // signature headers.
        mvc.perform(multipart("/api/params").param("n", "1")).andExpect(jsonPath("$.n").value("1"));
        mvc.perform(get("/api/params").param("n", "2")).andExpect(jsonPath("$.n").value("2"));
    }

    @Test
    void signatureKeyRenamesTheSignatureHeader() {
        runner.withPropertyValues("signature.plugin.enable=true", "signature.plugin.signature-key=x-sign").run(context -> {
            MockFilterChain chain = new MockFilterChain();
            // The filter is invoked directly. A non-null request on the chain shows that it called
            // the chain, which means it accepted a signature sent under the renamed header.
            context.getBean(FilterRegistrationBean.class).getFilter().doFilter(
                    signed(json("/api/echo"), JSON, "x-sign").buildRequest(context.getServletContext()),
                    new MockHttpServletResponse(), chain);
            assertThat(chain.getRequest()).isNotNull();
        });
    }

    @Test
    void signatureUtilSignsMd5OfDataReversedDataSaltTimeAndToken() {
        // The expected signature is the MD5 hex of the data, then the data reversed, then the
        // salt, the time and the token. With data "张a", time "1" and salt "salt", the input is
        // "张aa张salt1token".
        String expected = DigestUtils.md5DigestAsHex(("张a" + "a张" + PN + "1" + TOKEN).getBytes(StandardCharsets.UTF_8));
        assertThat(SignatureUtil.getSignature("张a", TOKEN, PN, "1")).isEqualTo(expected);
        assertThat(SignatureUtil.validateSign("张a", TOKEN, expected, PN, "1")).isTrue();
        // Changing only the time makes the same signature fail to validate.
        assertThat(SignatureUtil.validateSign("张a", TOKEN, expected, PN, "2")).isFalse();
    }
}
