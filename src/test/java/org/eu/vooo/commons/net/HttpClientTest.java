/*
 * Exercises HttpClient end to end against a local MockWebServer: each test builds a client from
 * builder(), which points at the server's host and port under the "/api/" context, turns a
 * Retrofit-style interface into a service, queues canned responses and then checks both the
 * decoded results and the requests the server recorded. The server answers queued responses in
 * order and records requests in arrival order, so each test must enqueue before calling and take
 * requests in the same order as its calls.
 */
package org.eu.vooo.commons.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.eu.vooo.commons.lang.exception.ServiceException;
import org.eu.vooo.commons.net.client.HttpClient;
import org.eu.vooo.commons.net.exception.NetException;
import org.eu.vooo.commons.net.exception.XException;
import org.eu.vooo.commons.net.header.IHeader;
import org.eu.vooo.commons.net.interceptor.AbstractHeaderInterceptor;
import org.eu.vooo.commons.net.listener.DownloadListener;
import org.eu.vooo.commons.net.service.ApiService;
import org.eu.vooo.commons.net.service.DownloadService;
import org.eu.vooo.commons.net.supplier.XNConvertListSupplier;
import org.eu.vooo.commons.net.supplier.XNConvertListWrapperSupplier;
import org.eu.vooo.commons.net.supplier.XNConvertSupplier;
import org.eu.vooo.commons.net.supplier.XNConvertWrapperSupplier;
import org.eu.vooo.commons.net.util.FileUtil;
import org.eu.vooo.commons.net.wrapper.IResultData;
import org.eu.vooo.commons.net.wrapper.ResultDataListWrapper;
import org.eu.vooo.commons.net.wrapper.ResultDataWrapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * HttpClient, its interceptors, the suppliers, upload and download against a local MockWebServer.
 */
class HttpClientTest {

    /**
     * Model decoded from ITEM and posted back; tests read name straight from the field, and the
     * POST test asserts that getLabel's derived value never appears in the serialized JSON.
     */
    static class Item implements IResultData {
        private String name;
        private Date created;

        public String getLabel() {
            return "label-" + name;
        }
    }

    /**
     * Relative paths resolve under the "/api/" context, so item() requests "/api/item"; wrapped
     * and wrappedList share one path but decode into different wrapper types, and text() carries
     * the fixed headers that the header test overrides and removes.
     */
    interface ItemService extends ApiService {
        @GET("item")
        Call<Item> item();

        @GET("items")
        Call<List<Item>> items();

        @GET("wrapped")
        Call<ResultDataWrapper<Item>> wrapped();

        @GET("wrapped")
        Call<ResultDataListWrapper<Item>> wrappedList();

        @POST("item")
        Call<String> save(@Body Item item);

        @Headers({"X-Remove: yes", "X-Token: old"})
        @GET("text")
        Call<String> text();

        @GET
        Call<String> get(@Url String url);

        @Multipart
        @POST("upload")
        Call<String> upload(@Part MultipartBody.Part file);
    }

    /**
     * Carries an extra unknown property that decoding must ignore, and a created value in the text
     * form the POST test expects to be written back unchanged.
     */
    private static final String ITEM = "{\"name\":\"a\",\"created\":\"2026-12-17 10:20:30\",\"unknown\":1}";

