/*
 * Tests HttpClient.postForm against a local HTTP server that echoes the request body, and against
 * a port with nothing listening.
 */
package com.hm.push.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HttpClientTest {

    @Test
    public void postFormSendsTheFieldsAndReadsTheReply() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = exchange.getRequestBody().readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        echo.start();
        // LinkedHashMap keeps the field order, so the encoded body can be predicted.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "1");
        form.put("b", "x y&c=+");
        try {
            HttpResponse response = HttpClient.postForm("http://127.0.0.1:" + echo.getAddress().getPort() + "/", form);
            assertEquals(200, response.getCode());
            // The echoed form shows each value percent-encoded, with a space as %20 and &, = and +
            // escaped, joined by & after a leading newline.
            assertEquals("\na=1&b=x%20y%26c%3D%2B", response.getBody());
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void failureIsCodeZero() throws Exception {
        // Binding and then closing a socket yields a port that refuses connections; postForm
        // reports that as code 0 with an empty body rather than throwing.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        HttpResponse response = HttpClient.postForm("http://127.0.0.1:" + closed.getLocalPort() + "/", new LinkedHashMap<String, String>());
        assertEquals(0, response.getCode());
        assertEquals("", response.getBody());
    }
}
