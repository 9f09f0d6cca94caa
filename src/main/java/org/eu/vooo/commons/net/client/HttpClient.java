/*
 * Builds a Retrofit instance on top of a configured OkHttp client and hands out API service
 * implementations from it. The nested builder collects settings through fluent setters, then
 * build() runs four steps in a fixed order: TLS spec, logging interceptor, OkHttp client,
 * Retrofit. Each step reads fields set by the step before it. The base URL is either the explicit
 * baseUrl or one assembled from protocol, host, port and context. Every request passes through the
 * header-rewriting interceptor, then XInterceptor, then the optional logger, then the caller's
 * interceptors in the order they were added.
 */
package org.eu.vooo.commons.net.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eu.vooo.commons.net.interceptor.XIInterceptor;
import org.eu.vooo.commons.net.interceptor.XInterceptor;
import org.eu.vooo.commons.net.service.ApiService;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpClient {
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final Integer HTTP_DEFAULT_PORT = 80;
    private static final Integer HTTPS_DEFAULT_PORT = 443;
    /**
     * Set once from the builder and shared by every service created from this client.
     */
    private final Retrofit retrofit;

    private HttpClient(HttpClientBuilder builder) {
        this.retrofit = builder.retrofit;
    }

    /**
     * Retrofit generates the implementation of the interface, and its calls run through the OkHttp
     * client and converters that the builder configured.
     */
    public <T extends ApiService> T createService(Class<T> serviceClass) {
        return retrofit.create(serviceClass);
    }

    public static class HttpClientBuilder {
        private Retrofit retrofit;
        private OkHttpClient okHttpClient;
        private HttpLoggingInterceptor loggingInterceptor;
        private ConnectionSpec connectionSpec;

        /**
         * Given in seconds and applied to the connect, read and write timeouts alike; the default
         * is 180.
         */
        private Long timeout = 180L;
        private String protocol;
        private String host;
        /**
         * Defaults to 80; when the port is 80 or 443 it is left out of the assembled URL.
         */
        private Integer port = HTTP_DEFAULT_PORT;
        private String context;
        /**
         * When non-blank, this overrides the URL assembled from protocol, host, port and context.
         * It is also searched for "https" when choosing the TLS spec.
         */
        private String baseUrl;
        /**
         * Each entry is "Name:Value". An entry with no value, such as "X-Trace" or "X-Trace:",
         * removes that header instead of setting it.
         */
        private String[] headers;
        private boolean debug;

        /**
         * Added to OkHttp after the built-in interceptors, keeping the order in which they were
         * registered here.
         */
        private final List<XIInterceptor> interceptorList = Lists.newArrayList();

        public HttpClientBuilder timeout(Long timeout) {
            this.timeout = timeout;
            return this;
        }

        public HttpClientBuilder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public HttpClientBuilder host(String host) {
            this.host = host;
            return this;
        }

        public HttpClientBuilder port(Integer port) {
            this.port = port;
            return this;
        }

        public HttpClientBuilder context(String context) {
            this.context = context;
            return this;
        }

        public HttpClientBuilder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public HttpClientBuilder header(String[] headers) {
            this.headers = headers;
            return this;
        }

        public HttpClientBuilder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public HttpClientBuilder addInterceptor(XIInterceptor interceptor) {
            this.interceptorList.add(interceptor);
            return this;
        }

        /**
         * The order matters: initOkhttpClient reads connectionSpec and loggingInterceptor, and
         * initRetrofit reads okHttpClient.
         */
        private void init() {
            initConnectionSpec();
            initLoggingInterceptor();
            initOkhttpClient();
            initRetrofit();
        }


        private void initRetrofit() {
            StringBuilder baseUrlBuilder = new StringBuilder();
            baseUrlBuilder.append(protocol).append("://");
            baseUrlBuilder.append(host);
            if (!port.equals(HTTP_DEFAULT_PORT) && !port.equals(HTTPS_DEFAULT_PORT)) {
                baseUrlBuilder.append(":").append(port);
            }
            baseUrlBuilder.append(context);

            // Unknown JSON properties are ignored, and dates are written as "yyyy-MM-dd HH:mm:ss"
            // strings. Getters and setters are not detected, so fields of any visibility are read
            // and written directly.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            mapper.configure(MapperFeature.AUTO_DETECT_GETTERS, false);
            mapper.configure(MapperFeature.AUTO_DETECT_SETTERS, false);
            mapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
            mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
            mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY));

            // Retrofit uses the first converter factory that accepts a type, so registration order
            // decides which one handles it. Jackson accepts every type, so scalars come first to
            // keep String and primitive bodies plain.
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                    .baseUrl(StringUtils.isNotBlank(baseUrl) ? baseUrl : baseUrlBuilder.toString())
                    .client(okHttpClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(JacksonConverterFactory.create(mapper));

            this.retrofit = retrofitBuilder.build();
        }

        private void initOkhttpClient() {
            // With retryOnConnectionFailure, OkHttp may retry a request after a connection failure
            // before reporting an error.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        Request.Builder requestBuilder = original.newBuilder();
                        // When no headers were given, the request is only rebuilt unchanged.
                        if (Objects.nonNull(headers)) {
                            for (String header : headers) {
                                // String.split drops trailing empty strings, so "X-Trace:" yields
                                // one part and removes the header. Only the part before a second
                                // colon is kept, so "A:b:c" sets A to "b".
                                if (header.split(":").length < 2) {
                                    // 空值为删除此header
                                    requestBuilder.removeHeader(header.split(":")[0]);
                                } else {
                                    requestBuilder.header(header.split(":")[0], header.split(":")[1]);
                                }
                            }
                        }
                        // The method and body are reapplied from the original, so only the headers
                        // differ.
                        Request request = requestBuilder.method(original.method(), original.body()).build();
                        return chain.proceed(request);
                    })
                    .addInterceptor(new XInterceptor());
            // When set, this replaces OkHttp's default connection specs, so TLS 1.2 with the three
            // listed cipher suites is all that will be negotiated.
            if (Objects.nonNull(connectionSpec)) {
                builder.connectionSpecs(Collections.singletonList(connectionSpec));
            }
            // It runs after the header interceptor, so the log shows the rewritten headers.
            // Changes made by the caller's interceptors come later and are not logged.
            if (Objects.nonNull(loggingInterceptor)) {
                builder.addInterceptor(loggingInterceptor);
            }
            if (CollectionUtils.isNotEmpty(interceptorList)) {
                for (XIInterceptor interceptor : interceptorList) {
                    builder.addInterceptor(interceptor);
                }
            }
            this.okHttpClient = builder.build();
        }

        private void initLoggingInterceptor() {
            // When debug is off the field stays null and no logger is added.
            if (debug) {
                this.loggingInterceptor = new HttpLoggingInterceptor();
                this.loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            }
        }

        private void initConnectionSpec() {
            // && binds before ||, so this reads as (baseUrl is non-blank and contains "https") or
            // protocol is exactly "https", case-sensitive.
            if (StringUtils.isNotBlank(baseUrl) && baseUrl.contains(HTTPS) || HTTPS.equals(protocol)) {
                this.connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .cipherSuites(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                                CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,
                                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384)
                        .build();
            }
        }

        /**
         * 构造HttpClient
         *
         * @return HttpClient
         */
        public HttpClient build() {
            // Must run before the constructor, which only copies the Retrofit built here.
            init();
            return new HttpClient(this);
        }
    }
}
