package com.evvato.mojo.driver.ipcomm;

import static org.junit.jupiter.api.Assertions.fail;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.api.security.SecurityManager;
import com.evvato.mojo.thing.driver.adapter.Adapter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Creates a driver through IPCommDriverProvider as the host does, and records what reaches the host. */
public class Harness implements DriverContext.Host, AutoCloseable {
    public final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    public final Adapter adapter;

    /** config: key, value, key, value ... */
    public Harness(String driverId, SecurityManager securityManager, Object... config) throws Exception {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < config.length; i += 2) {
            values.put((String) config[i], config[i + 1]);
        }
        IPCommDriverProvider provider = new IPCommDriverProvider();
        provider.setSecurityManager(securityManager);
        adapter = provider.createAdapter(driverId, new DriverContext(driverId, values, this));
        adapter.start();
    }

    public boolean send(String text) {
        Map<String, Object> args = new HashMap<>();
        args.put("data", text.getBytes(StandardCharsets.UTF_8));
        return adapter.call("send", args);
    }

    /** The next line that starts with the prefix, skipping the others. */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (String line; (line = seen.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return fail("no " + prefix);
    }

    @Override
    public void close() {
        adapter.stop();
    }

    @Override
    public void event(String event, Map<String, Object> args) {
        StringBuilder line = new StringBuilder(event);
        new TreeMap<>(args).forEach((key, value) -> line.append(' ').append(key).append('=')
                .append(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value));
        seen.add(line.toString());
    }

    @Override
    public void parameter(String parameter, Object value) {
        seen.add("update " + parameter + "=" + value);
    }

    @Override
    public void online(boolean online) {
        seen.add("online " + online);
    }

    /** The test server's key store: a self-signed certificate for 127.0.0.1 and localhost. */
    public static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Harness.class.getResourceAsStream("/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    public static SSLContext serverContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The server's certificate as a PEM string. */
    public static String pem() throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keyStore().getCertificate("server").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }
}
