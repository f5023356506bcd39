package com.evvato.mojo.driver.ipcomm.tcp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvato.mojo.console.FolderSecurityManager;
import com.evvato.mojo.driver.ipcomm.Harness;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TCPClientDriverAdapterTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void persistentClientConnectsByItselfExchangesAndReconnects() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, LOOPBACK);
                Harness driver = new Harness("ipcomm.tcp.client.persistent", null,
                        "host", "127.0.0.1", "port", server.getLocalPort(), "reconnect", 100)) {
            try (Socket peer = server.accept()) {
                assertEquals("online true", driver.await("online"));
                assertTrue(driver.send("ping"));
                assertEquals("ping", new String(peer.getInputStream().readNBytes(4)));
                peer.getOutputStream().write("pong".getBytes());
                assertEquals("receive data=pong length=4", driver.await("receive"));
            }
            assertEquals("online false", driver.await("online"));
            server.accept().close();
            assertEquals("online true", driver.await("online"));
        }
    }

    @Test
    void tlsPersistentClientTrustsThePlatformTrustStore() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", new File(getClass().getResource("/server.p12").toURI()).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (ServerSocket server = Harness.serverContext().getServerSocketFactory().createServerSocket(0, 5, LOOPBACK);
                Harness driver = new Harness("ipcomm.tls.client.persistent", null,
                        "host", "127.0.0.1", "port", server.getLocalPort(), "reconnect", 100);
                Socket peer = server.accept()) {
            peer.getOutputStream().write("secure".getBytes());
            assertEquals("receive data=secure length=6", driver.await("receive"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void clientTrustsACertificateGivenAsPemOrAsAnAliasOfTheHost(@TempDir Path certs) throws Exception {
        Files.writeString(certs.resolve("MyServer.pem"), Harness.pem());
        for (String certificate : new String[] { Harness.pem(), Harness.pem().replace("\n", "\r\n"), "MyServer" }) {
            try (ServerSocket server = Harness.serverContext().getServerSocketFactory().createServerSocket(0, 5, LOOPBACK);
                    Harness driver = new Harness("ipcomm.tcp.client", new FolderSecurityManager(certs.toFile()),
                            "host", "127.0.0.1", "port", server.getLocalPort(), "reconnect", 100,
                            "tls", "true", "certificate", certificate);
                    Socket peer = server.accept()) {
                peer.getOutputStream().write("trusted".getBytes());
                assertEquals("receive data=trusted length=7", driver.await("receive"));
            }
        }
    }

    @Test
    void connectParameterOpensAndClosesTheConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, LOOPBACK);
                Harness driver = new Harness("ipcomm.tcp.client", null,
                        "host", "127.0.0.1", "port", server.getLocalPort(), "reconnect", -1, "keepalive", 200)) {
            assertTrue(driver.adapter.set("connect", true));
            try (Socket peer = server.accept()) {
                assertEquals("update connect=true", driver.await("update"));
                assertTrue(driver.adapter.call("deviceonline", Map.of("value", "true")));
                assertEquals("online true", driver.await("online"));
                driver.adapter.set("connect", false);
                assertEquals("update connect=false", driver.await("update"));
                assertEquals(-1, peer.getInputStream().read());
            }
            Thread.sleep(1000);
            assertFalse(driver.seen.contains("update connect=true"), "reconnected after connect false");
            driver.adapter.set("connect", true);
            server.accept().close();
        }
    }

    @Test
    void faultsForRefusedConnectionOfflineSendMissingHostOrPortAndUnloadedCertificate(@TempDir Path certs) throws Exception {
        int closedPort;
        try (ServerSocket server = new ServerSocket(0, 5, LOOPBACK)) {
            closedPort = server.getLocalPort();
        }
        try (Harness driver = new Harness("ipcomm.tcp.client", null, "host", "127.0.0.1", "port", closedPort, "reconnect", -1)) {
            assertFalse(driver.send(""));
            driver.send("early");
            assertEquals("fault exception= fault=Device is offline, <bytes[]> message not sent early", driver.await("fault"));
            driver.adapter.set("connect", true);
            assertEquals("fault exception=ConnectException fault=Connection refused", driver.await("fault"));
        }
        try (Harness driver = new Harness("ipcomm.tcp.client", null, "port", closedPort)) {
            driver.adapter.set("connect", true);
            assertEquals("fault exception= fault=Host has not been set in the Configuration", driver.await("fault"));
        }
        try (Harness driver = new Harness("ipcomm.tcp.client", null, "host", "127.0.0.1")) {
            driver.adapter.set("connect", true);
            assertEquals("fault exception= fault=Port has not been set in the Configuration", driver.await("fault"));
        }
        Files.writeString(certs.resolve("bad.pem"), "not a certificate");
        try (Harness driver = new Harness("ipcomm.tcp.client", new FolderSecurityManager(certs.toFile()),
                "host", "127.0.0.1", "port", closedPort, "tls", "true", "certificate", "bad")) {
            driver.adapter.set("connect", true);
            assertEquals("fault exception= fault=TLS not enabled, invalid certificate in the Configuration", driver.await("fault"));
        }
    }
}
