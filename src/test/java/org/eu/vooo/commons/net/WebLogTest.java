/*
 * Runs the web log pipeline inside a standalone MockMvc app: a filter imitating a servlet
 * container's writer rule wraps the response first, WebLogFilter follows with ignored paths set,
 * and QueueWebLogInterceptor pushes each completed WebLog onto a blocking queue. The tests drive
 * requests through the controller and poll that queue with a timeout, asserting what was logged
 * and, by an empty poll, what was not.
 */
package org.eu.vooo.commons.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eu.vooo.commons.net.log.AbstractWebLogInterceptor;
import org.eu.vooo.commons.net.log.RepStatus;
import org.eu.vooo.commons.net.log.WebLog;
import org.eu.vooo.commons.net.log.filter.WebLogFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * WebLogFilter and an AbstractWebLogInterceptor subclass in a Spring MVC app.
 */
class WebLogTest {

    /**
     * Each endpoint covers one logging case: a JSON echo, a GET, an ignored path, output written
     * through the writer, and a handler that throws.
     */
    @RestController
    static class EchoController {
        @PostMapping("/echo")
        Map<String, Object> echo(@RequestBody Map<String, Object> body) {
            body.put("seen", true);
            return body;
        }

        @GetMapping("/echo")
        String read() {
            return "read";
        }

        @PostMapping("/health")
        String health() {
            return "up";
        }

        @PostMapping("/page")
        void page(HttpServletResponse response) throws IOException {
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print("页面");
        }

        @PostMapping("/fail")
        String fail() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Uses the X-User header as the session attribute and queues every log it is given; the
     * blocking queue lets tests wait for a log without a fixed sleep.
     */
    static class QueueWebLogInterceptor extends AbstractWebLogInterceptor<String> {
        final BlockingQueue<WebLog> logs = new LinkedBlockingQueue<>();

        @Override
        protected String getSessionAttribute(HttpServletRequest request) {
            return request.getHeader("X-User");
        }

        @Override
        protected void afterLoggableCompletion(String sessionAttribute, WebLog weblog) {
            logs.add(weblog);
        }
    }

    private final QueueWebLogInterceptor interceptor = new QueueWebLogInterceptor();
    private MockMvc mockMvc;

    @BeforeEach
    void setUp() throws Exception {
        WebLogFilter filter = new WebLogFilter();
        MockFilterConfig config = new MockFilterConfig();
        // Comma-separated list; /health requests are expected to produce no log.
        config.addInitParameter("ignorePaths", "/health,/ping");
        // Initialised by hand because no container calls init here.
        filter.init(config);
        // as a servlet container does, refuse the writer once the stream is taken
        Filter container = (request, response, chain) -> chain.doFilter(request,
                new HttpServletResponseWrapper((HttpServletResponse) response) {
                    private boolean streamed;

                    @Override
                    public ServletOutputStream getOutputStream() throws IOException {
                        streamed = true;
                        return super.getOutputStream();
                    }

                    @Override
                    public PrintWriter getWriter() throws IOException {
                        if (streamed) {
                            throw new IllegalStateException("getOutputStream() has already been called");
                        }
                        return super.getWriter();
                    }
                });
        // Filter order puts the container wrapper outside WebLogFilter, so the logging filter
        // works on the restricted response; the page test relies on that.
        mockMvc = MockMvcBuilders.standaloneSetup(new EchoController())
                .addFilters(container, filter).addInterceptors(interceptor).build();
    }

    @Test
    void logsJsonPostsOnly() throws Exception {
        // Must not be logged; the empty poll at the end of this test proves it.
        mockMvc.perform(get("/echo").accept(MediaType.APPLICATION_JSON));
        // servletPath as a container mapping the dispatcher to "/" sets it
        mockMvc.perform(post("/health").servletPath("/health").accept(MediaType.APPLICATION_JSON));
        // Two forwarded addresses: the log must record only the first.
        String response = mockMvc.perform(post("/echo?x=1").accept(MediaType.APPLICATION_JSON)
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"张三\"}")
                        .header("X-Forwarded-For", "203.0.113.7, 198.51.100.1"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The handler's output reaches the client unchanged, Chinese characters included.
        assertEquals("{\"name\":\"张三\",\"seen\":true}", response);

        WebLog log = interceptor.logs.poll(5, TimeUnit.SECONDS);
        assertEquals("203.0.113.7", log.getClientIp());
        assertEquals("POST", log.getMethod());
        // The logged URL omits the query string, which is kept separately.
        assertEquals("/echo", log.getUrl());
        assertEquals("x=1", log.getQueryString());
        assertEquals("{\"name\":\"张三\"}", log.getReqBody());
        assertTrue(log.getRepBody().contains("\"seen\":true"), log.getRepBody());
        assertEquals(RepStatus.SUCCESS, log.getStatus());
        // Response time is never earlier than request time.
        assertTrue(log.getRepTime() >= log.getReqTime());
        // Nothing else was queued, so neither the GET nor the ignored /health request was logged.
        assertNull(interceptor.logs.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void writerOutputIsSentAndLogged() throws Exception {
        // No request content type here, yet the response written through getWriter must still be
        // sent and logged.
        String response = mockMvc.perform(post("/page").accept(MediaType.APPLICATION_JSON))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertEquals("页面", response);
        assertEquals("页面", interceptor.logs.poll(5, TimeUnit.SECONDS).getRepBody());
    }

    @Test
    void failingHandlerIsLoggedAsError() throws Exception {
        // MockMvc rethrows the handler's exception, yet a log with status ERROR and the exception
        // message is still queued.
        assertThrows(Exception.class, () -> mockMvc.perform(post("/fail")
                .accept(MediaType.APPLICATION_JSON).contentType(MediaType.APPLICATION_JSON).content("{}")));

        WebLog log = interceptor.logs.poll(5, TimeUnit.SECONDS);
        assertEquals(RepStatus.ERROR, log.getStatus());
        assertEquals("boom", log.getException());
    }
}