    /**
     * JUnit 5 makes a new test instance per test method by default, so each test gets its own
     * server, started and shut down around it.
     */
    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void start() throws IOException {
        server.start();
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    private HttpClient.HttpClientBuilder builder() {
        return new HttpClient.HttpClientBuilder().protocol("http").host(server.getHostName())
                .port(server.getPort()).context("/api/");
    }

    private ItemService service() {
        return builder().build().createService(ItemService.class);
    }

    @Test
    void decodesJsonAndStringsAndPostsJson() throws Exception {
        ItemService service = service();
        server.enqueue(new MockResponse().setBody(ITEM));
        server.enqueue(new MockResponse().setBody("plain text"));
        server.enqueue(new MockResponse().setBody("saved"));

        Item item = service.item().execute().body();
        assertEquals("a", item.name);
        assertEquals("/api/item", server.takeRequest().getPath());
        assertEquals("plain text", service.text().execute().body());
        // Consumes the text request so the next takeRequest returns the POST instead.
        server.takeRequest();
        assertEquals("saved", service.save(item).execute().body());

        RecordedRequest post = server.takeRequest();
        String json = post.getBody().readUtf8();
        // Checked by prefix because a charset parameter may follow the media type.
        assertTrue(post.getHeader("Content-Type").startsWith("application/json"));
        // The decoded date must serialize back in its original text form, and the derived getter
        // must stay out of the body.
        assertTrue(json.contains("\"created\":\"2026-12-17 10:20:30\""), json);
        assertFalse(json.contains("label"), json);
    }

    @Test
    void fixedHeadersAndHeaderInterceptor() throws Exception {
        IHeader token = new IHeader() {
            @Override
            public String getName() {
                return "X-Token";
            }

            @Override
            public String getValue() {
                return "t1";
            }
        };
        // A mutable list held by reference, so clearing it later changes what the interceptor
        // returns for the next request.
        List<IHeader> headers = new ArrayList<>(Collections.singletonList(token));
        // An entry with a colon sets a fixed header; with the bare "X-Remove" the request ends up
        // with no X-Remove, though text() declares one.
        ItemService service = builder().header(new String[]{"X-App:demo", "X-Remove"})
                .addInterceptor(new AbstractHeaderInterceptor() {
                    @Override
                    protected List<IHeader> getHeaders() {
                        return headers;
                    }
                }).build().createService(ItemService.class);
        server.enqueue(new MockResponse().setBody("ok"));
        service.text().execute();

        RecordedRequest request = server.takeRequest();
        assertEquals("demo", request.getHeader("X-App"));
        assertNull(request.getHeader("X-Remove"));
        // Exactly one X-Token value: the interceptor's "t1" replaced the annotation's "old" rather
        // than being added beside it.
        assertEquals(Collections.singletonList("t1"), request.getHeaders().values("X-Token"));

        // each request gets the headers of its own getHeaders() call
        headers.clear();
        server.enqueue(new MockResponse().setBody("ok"));
        service.text().execute();
        assertEquals(Collections.singletonList("old"), server.takeRequest().getHeaders().values("X-Token"));
    }

    @Test
    void timeoutBecomesXException() {
        // A one-unit timeout; NO_RESPONSE keeps the connection open without ever replying, so the
        // read times out and surfaces as XException.
        ItemService service = builder().timeout(1L).build().createService(ItemService.class);
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        XException e = assertThrows(XException.class, () -> service.text().execute());
        assertTrue(e.getMessage().startsWith("请求超时"), e.getMessage());
    }

    @Test
    void httpsClientRefusesCleartext() {
        // A plain http URL from the mock server, passed through @Url so it overrides the client's
        // base URL.
        String url = server.url("/api/text").toString();
        HttpClient byProtocol = builder().protocol("https").build();
        HttpClient byBaseUrl = new HttpClient.HttpClientBuilder()
                .baseUrl("https://" + server.getHostName() + ":" + server.getPort() + "/").build();
        for (HttpClient client : new HttpClient[]{byProtocol, byBaseUrl}) {
            ItemService service = client.createService(ItemService.class);
            XException e = assertThrows(XException.class, () -> service.get(url).execute());
            assertTrue(e.getMessage().contains("CLEARTEXT"), e.getMessage());
        }
        // Zero recorded requests shows the refusal happens before any connection reaches the
        // server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void suppliersReturnBodyOrDataAndWrapFailures() throws IOException {
        ItemService service = service();
        server.enqueue(new MockResponse().setBody(ITEM));
        server.enqueue(new MockResponse().setBody("[" + ITEM + "," + ITEM + "]"));
        server.enqueue(new MockResponse().setBody("{\"data\":" + ITEM + "}"));
        server.enqueue(new MockResponse().setBody("{\"data\":[" + ITEM + "]}"));

        // Each supplier type adapts a service method reference: plain body, list body, and the
        // data field of a single or list wrapper, as the four gets below show.
        XNConvertSupplier<Item> item = service::item;
        XNConvertListSupplier<Item, List<Item>> items = service::items;
        XNConvertWrapperSupplier<Item, ResultDataWrapper<Item>> wrapped = service::wrapped;
        XNConvertListWrapperSupplier<Item, ResultDataListWrapper<Item>> wrappedList = service::wrappedList;
        assertEquals("a", item.get().name);
        assertEquals(2, items.get().size());
        assertEquals("a", wrapped.get().name);
        assertEquals("a", wrappedList.get().get(0).name);

        // Failure responses are consumed in order by item, items and wrapped; the first message
        // carries the status code and body, "500 down".
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        NetException error = assertThrows(NetException.class, item::get);
        assertTrue(error.getMessage().contains("500 down"), error.getMessage());
        assertThrows(NetException.class, items::get);
        assertThrows(NetException.class, wrapped::get);

        int closedPort;
        // Binds an ephemeral port and releases it, leaving a port with no listener so the call
        // below fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ItemService refused = builder().port(closedPort).build().createService(ItemService.class);
        XNConvertSupplier<Item> failing = refused::item;
        // A connection failure, not only an HTTP error status, is turned into NetException.
        assertThrows(NetException.class, failing::get);
    }

    @Test
    void uploadsBytesAsMultipartFile() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // Builds a multipart part from raw bytes; the server sees it under the form name "file"
        // with the given filename.
        service().upload(FileUtil.toRequestBody("hello".getBytes(StandardCharsets.UTF_8), "a.txt")).execute();

        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body.contains("name=\"file\"; filename=\"a.txt\""), body);
        assertTrue(body.contains("hello"), body);
        // An empty byte array is rejected with ServiceException rather than uploaded.
        assertThrows(ServiceException.class, () -> FileUtil.toRequestBody(new byte[0], "a.txt"));
    }

    @Test
    void downloadsToPathAndNotifiesListener(@TempDir Path dir) throws IOException {
        // 20000 bytes from seed 1, so the content is the same on every run and can be compared
        // byte for byte after the download.
        byte[] content = new byte[20000];
        new Random(1).nextBytes(content);
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        server.enqueue(new MockResponse().setResponseCode(404));
        DownloadService service = builder().build().createService(DownloadService.class);
        String path = dir.resolve("file.bin").toString();

        List<String> events = download(service.download(server.url("/file").toString()), path);
        assertEquals("start", events.get(0));
        // Progress reaches 100 as the last event before onFinish, which receives the target path.
        assertEquals("100", events.get(events.size() - 2));
        assertEquals("finish " + path, events.get(events.size() - 1));
        assertArrayEquals(content, Files.readAllBytes(dir.resolve("file.bin")));

        List<String> failed = download(service.download(server.url("/missing").toString()), path + ".2");
        // A 404 produces exactly start followed by fail, with no progress or finish event.
        assertEquals(2, failed.size(), failed.toString());
        assertTrue(failed.get(1).startsWith("fail"), failed.toString());
    }

    /**
     * Records each listener callback as a string in call order; callers read the list as soon as
     * download returns, so they rely on every callback having run by then.
     */
    private static List<String> download(Call<ResponseBody> call, String path) {
        List<String> events = new ArrayList<>();
        FileUtil.download(call, path, new DownloadListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(int currentProgress) {
                events.add(String.valueOf(currentProgress));
            }

            @Override
            public void onFinish(String finishedPath) {
                events.add("finish " + finishedPath);
            }

            @Override
            public void onFail(String errorinfo) {
                events.add("fail " + errorinfo);
            }
        });
        return events;
    }
}
