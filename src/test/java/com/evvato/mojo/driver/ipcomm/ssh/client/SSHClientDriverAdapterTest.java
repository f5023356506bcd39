package com.evvato.mojo.driver.ipcomm.ssh.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvato.mojo.driver.ipcomm.Harness;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SSHClientDriverAdapterTest {
    private SshServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "me".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator(AcceptAllPublickeyAuthenticator.INSTANCE);
        server.setShellFactory(new ProcessShellFactory("cat", "cat"));
        server.start();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop(true);
    }

    @Test
    void persistentClientLogsInByItselfAndTalksToTheShell() throws Exception {
        try (Harness driver = new Harness("ipcomm.ssh.client.persistent", null, "host", "127.0.0.1",
                "port", server.getPort(), "username", "me", "password", "secret", "reconnect", 100)) {
            assertEquals("online true", driver.await("online"));
            assertTrue(driver.send("hello\n"));
            assertTrue(driver.await("receive").startsWith("receive data=hello"));
        }
    }

    @Test
    void clientLogsInWithAnEncryptedKeyOverLegacyKeyExchange() throws Exception {
        String key;
        try (InputStream in = getClass().getResourceAsStream("/client-key.pem")) {
            key = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Harness driver = new Harness("ipcomm.ssh.client", null, "host", "127.0.0.1", "port", server.getPort(),
                "username", "me", "privatekey", key, "passphrase", "phrase", "legacykex", "true", "reconnect", -1)) {
            driver.adapter.set("connect", true);
            assertEquals("update connect=true", driver.await("update"));
            driver.adapter.set("connect", true); // already connected: no second session
            assertEquals(1, server.getActiveSessions().size());
            driver.send("offline\n");
            assertTrue(driver.await("fault").startsWith("fault fault=Device is offline"));
            driver.adapter.call("deviceonline", Map.of("value", true));
            assertTrue(driver.send("first\n"));
            assertTrue(driver.await("receive").startsWith("receive data=first"));
            driver.adapter.set("connect", false);
            assertEquals("update connect=false", driver.await("update"));
        }
    }

    @Test
    void clientLogsInWithAPlainKeyAndStaysDisconnectedAfterConnectFalse() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        try (Harness driver = new Harness("ipcomm.ssh.client", null, "host", "127.0.0.1", "port", server.getPort(),
                "username", "me", "privatekey", key, "reconnect", 0)) {
            driver.adapter.set("connect", true);
            assertEquals("update connect=true", driver.await("update"));
            driver.adapter.set("connect", false);
            assertEquals("update connect=false", driver.await("update connect=false"));
            Thread.sleep(1500);
            assertTrue(driver.seen.stream().noneMatch(line -> line.startsWith("update connect=true") || line.startsWith("fault")),
                    "tried to reconnect after connect false");
        }
    }

    @Test
    void wrongPasswordGivesAFault() throws Exception {
        try (Harness driver = new Harness("ipcomm.ssh.client", null, "host", "127.0.0.1", "port", server.getPort(),
                "username", "me", "password", "wrong", "reconnect", -1)) {
            driver.adapter.set("connect", true);
            assertEquals("fault exception=SshException fault=No more authentication methods available", driver.await("fault"));
        }
    }
}
