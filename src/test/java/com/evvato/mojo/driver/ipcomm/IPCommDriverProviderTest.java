package com.evvato.mojo.driver.ipcomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvato.mojo.api.driver.DriverContext;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IPCommDriverProviderTest {

    @Test
    void readmeDocumentsEveryDriverAndAnUnknownIdGivesNoAdapter() throws Exception {
        IPCommDriverProvider provider = new IPCommDriverProvider();
        String readme = new String(provider.readme().readAllBytes(), StandardCharsets.UTF_8);
        for (String id : new String[] { "tcp.client.persistent", "tls.client.persistent", "udp.client.transmit",
                "udp.server", "ssh.client.persistent", "tcp.client", "ssh.client", "udp.client", "ws.client",
                "ws.client.persistent", "wss.client.persistent", "http.client" }) {
            assertTrue(readme.contains("\n## ipcomm." + id + "\n"), id);
        }
        assertEquals("amx-ipcomm", provider.id());
        assertEquals("IP Communication Drivers.", provider.description());
        assertNull(provider.createAdapter("ipcomm.none", new DriverContext("ipcomm.none", Map.of(), null)));
    }
}
