package com.evvato.mojo.driver.ipcomm.ws.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvato.mojo.driver.ipcomm.Harness;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

class WSClientDriverAdapterTest {

    /** Echoes text and binary messages, and records what it gets. */
    static class EchoServer extends WebSocketServer implements AutoCloseable {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        final CountDownLatch started = new CountDownLatch(1);

        EchoServer(boolean tls) throws Exception {
            super(new InetSocketAddress("127.0.0.1", 0));
            if (tls) {
                setWebSocketFactory(new DefaultSSLWebSocketServerFactory(Harness.serverContext()));
            }
            start();
            assertTrue(started.await(10, TimeUnit.SECONDS));
        }

        String next() throws InterruptedException {
            return got.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            got.add("open " + handshake.getResourceDescriptor() + " X-Id=" + handshake.getFieldValue("X-Id")
                    + " X-Empty=" + handshake.getFieldValue("X-Empty") + " X-Eq=" + handshake.getFieldValue("X-Eq"));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            got.add("text " + message);
            conn.send("echo " + message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            got.add("binary " + StandardCharsets.UTF_8.decode(message.duplicate()));
            conn.send(message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void close() throws InterruptedException {
            stop(1000);
        }
    }

    @Test
    void clientSendsItsHeadersAndExchangesTextAndBinaryMessages() throws Exception {
        try (EchoServer server = new EchoServer(false);
                Harness driver = new Harness("ipcomm.ws.client", null, "host", "127.0.0.1", "port", server.getPort(),
                        "path", "chat", "headers", "X-Id=7,X-Empty=,X-Eq=a=b", "reconnect", -1, "keepalive", 200)) {
            driver.send("early");
            assertEquals("fault fault=Device is offline, <byte[]> message not sent early", driver.await("fault"));
            driver.adapter.set("connect", true);
            assertEquals("update connect=true", driver.await("update"));
            assertEquals("open /chat X-Id=7 X-Empty= X-Eq=a=b", server.next());
            driver.adapter.call("deviceonline", Map.of("value", "true"));
            driver.adapter.call("send", Map.of("data", "hi".getBytes(), "cast", "true"));
            assertEquals("text hi", server.next());
            assertEquals("receive data=echo hi length=7", driver.await("receive"));
            driver.send("bytes");
            assertEquals("binary bytes", server.next());
            assertEquals("receive data=bytes length=5", driver.await("receive"));
            driver.adapter.set("connect", false);
            assertEquals("update connect=false", driver.await("update"));
            assertNull(server.got.poll(1, TimeUnit.SECONDS), "reconnected after connect false");
            driver.adapter.set("connect", true);
            assertEquals("open /chat X-Id=7 X-Empty= X-Eq=a=b", server.next());
        }
    }

    @Test
    void refusedConnectionGivesAFault() throws Exception {
        int port;
        try (EchoServer server = new EchoServer(false)) {
            port = server.getPort();
        }
        try (Harness driver = new Harness("ipcomm.ws.client", null, "host", "127.0.0.1", "port", port, "path", "/", "reconnect", -1)) {
            driver.adapter.set("connect", true);
            assertEquals("fault exception=ConnectException fault=Connection refused", driver.await("fault"));
        }
    }

    @Test
    void persistentClientReconnectsAfterTheServerCloses() throws Exception {
        try (EchoServer server = new EchoServer(false);
                Harness driver = new Harness("ipcomm.ws.client.persistent", null, "host", "127.0.0.1",
                        "port", server.getPort(), "path", "/", "reconnect", 100)) {
            assertEquals("online true", driver.await("online"));
            server.next(); // the server has the connection
            server.getConnections().forEach(WebSocket::close);
            assertEquals("online false", driver.await("online"));
            assertEquals("online true", driver.await("online"));
            driver.send("again");
            assertEquals("receive data=again length=5", driver.await("receive"));
        }
    }

    @Test
    void wssPersistentClientTrustsTheGivenCertificate() throws Exception {
        try (EchoServer server = new EchoServer(true);
                Harness driver = new Harness("ipcomm.wss.client.persistent", null, "host", "127.0.0.1",
                        "port", server.getPort(), "path", "/", "reconnect", 100, "certificate", Harness.pem())) {
            assertEquals("online true", driver.await("online"));
            driver.send("secure");
            assertEquals("receive data=secure length=6", driver.await("receive"));
        }
    }
}
