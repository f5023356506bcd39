package com.evvato.mojo.driver.ipcomm.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvato.mojo.driver.ipcomm.Harness;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class HTTPClientDriverAdapterTest {

    /** Answers each POST to /api with "echo " and its body; other paths are not found. */
    private static HttpServer server(boolean tls) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpServer server = tls ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (tls) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(Harness.serverContext()));
        }
        server.createContext("/api", exchange -> {
            byte[] body = ("echo " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void clientPostsEachSendOnceConnectedAndReceivesTheResponseBody() throws Exception {
        HttpServer server = server(false);
        try (Harness driver = new Harness("ipcomm.http.client", null, "host", "127.0.0.1",
                "port", server.getAddress().getPort(), "path", "/api")) {
            driver.send("early");
            assertEquals("fault fault=Device is offline, <byte[]> message not sent early", driver.await("fault"));
            driver.adapter.set("connect", true);
            assertEquals("online true", driver.await("online"));
            driver.send("one");
            assertEquals("receive data=echo one length=8", driver.await("receive"));
            driver.send("two");
            assertEquals("receive data=echo two length=8", driver.await("receive"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void errorStatusIsAFault() throws Exception {
        HttpServer server = server(false);
        try (Harness driver = new Harness("ipcomm.http.client", null, "host", "127.0.0.1",
                "port", server.getAddress().getPort(), "path", "/missing")) {
            driver.adapter.set("connect", true);
            driver.send("lost");
            assertEquals("fault fault=HTTP 404 Not Found", driver.await("fault"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void httpsTrustsTheGivenCertificate() throws Exception {
        HttpServer server = server(true);
        try (Harness driver = new Harness("ipcomm.http.client", null, "host", "127.0.0.1",
                "port", server.getAddress().getPort(), "path", "/api", "tls", "true", "certificate", Harness.pem())) {
            driver.adapter.set("connect", true);
            driver.send("secret");
            assertEquals("receive data=echo secret length=11", driver.await("receive"));
        } finally {
            server.stop(0);
        }
    }
}
